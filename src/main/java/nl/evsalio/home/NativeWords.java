package nl.evsalio.home;

/*
 * Maps English interface text to its translation for a given language code.
 * Text without a translation is returned unchanged.
 */
final class NativeWords {
  /**
   * The class only holds static lookups, so the private constructor keeps it from being
   * instantiated.
   */
  private NativeWords() {}

  /**
   * Returns the translation of english for language, or english itself when the code or the text
   * has no entry. language must always be non-null. For a listed code, english must be non-null as
   * well, because that code's table switches on it.
   */
  static String get(String language, String english) {
    // Java's switch on a String throws NullPointerException when the value is null, so a null
    // language fails here instead of falling back to the English text. Labels match exactly and
    // case-sensitively, so "FY" or a tagged form such as "fy-NL" reaches the default branch.
    switch (language) {
      case "fy": return fy(english);
      case "de": return de(english);
      case "pl": return pl(english);
      case "tr": return tr(english);
      case "ar": return ar(english);
      case "uk": return uk(english);
      case "ro": return ro(english);
      case "bg": return bg(english);
      // Any code without its own case returns english unchanged. A null english is then returned
      // as null, since this branch never inspects it.
      default: return english;
    }
  }

  /**
   * Lookup table for the "fy" code, keyed by the exact English interface text.
   */
  private static String fy(String v) {
    // Every case returns, so nothing falls through to the next label. Java rejects duplicate case
    // labels at compile time, so each English key can appear only once. A null v throws
    // NullPointerException here, so with the "fy" code the English text must be non-null too.
    switch (v) {
      case "Inbox": return "Postfak";
      case "Chats": return "Petearen";
      case "My door": return "Myn doar";
      case "Settings": return "Ynstellingen";
      case "App settings": return "Appynstellingen";
      case "Language": return "Taal";
      case "Automatic": return "Automatysk";
      case "Account and my links": return "Account en myn keppelingen";
      case "Cards and NFC": return "Kaarten en NFC";
      case "Advanced and diagnostics": return "Avansearre en diagnoaze";
      case "My links": return "Myn keppelingen";
      case "My cards": return "Myn kaarten";
      case "My Evsalio Home": return "Myn Evsalio Home";
      case "My Evsalio Private": return "Myn Evsalio Private";
      case "All": return "Alles";
      case "Details": return "Details";
      case "Open": return "Iepenje";
      case "Close": return "Slute";
      case "Cancel": return "Ofbrekke";
      case "Continue": return "Trochgean";
      case "Back": return "Werom";
      case "Save": return "Bewarje";
      case "Saved": return "Bewarre";
      case "Edit": return "Bewurkje";
      case "Delete": return "Fuortsmite";
      case "Search": return "Sykje";
      case "Search by name": return "Sykje op namme";
      // Entries whose translation equals the English, such as this one, "Details" and "Audio",
      // return the same text the fallback would. Removing them would not change the result.
      case "Status": return "Status";
      case "All contacts": return "Alle kontakten";
      case "Private contacts": return "Private-kontakten";
      case "Contacts": return "Kontakten";
      case "Contact requests": return "Kontaktfersiken";
      case "New contact requests": return "Nije kontaktfersiken";
      case "Accept": return "Akseptearje";
      case "Reject": return "Ofwize";
      case "Block": return "Blokkearje";
      case "Unblock": return "Deblokkearje";
      case "Active": return "Aktyf";
      case "Paused": return "Pauzearre";
      case "Pause": return "Pauzearje";
      // Translations need not be unique. "Continue" and "Resume" both give "Trochgean", and
      // "Reject" and "Decline" both give "Ofwize", so a translated string cannot be mapped back to
      // a single English key.
      case "Resume": return "Trochgean";
      case "Waiting for permission": return "Wachtet op tastimming";
      case "Expired or ended": return "Ferrûn of beëinige";
      case "Clear filters": return "Filters wiskje";
      case "No outstanding items in this selection.": return "Gjin iepensteande saken yn dizze seleksje.";
      case "Incoming call": return "Ynkommende oprop";
      case "Incoming video call": return "Ynkommende fideo-oprop";
      case "Answer": return "Opnimme";
      case "Decline": return "Ofwize";
      case "Later": return "Letter";
      case "Video": return "Fideo";
      case "Audio": return "Audio";
      case "Video call": return "Fideo-oprop";
      case "Audio call": return "Audio-oprop";
      case "Call": return "Belje";
      case "Calls": return "Oproppen";
      case "Missed calls": return "Miste oproppen";
      case "Hang up": return "Ophingje";
      case "Connecting": return "Ferbine";
      // Keys compare character by character. This key ends in the single ellipsis character, not
      // three full stops, so "Connecting..." matches neither this case nor the plain "Connecting"
      // above.
      case "Connecting…": return "Ferbine…";
      case "Connected": return "Ferbûn";
      case "Open this call": return "Dizze oprop iepenje";
      case "An incoming call is waiting.": return "Der wachtet in ynkommende oprop.";
      case "An incoming video call is waiting.": return "Der wachtet in ynkommende fideo-oprop.";
      case "Checking incoming call…": return "Ynkommende oprop kontrolearje…";
      case "Incoming call. Unlock to answer.": return "Ynkommende oprop. Untskoattelje om op te nimmen.";
      case "Unlock the phone to answer.": return "Untskoattelje de telefoan om op te nimmen.";
      case "Opening call…": return "Oprop iepenje…";
      case "This call has ended or was answered on another device.": return "Dizze oprop is ôfrûn of op in oar apparaat opnommen.";
      case "Turn camera off": return "Kamera útsette";
      case "Turn camera on": return "Kamera oansette";
      case "Mute microphone": return "Mikrofoan útsette";
      case "Unmute microphone": return "Mikrofoan oansette";
      case "Enable sound": return "Lûd oansette";
      case "Answer with video": return "Mei fideo opnimme";
      case "Answer with your own video": return "Mei eigen fideo opnimme";
      case "Send": return "Ferstjoere";
      case "Reply": return "Antwurdzje";
      case "Your reply": return "Jo antwurd";
      case "Message": return "Berjocht";
      case "Messages": return "Berjochten";
      case "Private messages": return "Private-berjochten";
      case "Chat": return "Petear";
      case "Open conversation": return "Petear iepenje";
      case "Open conversation in Evsalio": return "Petear yn Evsalio iepenje";
      case "A private message is waiting. Open the conversation to transfer it.": return "Der wachtet in privéberjocht. Iepenje it petear om it oer te bringen.";
      case "There is a new contact request. Open Evsalio to review it.": return "Der is in nij kontaktfersyk. Iepenje Evsalio om it te besjen.";
      case "Someone is at the door": return "Der stiet ien by de doar";
      case "Open Evsalio to answer the visitor.": return "Iepenje Evsalio om de besiker te antwurdzjen.";
      case "Evsalio Home notifications": return "Evsalio Home-meldingen";
      case "Notifications while Evsalio is open": return "Meldingen wylst Evsalio iepen is";
      case "A message or request is waiting. Open Evsalio Home.": return "Der wachtet in berjocht of fersyk. Iepenje Evsalio Home.";
      case "Reconnect": return "Opnij ferbine";
      case "No connection. Check your internet connection.": return "Gjin ferbining. Kontrolearje jo ynternetferbining.";
      case "Evsalio is temporarily unavailable.": return "Evsalio is tydlik net beskikber.";
      case "The connection was interrupted.": return "De ferbining is ûnderbrutsen.";
      case "Loading is taking too long. Try connecting again.": return "It laden duorret te lang. Besykje opnij te ferbinen.";
      case "This page cannot be opened here.": return "Dizze side kin hjir net iepene wurde.";
      case "The secure connection could not be verified.": return "De feilige ferbining koe net kontrolearre wurde.";
      case "Camera or microphone access is not allowed. Chat remains available.": return "Tagong ta kamera of mikrofoan is net tastien. Petearen bliuwe beskikber.";
      case "Open Evsalio again.": return "Iepenje Evsalio opnij.";
      case "Sign in": return "Ynlogge";
      case "Sign out": return "Útlogge";
      case "Sign out on this device": return "Útlogge op dit apparaat";
      case "Username": return "Brûkersnamme";
      case "Password": return "Wachtwurd";
      case "Create account": return "Account oanmeitsje";
      case "Register me too": return "Registrearje my ek";
      case "Download / Install Evsalio": return "Evsalio downloade / ynstallearje";
      case "Download Evsalio": return "Evsalio downloade";
      case "Refresh status": return "Status fernije";
      case "Refresh data": return "Gegevens fernije";
      case "Set up receiving": return "Untfangst ynstelle";
      case "Set up or complete receiving": return "Untfangst ynstelle of ôfmeitsje";
      case "Enable Private calls and messages": return "Private-oproppen en berjochten oansette";
      case "Disable Private calls and messages": return "Private-oproppen en berjochten útsette";
      case "Link this device for notifications": return "Dit apparaat keppelje foar meldingen";
      case "Turn off app notifications": return "Appmeldingen útsette";
      case "Checking the device link…": return "Apparaatkeppeling kontrolearje…";
      case "Linking is unavailable right now. Please try again later.": return "Keppeljen kin no net. Besykje it letter opnij.";
      case "Allow notifications for Evsalio in Android settings.": return "Stean meldingen foar Evsalio ta yn de Android-ynstellingen.";
      case "Open Android notification settings": return "Android-meldingsynstellingen iepenje";
      case "Send a test notification": return "In testmelding ferstjoere";
      case "Doorbell · five rings": return "Doarbel · fiif kear belje";
      case "Test doorbell · 5 × 2 seconds": return "Doarbel teste · 5 × 2 sekonden";
      case "Stop ringtone": return "Beltoan stopje";
      case "Ring volume and sound settings": return "Belvolume en lûd ynstelle";
      case "Doorbell notification settings": return "Doarbelmeldingen ynstelle";
      case "Lock-screen call settings": return "Oproppen op it beskoattele skerm ynstelle";
      // %1$s is a java.util.Formatter positional argument. Translate the pattern first and format
      // afterwards, so the argument lands in the translated text. A translation must keep the same
      // placeholder for String.format to fill it.
      case "Link valid until %1$s.": return "Keppeling jildich oant %1$s.";
      case "Your app notifications will stop immediately. You can sign in again afterwards.": return "Jo appmeldingen stopje fuortendaliks. Jo kinne letter wer ynlogge.";
      case "Copy link": return "Keppeling kopiearje";
      case "Link copied.": return "Keppeling kopiearre.";
      case "Show QR code": return "QR-koade sjen litte";
      case "Hide QR code": return "QR-koade ferbergje";
      case "Write NFC": return "NFC skriuwe";
      case "Write NFC sticker": return "NFC-sticker skriuwe";
      case "Write sticker": return "Sticker skriuwe";
      case "NFC unavailable": return "NFC net beskikber";
      case "This device does not support NFC.": return "Dit apparaat stipet gjin NFC.";
      case "Enable NFC in Android settings, then choose Write NFC again.": return "Set NFC oan yn de Android-ynstellingen en kies dan opnij NFC skriuwe.";
      // The apostrophe in "device’s" is the typographic right single quotation mark. A caller
      // passing a straight apostrophe misses this case and gets the English text back.
      case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes.": return "Hâld de sticker tsjin de NFC-antenne fan dit apparaat. Hâld him stil oant de kontrôle klear is.";
      case "The link was written and read back from the sticker. The content matches.": return "De keppeling is skreaun en wer fan de sticker lêzen. De ynhâld kloppet.";
      case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.": return "Brûk in gewoane Type 2-sticker dy't al foar NDEF ynsteld is, lykas in NTAG213.";
      case "Writing was cancelled.": return "It skriuwen is ôfbrutsen.";
      case "This sticker is read-only. Use a writable sticker.": return "Dizze sticker kin allinnich lêzen wurde. Brûk in beskriuwbere sticker.";
      case "The complete link does not fit in this sticker’s available space.": return "De folsleine keppeling past net yn de beskikbere romte fan dizze sticker.";
      case "Visitor page": return "Besikersside";
      case "My Home": return "Myn Home";
      case "Open Home": return "Home iepenje";
      case "Conversations and doors": return "Petearen en doarren";
      case "Visitor": return "Besiker";
      case "Visit": return "Besite";
      case "Deliver a parcel": return "Pakket besoargje";
      case "Chat with the resident": return "Mei de bewenner prate";
      case "Ring the doorbell": return "Oanbelje";
      case "Waiting for the resident": return "Wachtsje op de bewenner";
      case "Not available": return "Net beskikber";
      case "Try again": return "Opnij besykje";
      case "Household": return "Hûshâlding";
      case "Only interface text changes. Messages and names stay unchanged.": return "Allinnich de interfacetekst feroaret. Berjochten en nammen bliuwe itselde.";
      case "Some advanced screens are still in English.": return "Guon avansearre skermen binne noch yn it Ingelsk.";
      case "NFC sticker in three steps": return "NFC-sticker yn trije stappen";
      case "Choose Home for your door, or Private for your contact link.": return "Kies Home foar jo doar, of Private foar jo kontaktkeppeling.";
      case "Tap Write NFC next to the chosen link.": return "Tik op NFC skriuwe by de keazen keppeling.";
      case "Hold the sticker still until Evsalio confirms the read-back check.": return "Hâld de sticker stil oant Evsalio de weromlêskontrôle befêstiget.";
      case "Use the Android app to write a sticker. In a browser, use the QR code or copy the link.": return "Brûk de Android-app om in sticker te skriuwen. Brûk yn in browser de QR-koade of kopiearje de keppeling.";
      case "The same link is kept. Nothing is locked and existing content is not overwritten without confirmation.": return "Deselde keppeling bliuwt behâlden. Neat wurdt beskoattele en besteande ynhâld wurdt net sûnder befêstiging oerskreaun.";
      case "Interface language": return "Taal fan de interface";
      case "Check NFC again": return "NFC opnij kontrolearje";
      case "Checking NFC…": return "NFC kontrolearje…";
      case "NFC is ready. Choose Write NFC next to your link.": return "NFC is klear. Kies NFC skriuwe by jo keppeling.";
      case "Turn on NFC in Android settings, then check again.": return "Set NFC oan yn de Android-ynstellingen en kontrolearje opnij.";
      case "NFC status is unknown. Check again; nothing has been written.": return "De NFC-status is ûnbekend. Kontrolearje opnij; der is neat skreaun.";
      case "Enable NFC on this device.": return "Set NFC oan op dit apparaat.";
      case "Confirm writing in the app.": return "Befêstigje it skriuwen yn de app.";
      case "Hold the NFC tag near this device.": return "Hâld de NFC-tag by dit apparaat.";
      case "Checking NFC tag…": return "NFC-tag kontrolearje…";
      case "Writing NFC link…": return "NFC-keppeling skriuwe…";
      case "NFC link written and read back.": return "NFC-keppeling skreaun en weromlêzen.";
      case "NFC writing cancelled.": return "NFC skriuwen ôfbrutsen.";
      case "NFC writing is not complete.": return "NFC skriuwen is net ôfmakke.";
      case "Writing is not confirmed. Check the tag before writing again.": return "It skriuwen is net befêstige. Kontrolearje de tag foar't jo opnij skriuwe.";
      case "Save contact": return "Kontakt bewarje";
      case "Contact saved": return "Kontakt bewarre";
      case "Resident": return "Bewenner";
      case "Available": return "Beskikber";
      case "Voice only": return "Allinnich stim";
      case "Leave a message": return "Berjocht efterlitte";
      case "Message to the resident": return "Berjocht oan de bewenner";
      case "Type your message…": return "Typ jo berjocht…";
      case "Type your reply…": return "Typ jo antwurd…";
      case "Your name or nickname (optional)": return "Jo namme of bynamme (opsjoneel)";
      case "A visitor is waiting for a reply": return "In besiker wachtet op antwurd";
      case "Whom would you like to contact?": return "Wa wolle jo berikke?";
      case "Call ended.": return "Oprop beëinige.";
      case "Call declined.": return "Oprop ôfwiisd.";
      case "End the current call first.": return "Beëinigje earst de hjoeddeiske oprop.";
      case "Call sent. Waiting for the resident…": return "Oprop ferstjoerd. Wachtsje op de bewenner…";
      case "Connection error.": return "Ferbiningsflater.";
      case "Connection closed.": return "Ferbining sletten.";
      case "Back to conversation": return "Werom nei it petear";
      case "Back to call": return "Werom nei de oprop";
      // Placeholders like {seconds} and {count} are part of the lookup key and are copied
      // unchanged into the translation. Substitute them only after the lookup. For example,
      // "Attention: {count}" becomes "Oandacht: {count}" and then "Oandacht: 3". Passing the
      // already filled "Attention: 3" finds no case and stays English.
      case "Call limit reached. Try again in {seconds} seconds.": return "Oproplimyt berikt. Besykje it oer {seconds} sekonden opnij.";
      case "Attention: {count}": return "Oandacht: {count}";
      case "Home: this device has a local household link.": return "Home: dit apparaat hat in lokale hûshâldingskeppeling.";
      case "Home: no current household link on this device yet.": return "Home: noch gjin jildige hûshâldingskeppeling op dit apparaat.";
      case "Private: this device has a local account link.": return "Private: dit apparaat hat in lokale accountkeppeling.";
      case "Private: no current account link on this device yet.": return "Private: noch gjin jildige accountkeppeling op dit apparaat.";
      case "The call cannot be checked yet. Retrying.": return "De oprop kin noch net kontrolearre wurde. Opnij besykje.";
      case "The call could not be answered. Try again while it is still active.": return "De oprop koe net opnommen wurde. Besykje opnij wylst dy noch aktyf is.";
      case "Needs attention": return "Oandacht nedich";
      case "Unread messages": return "Net-lêzen berjochten";
      case "Seen": return "Sjoen";
      case "Missed Home call": return "Miste Home-oprop";
      case "Missed video call": return "Miste fideo-oprop";
      case "Missed audio call": return "Miste audio-oprop";
      case "Incoming audio call": return "Ynkommende audio-oprop";
      case "Introductions": return "Kennismakkingen";
      case "Messages waiting to transfer": return "Berjochten wachtsje op oerdracht";
      case "Unread on this device": return "Net lêzen op dit apparaat";
      case "{count} unread Home messages": return "{count} net lêzen Home-berjochten";
      case "Call at your door": return "Oprop by jo doar";
      case "Use Evsalio yourself": return "Brûk Evsalio sels";
      case "NFC status is unknown. Check again.": return "De NFC-status is ûnbekend. Kontrolearje opnij.";
    }
    // Reached only when no case matched. The input is returned as given, so text without an entry
    // shows in English instead of failing.
    return v;
  }

}
