/*
 * Translates fixed English interface strings into one of eight languages by exact whole-string
 * lookup. get picks a private method for the language code, and that method tests the English text
 * against its own literal keys; the first exact match returns its translated literal. Anything
 * unmatched comes back as the English text itself, whether the code is unknown or the key has no
 * entry, so the caller always has something to show. The class has no fields, so calls share no
 * state, need no setup and may run in any order. Placeholder tokens such as {count}, {seconds} and
 * %1$s pass through inside the returned text for the caller to fill.
 */
package nl.evsalio.home;

/*
 * Maps English interface text to its translation for a given language code.
 * Text without a translation is returned unchanged.
 */
final class NativeWords {
  /**
   * The empty private constructor stops code outside the class from creating instances. Because
   * the class is also final and holds no fields, every lookup goes through the static methods and
   * no instance state can exist.
   */
  private NativeWords() {}

  /**
   * Picks a table by the language code and delegates to it. The code must match a case exactly,
   * because a String switch compares with equals and does no case folding or region trimming. So
   * get("de", "Inbox") returns "Posteingang", but get("DE", "Inbox") and get("de-DE", "Inbox")
   * both reach default and return "Inbox". A null language throws NullPointerException from the
   * switch before any table is consulted. The english argument is not trimmed either, so
   * surrounding spaces make every table miss.
   */
  static String get(String language, String english) {
    // Each code has its own table and the tables are not linked. A key added to one method but not
    // to another still returns English for the languages that lack it, and nothing here reports
    // the gap.
    switch (language) {
      // Every branch returns, so this old-style switch needs no break statements. A new language
      // case written without its return would fall through into the next case and translate with
      // the wrong table.
      case "fy": return fy(english);
      case "de": return de(english);
      case "pl": return pl(english);
      case "tr": return tr(english);
      // The "ar" table is an if-chain rather than a switch, but seen from here the contract is the
      // same: an exact match gives the translation, and anything else gives the English back.
      case "ar": return ar(english);
      case "uk": return uk(english);
      case "ro": return ro(english);
      case "bg": return bg(english);
      // Unknown codes, including the empty string, return the English text untouched, so get("",
      // "Save") and get("nl", "Save") both give "Save". This branch never dereferences english, so
      // get("nl", null) returns null without throwing. A known code with a null english throws
      // inside its table method instead.
      default: return english;
    }
  }

  /**
   * Matches the whole English string against the "fy" keys with a classic switch in which each
   * case returns its literal. fy("Inbox") gives "Postfak". fy("Inbox ") with a trailing space, or
   * fy("inbox") in lower case, matches no label, leaves the switch and reaches the final return,
   * which hands the input back.
   */
  private static String fy(String english) {
    // Every case returns, so nothing falls through to the next label. Java rejects duplicate case
    // labels at compile time, so each English key can appear only once. A null english throws
    // NullPointerException here, so with the "fy" code the English text must be non-null too.
    switch (english) {
      // Keys are plain source literals, so a new entry only needs a case with its English key
      // spelled exactly as the caller passes it. Any mismatch, even in punctuation, quietly yields
      // English rather than an error.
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
      // "Details" maps to identical text. The return value cannot show whether an entry exists,
      // because an identity entry and a missing key produce the same characters; only this table
      // tells them apart.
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
      // "Resume" returns "Trochgean", the same value as "Continue" above. Values need not be
      // unique, so the table cannot be inverted: from "Trochgean" alone there is no way back to
      // the English key that produced it.
      case "Resume": return "Trochgean";
      case "Waiting for permission": return "Wachtet op tastimming";
      case "Expired or ended": return "Ferrûn of beëinige";
      case "Clear filters": return "Filters wiskje";
      case "No outstanding items in this selection.": return "Gjin iepensteande saken yn dizze seleksje.";
      case "Incoming call": return "Ynkommende oprop";
      case "Incoming video call": return "Ynkommende fideo-oprop";
      case "Answer": return "Opnimme";
      // "Decline" shares "Ofwize" with "Reject". Two distinct English keys may map to one
      // translation, and repeated values, unlike repeated case labels, compile without complaint.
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
      // "Connecting" and the next key are separate entries, and the second ends in the single
      // ellipsis character "…", not three periods. A caller passing "Connecting..." with periods
      // matches neither and gets that text back unchanged.
      case "Connecting": return "Ferbine";
      case "Connecting…": return "Ferbine…";
      case "Connected": return "Ferbûn";
      case "Open this call": return "Dizze oprop iepenje";
      case "An incoming call is waiting.": return "Der wachtet in ynkommende oprop.";
      case "An incoming video call is waiting.": return "Der wachtet in ynkommende fideo-oprop.";
      case "Checking incoming call…": return "Ynkommende oprop kontrolearje…";
      case "Incoming call. Unlock to answer.": return "Ynkommende oprop. Untskoattelje om op te nimmen.";
      case "Unlock the phone to answer.": return "Untskoattelje de telefoan om op te nimmen.";
      case "Opening call…": return "Oprop iepenje…";
      // Sentence keys include their final period, so the same sentence passed without the closing
      // period falls through to English.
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
      // A String switch compares hash codes first and then confirms with equals. A long sentence
      // key like this one is therefore found without testing the labels one by one; the cost is
      // hashing the input once plus one equals check.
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
      // The middle dot "·" belongs to this key and the next one. Text built with a hyphen or colon
      // in its place finds no entry and stays English.
      case "Doorbell · five rings": return "Doarbel · fiif kear belje";
      // The multiplication sign and the digits 5 and 2 are copied into the value as fixed text.
      // The figures shown come from this literal alone, so a change to the numbers in the English
      // key needs the same change here before the new key matches.
      case "Test doorbell · 5 × 2 seconds": return "Doarbel teste · 5 × 2 sekonden";
      case "Stop ringtone": return "Beltoan stopje";
      case "Ring volume and sound settings": return "Belvolume en lûd ynstelle";
      case "Doorbell notification settings": return "Doarbelmeldingen ynstelle";
      case "Lock-screen call settings": return "Oproppen op it beskoattele skerm ynstelle";
      // %1$s is java.util.Formatter syntax: the 1 selects the first argument and s formats it as a
      // string. The value carries the token unchanged, so formatting the returned pattern with the
      // argument "tomorrow" gives "Keppeling jildich oant tomorrow.". This works only while each
      // translation keeps the token exactly.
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
      // The key contains the curly apostrophe "’" in "device’s". A caller passing a straight
      // apostrophe gets the English text back, because equals compares every character.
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
      // Any input that equals a key is translated, wherever the text came from. A name that
      // happened to read "Visitor" would come back as "Besiker", because this method has no way to
      // tell interface text from other text.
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
      // To this method {seconds} is plain text, and it sits elsewhere in the value ("oer {seconds}
      // sekonden") than in the key. That is allowed because a replacement by name finds the token
      // wherever it stands. String.format leaves braces untouched, so filling the token takes a
      // text replacement on its exact spelling.
      case "Call limit reached. Try again in {seconds} seconds.": return "Oproplimyt berikt. Besykje it oer {seconds} sekonden opnij.";
      // "{count}" must survive every translation character for character. A value spelled
      // "{Count}" or "{ count }" would no longer match a replacement that looks for "{count}", and
      // the raw token would stay on screen.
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
      // Here the placeholder starts both the key and the value. The template does not change with
      // the number inserted later, so the same wording appears for 1 as for 12.
      case "{count} unread Home messages": return "{count} net lêzen Home-berjochten";
      case "Call at your door": return "Oprop by jo doar";
      case "Use Evsalio yourself": return "Brûk Evsalio sels";
      // This shorter key and the longer one ending "; nothing has been written." are both needed.
      // Whole-string matching means neither covers the other, so each has its own value.
      case "NFC status is unknown. Check again.": return "De NFC-status is ûnbekend. Kontrolearje opnij.";
    }
    // Reached only when no case returned. The English input goes back as it is, so a missing
    // translation shows English text rather than an empty or null label. A null input never gets
    // this far, because the switch above has already thrown.
    return english;
  }

    // Maps English interface text to its German wording; unknown text is returned unchanged.
    private static String de(String english) {
        // An arrow-form switch expression: each arm yields its value with no fall-through, and the
        // whole expression is returned. For a String selector the compiler requires the default
        // arm, so deleting it stops compilation instead of letting a missing key yield null. A
        // repeated case label here is also a compile error.
        return switch (english) {
            // Navigation and main surfaces
            case "Inbox" -> "Posteingang";
            // "Chats" yields the same text, as do "Details", "Status", "Video", "Audio" and "Chat"
            // in this table. Which entries stay identical differs by language: "Status" is
            // translated in the "uk" and "ro" tables.
            case "Chats" -> "Chats";
            case "My door" -> "Meine Tür";
            case "Settings" -> "Einstellungen";
            case "App settings" -> "App-Einstellungen";
            case "Language" -> "Sprache";
            case "Automatic" -> "Automatisch";
            case "Account and my links" -> "Konto und meine Links";
            case "Cards and NFC" -> "Karten und NFC";
            case "Advanced and diagnostics" -> "Erweitert und Diagnose";
            case "My links" -> "Meine Links";
            case "My cards" -> "Meine Karten";
            case "My Evsalio Home" -> "Mein Evsalio Home";
            case "My Evsalio Private" -> "Mein Evsalio Private";
            case "All" -> "Alle";
            case "Details" -> "Details";
            case "Open" -> "Öffnen";
            case "Close" -> "Schließen";
            case "Cancel" -> "Abbrechen";
            case "Continue" -> "Weiter";
            case "Back" -> "Zurück";
            case "Save" -> "Speichern";
            case "Saved" -> "Gespeichert";
            case "Edit" -> "Bearbeiten";
            case "Delete" -> "Löschen";
            case "Search" -> "Suchen";
            case "Search by name" -> "Nach Namen suchen";
            case "Status" -> "Status";
            case "All contacts" -> "Alle Kontakte";
            case "Private contacts" -> "Private-Kontakte";
            case "Contacts" -> "Kontakte";
            case "Contact requests" -> "Kontaktanfragen";
            case "New contact requests" -> "Neue Kontaktanfragen";
            // "Accept" and, further down, "Answer" both yield "Annehmen", and "Reject" and
            // "Decline" both yield "Ablehnen". Values may repeat freely; only the keys must be
            // unique.
            case "Accept" -> "Annehmen";
            case "Reject" -> "Ablehnen";
            case "Block" -> "Blockieren";
            case "Unblock" -> "Entsperren";
            case "Active" -> "Aktiv";
            case "Paused" -> "Pausiert";
            case "Pause" -> "Pausieren";
            case "Resume" -> "Fortsetzen";
            case "Waiting for permission" -> "Wartet auf Zustimmung";
            case "Expired or ended" -> "Abgelaufen oder beendet";
            case "Clear filters" -> "Filter löschen";
            case "No outstanding items in this selection." -> "Keine offenen Einträge in dieser Auswahl.";

            // Calls and call menu
            case "Incoming call" -> "Eingehender Anruf";
            case "Incoming video call" -> "Eingehender Videoanruf";
            case "Answer" -> "Annehmen";
            case "Decline" -> "Ablehnen";
            case "Later" -> "Später";
            case "Video" -> "Video";
            case "Audio" -> "Audio";
            case "Video call" -> "Videoanruf";
            case "Audio call" -> "Audioanruf";
            case "Call" -> "Anrufen";
            case "Calls" -> "Anrufe";
            case "Missed calls" -> "Verpasste Anrufe";
            case "Hang up" -> "Auflegen";
            // Values can be much longer than their keys: "Connecting" has 10 characters and its
            // value "Verbindung wird hergestellt" has 27. Nothing here limits length, so fitting
            // the text is left to whatever displays it.
            case "Connecting" -> "Verbindung wird hergestellt";
            // The ellipsis key is matched apart from the plain one, and its value ends in the same
            // ellipsis character as the key.
            case "Connecting…" -> "Verbindung wird hergestellt…";
            case "Connected" -> "Verbunden";
            case "Open this call" -> "Diesen Anruf öffnen";
            case "An incoming call is waiting." -> "Ein eingehender Anruf wartet.";
            case "An incoming video call is waiting." -> "Ein eingehender Videoanruf wartet.";
            case "Checking incoming call…" -> "Eingehenden Anruf prüfen…";
            case "Incoming call. Unlock to answer." -> "Eingehender Anruf. Zum Annehmen entsperren.";
            case "Unlock the phone to answer." -> "Zum Annehmen das Telefon entsperren.";
            case "Opening call…" -> "Anruf wird geöffnet…";
            case "This call has ended or was answered on another device." -> "Dieser Anruf wurde beendet oder auf einem anderen Gerät angenommen.";
            case "Turn camera off" -> "Kamera ausschalten";
            case "Turn camera on" -> "Kamera einschalten";
            case "Mute microphone" -> "Mikrofon stummschalten";
            case "Unmute microphone" -> "Mikrofon einschalten";
            case "Enable sound" -> "Ton einschalten";
            case "Answer with video" -> "Mit Video annehmen";
            case "Answer with your own video" -> "Mit eigener Kamera annehmen";

            // Conversations and messages
            case "Send" -> "Senden";
            case "Reply" -> "Antworten";
            case "Your reply" -> "Deine Antwort";
            case "Message" -> "Nachricht";
            case "Messages" -> "Nachrichten";
            case "Private messages" -> "Private-Nachrichten";
            case "Chat" -> "Chat";
            case "Open conversation" -> "Gespräch öffnen";
            case "Open conversation in Evsalio" -> "Gespräch in Evsalio öffnen";
            case "A private message is waiting. Open the conversation to transfer it." -> "Eine private Nachricht wartet. Öffne das Gespräch, um sie zu übertragen.";
            case "There is a new contact request. Open Evsalio to review it." -> "Es gibt eine neue Kontaktanfrage. Öffne Evsalio, um sie anzusehen.";
            case "Someone is at the door" -> "Jemand ist an der Tür";
            case "Open Evsalio to answer the visitor." -> "Öffne Evsalio, um dem Besucher zu antworten.";
            case "Evsalio Home notifications" -> "Evsalio Home-Mitteilungen";
            case "Notifications while Evsalio is open" -> "Mitteilungen bei geöffneter Evsalio-App";
            case "A message or request is waiting. Open Evsalio Home." -> "Eine Nachricht oder Anfrage wartet. Öffne Evsalio Home.";

            // Errors and recovery
            case "Reconnect" -> "Erneut verbinden";
            case "No connection. Check your internet connection." -> "Keine Verbindung. Prüfe deine Internetverbindung.";
            case "Evsalio is temporarily unavailable." -> "Evsalio ist vorübergehend nicht verfügbar.";
            case "The connection was interrupted." -> "Die Verbindung wurde unterbrochen.";
            case "Loading is taking too long. Try connecting again." -> "Das Laden dauert zu lange. Verbinde dich erneut.";
            case "This page cannot be opened here." -> "Diese Seite kann hier nicht geöffnet werden.";
            case "The secure connection could not be verified." -> "Die sichere Verbindung konnte nicht geprüft werden.";
            case "Camera or microphone access is not allowed. Chat remains available." -> "Kamera- oder Mikrofonzugriff ist nicht erlaubt. Der Chat bleibt verfügbar.";
            case "Open Evsalio again." -> "Öffne Evsalio erneut.";

            // Authentication
            case "Sign in" -> "Anmelden";
            case "Sign out" -> "Abmelden";
            case "Sign out on this device" -> "Auf diesem Gerät abmelden";
            case "Username" -> "Benutzername";
            case "Password" -> "Passwort";
            case "Create account" -> "Konto erstellen";
            case "Register me too" -> "Auch registrieren";
            case "Download / Install Evsalio" -> "Evsalio herunterladen / installieren";
            case "Download Evsalio" -> "Evsalio herunterladen";
            case "Refresh status" -> "Status aktualisieren";
            case "Refresh data" -> "Daten aktualisieren";

            // Home and device setup
            case "Set up receiving" -> "Empfang einrichten";
            case "Set up or complete receiving" -> "Empfang einrichten oder vervollständigen";
            case "Enable Private calls and messages" -> "Private-Anrufe und Nachrichten aktivieren";
            case "Disable Private calls and messages" -> "Private-Anrufe und Nachrichten deaktivieren";
            case "Link this device for notifications" -> "Dieses Gerät für Mitteilungen verknüpfen";
            case "Turn off app notifications" -> "App-Mitteilungen ausschalten";
            case "Checking the device link…" -> "Geräteverknüpfung prüfen…";
            case "Linking is unavailable right now. Please try again later." -> "Die Verknüpfung ist gerade nicht möglich. Versuche es später erneut.";
            case "Allow notifications for Evsalio in Android settings." -> "Erlaube Evsalio-Mitteilungen in den Android-Einstellungen.";
            case "Open Android notification settings" -> "Android-Mitteilungseinstellungen öffnen";
            case "Send a test notification" -> "Testmitteilung senden";
            case "Doorbell · five rings" -> "Türklingel · fünf Klingeltöne";
            // The digits and the "×" are copied from the key into the value as fixed text.
            // Changing the figures in the English text the caller passes makes this arm stop
            // matching until the key here is edited too.
            case "Test doorbell · 5 × 2 seconds" -> "Türklingel testen · 5 × 2 Sekunden";
            case "Stop ringtone" -> "Klingelton stoppen";
            case "Ring volume and sound settings" -> "Klingellautstärke und Ton";
            case "Doorbell notification settings" -> "Türklingel-Mitteilungen";
            case "Lock-screen call settings" -> "Anrufe auf dem Sperrbildschirm";
            // "bis %1$s." keeps the positional specifier. Because it names argument 1 explicitly,
            // a translation may move or repeat the token and still receive the same argument when
            // the pattern is formatted.
            case "Link valid until %1$s." -> "Verknüpfung gültig bis %1$s.";
            case "Your app notifications will stop immediately. You can sign in again afterwards." -> "Deine App-Mitteilungen stoppen sofort. Du kannst dich danach erneut anmelden.";

            // Devices, sharing and NFC
            case "Copy link" -> "Link kopieren";
            case "Link copied." -> "Link kopiert.";
            case "Show QR code" -> "QR-Code anzeigen";
            case "Hide QR code" -> "QR-Code ausblenden";
            // "Write NFC" yields "NFC beschreiben", and the values for three later sentences quote
            // that same phrase. Renaming the button text therefore means editing each value that
            // repeats it, because no value refers to another.
            case "Write NFC" -> "NFC beschreiben";
            case "Write NFC sticker" -> "NFC-Sticker beschreiben";
            case "Write sticker" -> "Sticker beschreiben";
            case "NFC unavailable" -> "NFC nicht verfügbar";
            case "This device does not support NFC." -> "Dieses Gerät unterstützt kein NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again." -> "Aktiviere NFC in den Android-Einstellungen und wähle erneut NFC beschreiben.";
            // This key and the later one about the sticker’s available space both use the curly
            // apostrophe. They match only text that carries that exact character.
            case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes." -> "Halte den Sticker an die NFC-Antenne dieses Geräts. Halte ihn bis zum Ende der Prüfung still.";
            case "The link was written and read back from the sticker. The content matches." -> "Der Link wurde geschrieben und vom Sticker zurückgelesen. Der Inhalt stimmt überein.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213." -> "Verwende einen gewöhnlichen, bereits NDEF-formatierten Typ-2-Sticker, etwa NTAG213.";
            case "Writing was cancelled." -> "Schreiben wurde abgebrochen.";
            case "This sticker is read-only. Use a writable sticker." -> "Dieser Sticker ist schreibgeschützt. Verwende einen beschreibbaren Sticker.";
            case "The complete link does not fit in this sticker’s available space." -> "Der vollständige Link passt nicht in den verfügbaren Speicher dieses Stickers.";
            case "Visitor page" -> "Besucherseite";

            // Visitor experience
            case "My Home" -> "Mein Home";
            case "Open Home" -> "Home öffnen";
            case "Conversations and doors" -> "Gespräche und Türen";
            case "Visitor" -> "Besucher";
            case "Visit" -> "Besuch";
            case "Deliver a parcel" -> "Paket zustellen";
            case "Chat with the resident" -> "Mit dem Bewohner chatten";
            case "Ring the doorbell" -> "Klingeln";
            case "Waiting for the resident" -> "Warten auf den Bewohner";
            case "Not available" -> "Nicht verfügbar";
            case "Try again" -> "Erneut versuchen";
            case "Household" -> "Haushalt";

            // Language and NFC guidance
            case "Only interface text changes. Messages and names stay unchanged." -> "Nur die Bedienoberfläche ändert sich. Nachrichten und Namen bleiben unverändert.";
            case "Some advanced screens are still in English." -> "Einige erweiterte Ansichten sind noch auf Englisch.";
            case "NFC sticker in three steps" -> "NFC-Sticker in drei Schritten";
            case "Choose Home for your door, or Private for your contact link." -> "Wähle Home für deine Tür oder Private für deinen Kontaktlink.";
            case "Tap Write NFC next to the chosen link." -> "Tippe beim gewählten Link auf NFC beschreiben.";
            case "Hold the sticker still until Evsalio confirms the read-back check." -> "Halte den Sticker still, bis Evsalio die Rückleseprüfung bestätigt.";
            case "Use the Android app to write a sticker. In a browser, use the QR code or copy the link." -> "Beschreibe Sticker in der Android-App. Nutze im Browser den QR-Code oder kopiere den Link.";
            case "The same link is kept. Nothing is locked and existing content is not overwritten without confirmation." -> "Der Link bleibt unverändert. Nichts wird gesperrt und vorhandene Inhalte werden nicht ohne Bestätigung überschrieben.";
            case "Interface language" -> "Sprache der Oberfläche";

            // NFC writing screen
            case "Check NFC again" -> "NFC erneut prüfen";
            case "Checking NFC…" -> "NFC wird geprüft…";
            case "NFC is ready. Choose Write NFC next to your link." -> "NFC ist bereit. Wähle NFC beschreiben bei deinem Link.";
            case "Turn on NFC in Android settings, then check again." -> "Schalte NFC in den Android-Einstellungen ein und prüfe erneut.";
            case "NFC status is unknown. Check again; nothing has been written." -> "Der NFC-Status ist unbekannt. Prüfe erneut; es wurde nichts geschrieben.";
            case "Enable NFC on this device." -> "Aktiviere NFC auf diesem Gerät.";
            case "Confirm writing in the app." -> "Bestätige das Schreiben in der App.";
            case "Hold the NFC tag near this device." -> "Halte den NFC-Tag an dieses Gerät.";
            case "Checking NFC tag…" -> "NFC-Tag wird geprüft…";
            case "Writing NFC link…" -> "NFC-Link wird geschrieben…";
            case "NFC link written and read back." -> "NFC-Link geschrieben und zurückgelesen.";
            case "NFC writing cancelled." -> "NFC-Schreiben abgebrochen.";
            case "NFC writing is not complete." -> "NFC-Schreiben ist nicht abgeschlossen.";
            case "Writing is not confirmed. Check the tag before writing again." -> "Das Schreiben ist nicht bestätigt. Prüfe den Tag vor erneutem Schreiben.";

            // Visitor chat, call status and inbox labels
            case "Save contact" -> "Kontakt speichern";
            case "Contact saved" -> "Kontakt gespeichert";
            case "Resident" -> "Bewohner";
            case "Available" -> "Verfügbar";
            case "Voice only" -> "Nur Sprache";
            case "Leave a message" -> "Nachricht hinterlassen";
            case "Message to the resident" -> "Nachricht an den Bewohner";
            case "Type your message…" -> "Nachricht eingeben…";
            case "Type your reply…" -> "Antwort eingeben…";
            case "Your name or nickname (optional)" -> "Dein Name oder Spitzname (optional)";
            case "A visitor is waiting for a reply" -> "Ein Besucher wartet auf eine Antwort";
            case "Whom would you like to contact?" -> "Wen möchtest du erreichen?";
            case "Call ended." -> "Anruf beendet.";
            case "Call declined." -> "Anruf abgelehnt.";
            case "End the current call first." -> "Beende zuerst den aktuellen Anruf.";
            case "Call sent. Waiting for the resident…" -> "Anruf gesendet. Warten auf den Bewohner…";
            case "Connection error." -> "Verbindungsfehler.";
            case "Connection closed." -> "Verbindung geschlossen.";
            case "Back to conversation" -> "Zurück zum Gespräch";
            case "Back to call" -> "Zurück zum Anruf";
            // The value places {seconds} before "Sekunden" just as the key does. The token itself
            // is never translated; only the words around it are.
            case "Call limit reached. Try again in {seconds} seconds." -> "Anruflimit erreicht. Versuche es in {seconds} Sekunden erneut.";
            // After a replacement on the exact token, a count of 3 turns the value into "Achtung:
            // 3". The colon and the space before the token come from the literal, not from the
            // caller.
            case "Attention: {count}" -> "Achtung: {count}";
            case "Home: this device has a local household link." -> "Home: Dieses Gerät ist lokal mit einem Haushalt verknüpft.";
            case "Home: no current household link on this device yet." -> "Home: Noch keine aktuelle Haushaltsverknüpfung auf diesem Gerät.";
            case "Private: this device has a local account link." -> "Private: Dieses Gerät ist lokal mit einem Konto verknüpft.";
            case "Private: no current account link on this device yet." -> "Private: Noch keine aktuelle Kontoverknüpfung auf diesem Gerät.";
            case "The call cannot be checked yet. Retrying." -> "Der Anruf kann noch nicht geprüft werden. Neuer Versuch.";
            case "The call could not be answered. Try again while it is still active." -> "Der Anruf konnte nicht angenommen werden. Versuche es erneut, solange er aktiv ist.";
            case "Needs attention" -> "Benötigt Aufmerksamkeit";
            case "Unread messages" -> "Ungelesene Nachrichten";
            case "Seen" -> "Gesehen";
            case "Missed Home call" -> "Verpasster Home-Anruf";
            case "Missed video call" -> "Verpasster Videoanruf";
            case "Missed audio call" -> "Verpasster Audioanruf";
            case "Incoming audio call" -> "Eingehender Audioanruf";
            // "Introductions" yields "Kontaktanfragen", the same text as "Contact requests". The
            // lookup only goes from English to German, so both keys still resolve, each to this
            // one value.
            case "Introductions" -> "Kontaktanfragen";
            case "Messages waiting to transfer" -> "Nachrichten warten auf Übertragung";
            case "Unread on this device" -> "Auf diesem Gerät ungelesen";
            case "{count} unread Home messages" -> "{count} ungelesene Home-Nachrichten";
            case "Call at your door" -> "Anruf an deiner Tür";
            case "Use Evsalio yourself" -> "Evsalio selbst nutzen";
            // The order of the arms has no effect on which one matches, because each label is a
            // distinct constant. A late key like this one is found exactly as an early one is.
            case "NFC status is unknown. Check again." -> "Der NFC-Status ist unbekannt. Prüfe erneut.";
            // The default arm yields the input reference itself. A null input has already thrown
            // NullPointerException at the switch selector, so this arm never returns null.
            default -> english;
        };
    }

    /**
     * Same arrow-switch form as "de": pl("Settings") yields "Ustawienia". The selector is hashed
     * once and confirmed with equals, so lookup cost does not grow with the number of arms.
     */
    private static String pl(String english) {
        // Text without a Polish entry is returned unchanged.
        return switch (english) {
            // "Inbox" (5 characters) becomes "Skrzynka odbiorcza" (18 characters). This is another
            // case where the returned text is several times as long as the key.
            case "Inbox" -> "Skrzynka odbiorcza";
            case "Chats" -> "Czaty";
            case "My door" -> "Moje drzwi";
            case "Settings" -> "Ustawienia";
            case "App settings" -> "Ustawienia aplikacji";
            case "Language" -> "Język";
            case "Automatic" -> "Automatycznie";
            case "Account and my links" -> "Konto i moje linki";
            case "Cards and NFC" -> "Karty i NFC";
            case "Advanced and diagnostics" -> "Zaawansowane i diagnostyka";
            case "My links" -> "Moje linki";
            case "My cards" -> "Moje karty";
            case "My Evsalio Home" -> "Moje Evsalio Home";
            case "My Evsalio Private" -> "Moje Evsalio Private";
            case "All" -> "Wszystkie";
            case "Details" -> "Szczegóły";
            case "Open" -> "Otwórz";
            case "Close" -> "Zamknij";
            case "Cancel" -> "Anuluj";
            case "Continue" -> "Dalej";
            case "Back" -> "Wstecz";
            case "Save" -> "Zapisz";
            case "Saved" -> "Zapisano";
            case "Edit" -> "Edytuj";
            case "Delete" -> "Usuń";
            case "Search" -> "Szukaj";
            case "Search by name" -> "Szukaj według nazwy";
            case "Status" -> "Status";
            case "All contacts" -> "Wszystkie kontakty";
            case "Private contacts" -> "Kontakty Private";
            case "Contacts" -> "Kontakty";
            case "Contact requests" -> "Zaproszenia do kontaktów";
            case "New contact requests" -> "Nowe zaproszenia do kontaktów";
            case "Accept" -> "Zaakceptuj";
            case "Reject" -> "Odrzuć";
            case "Block" -> "Zablokuj";
            case "Unblock" -> "Odblokuj";
            case "Active" -> "Aktywny";
            case "Paused" -> "Wstrzymany";
            case "Pause" -> "Wstrzymaj";
            case "Resume" -> "Wznów";
            case "Waiting for permission" -> "Oczekiwanie na zgodę";
            case "Expired or ended" -> "Wygasły lub zakończony";
            case "Clear filters" -> "Wyczyść filtry";
            case "No outstanding items in this selection." -> "Brak zaległych elementów w tym widoku.";
            case "Incoming call" -> "Połączenie przychodzące";
            case "Incoming video call" -> "Przychodząca rozmowa wideo";
            case "Answer" -> "Odbierz";
            // "Decline" yields "Odrzuć", the same as "Reject". The value is shared, but the keys
            // stay distinct and each still resolves.
            case "Decline" -> "Odrzuć";
            case "Later" -> "Później";
            case "Video" -> "Wideo";
            case "Audio" -> "Audio";
            case "Video call" -> "Rozmowa wideo";
            case "Audio call" -> "Połączenie głosowe";
            case "Call" -> "Zadzwoń";
            case "Calls" -> "Połączenia";
            case "Missed calls" -> "Nieodebrane połączenia";
            case "Hang up" -> "Rozłącz";
            case "Connecting" -> "Łączenie";
            // The ellipsis form is its own key: "Łączenie…" comes back only for "Connecting…", and
            // "Łączenie" only for "Connecting".
            case "Connecting…" -> "Łączenie…";
            case "Connected" -> "Połączono";
            case "Open this call" -> "Otwórz to połączenie";
            case "An incoming call is waiting." -> "Czeka połączenie przychodzące.";
            case "An incoming video call is waiting." -> "Czeka przychodząca rozmowa wideo.";
            case "Checking incoming call…" -> "Sprawdzanie połączenia przychodzącego…";
            case "Incoming call. Unlock to answer." -> "Połączenie przychodzące. Odblokuj, aby odebrać.";
            case "Unlock the phone to answer." -> "Odblokuj telefon, aby odebrać.";
            case "Opening call…" -> "Otwieranie połączenia…";
            case "This call has ended or was answered on another device." -> "To połączenie zakończyło się lub zostało odebrane na innym urządzeniu.";
            case "Turn camera off" -> "Wyłącz kamerę";
            case "Turn camera on" -> "Włącz kamerę";
            case "Mute microphone" -> "Wycisz mikrofon";
            case "Unmute microphone" -> "Włącz mikrofon";
            case "Enable sound" -> "Włącz dźwięk";
            case "Answer with video" -> "Odbierz z wideo";
            case "Answer with your own video" -> "Odbierz z własną kamerą";
            case "Send" -> "Wyślij";
            case "Reply" -> "Odpowiedz";
            case "Your reply" -> "Twoja odpowiedź";
            case "Message" -> "Wiadomość";
            case "Messages" -> "Wiadomości";
            case "Private messages" -> "Wiadomości Private";
            case "Chat" -> "Czat";
            case "Open conversation" -> "Otwórz rozmowę";
            case "Open conversation in Evsalio" -> "Otwórz rozmowę w Evsalio";
            case "A private message is waiting. Open the conversation to transfer it." -> "Czeka prywatna wiadomość. Otwórz rozmowę, aby ją przesłać.";
            case "There is a new contact request. Open Evsalio to review it." -> "Masz nowe zaproszenie do kontaktów. Otwórz Evsalio, aby je sprawdzić.";
            case "Someone is at the door" -> "Ktoś jest przy drzwiach";
            case "Open Evsalio to answer the visitor." -> "Otwórz Evsalio, aby odpowiedzieć gościowi.";
            case "Evsalio Home notifications" -> "Powiadomienia Evsalio Home";
            case "Notifications while Evsalio is open" -> "Powiadomienia przy otwartej aplikacji Evsalio";
            case "A message or request is waiting. Open Evsalio Home." -> "Czeka wiadomość lub prośba. Otwórz Evsalio Home.";
            case "Reconnect" -> "Połącz ponownie";
            case "No connection. Check your internet connection." -> "Brak połączenia. Sprawdź połączenie internetowe.";
            case "Evsalio is temporarily unavailable." -> "Evsalio jest chwilowo niedostępne.";
            case "The connection was interrupted." -> "Połączenie zostało przerwane.";
            case "Loading is taking too long. Try connecting again." -> "Ładowanie trwa zbyt długo. Spróbuj połączyć się ponownie.";
            case "This page cannot be opened here." -> "Nie można tutaj otworzyć tej strony.";
            case "The secure connection could not be verified." -> "Nie można zweryfikować bezpiecznego połączenia.";
            case "Camera or microphone access is not allowed. Chat remains available." -> "Brak dostępu do kamery lub mikrofonu. Czat jest nadal dostępny.";
            case "Open Evsalio again." -> "Otwórz ponownie Evsalio.";
            case "Sign in" -> "Zaloguj się";
            case "Sign out" -> "Wyloguj się";
            case "Sign out on this device" -> "Wyloguj się na tym urządzeniu";
            case "Username" -> "Nazwa użytkownika";
            case "Password" -> "Hasło";
            case "Create account" -> "Utwórz konto";
            case "Register me too" -> "Też chcę się zarejestrować";
            case "Download / Install Evsalio" -> "Pobierz / Zainstaluj Evsalio";
            case "Download Evsalio" -> "Pobierz Evsalio";
            case "Refresh status" -> "Odśwież status";
            case "Refresh data" -> "Odśwież dane";
            case "Set up receiving" -> "Skonfiguruj odbieranie";
            case "Set up or complete receiving" -> "Skonfiguruj lub dokończ odbieranie";
            case "Enable Private calls and messages" -> "Włącz połączenia i wiadomości Private";
            case "Disable Private calls and messages" -> "Wyłącz połączenia i wiadomości Private";
            case "Link this device for notifications" -> "Połącz to urządzenie do powiadomień";
            case "Turn off app notifications" -> "Wyłącz powiadomienia aplikacji";
            case "Checking the device link…" -> "Sprawdzanie połączenia urządzenia…";
            case "Linking is unavailable right now. Please try again later." -> "Połączenie jest teraz niedostępne. Spróbuj ponownie później.";
            case "Allow notifications for Evsalio in Android settings." -> "Zezwól na powiadomienia Evsalio w ustawieniach Androida.";
            case "Open Android notification settings" -> "Otwórz ustawienia powiadomień Androida";
            case "Send a test notification" -> "Wyślij powiadomienie testowe";
            case "Doorbell · five rings" -> "Dzwonek · pięć sygnałów";
            // "5 × 2 sekundy" keeps the figures from the key. They are text in the literal, not
            // values computed from any argument.
            case "Test doorbell · 5 × 2 seconds" -> "Test dzwonka · 5 × 2 sekundy";
            case "Stop ringtone" -> "Zatrzymaj dzwonek";
            case "Ring volume and sound settings" -> "Głośność dzwonka i ustawienia dźwięku";
            case "Doorbell notification settings" -> "Ustawienia powiadomień dzwonka";
            case "Lock-screen call settings" -> "Ustawienia połączeń na ekranie blokady";
            // "%1$s" is carried into "Połączenie ważne do %1$s.". Formatting the returned pattern
            // with one argument replaces the token with that argument's string form.
            case "Link valid until %1$s." -> "Połączenie ważne do %1$s.";
            case "Your app notifications will stop immediately. You can sign in again afterwards." -> "Powiadomienia aplikacji zatrzymają się natychmiast. Potem możesz się ponownie zalogować.";
            case "Copy link" -> "Kopiuj link";
            case "Link copied." -> "Link skopiowany.";
            case "Show QR code" -> "Pokaż kod QR";
            case "Hide QR code" -> "Ukryj kod QR";
            case "Write NFC" -> "Zapisz NFC";
            case "Write NFC sticker" -> "Zapisz naklejkę NFC";
            case "Write sticker" -> "Zapisz naklejkę";
            case "NFC unavailable" -> "NFC niedostępne";
            case "This device does not support NFC." -> "To urządzenie nie obsługuje NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again." -> "Włącz NFC w ustawieniach Androida, a następnie ponownie wybierz Zapisz NFC.";
            // The curly apostrophe in "device’s" is part of the key. Text typed with a straight
            // apostrophe fails the comparison, and the English sentence is returned.
            case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes." -> "Przyłóż naklejkę do anteny NFC urządzenia. Trzymaj nieruchomo do końca weryfikacji.";
            case "The link was written and read back from the sticker. The content matches." -> "Link zapisano i ponownie odczytano z naklejki. Treść jest zgodna.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213." -> "Użyj zwykłej naklejki typu 2, już sformatowanej jako NDEF, np. NTAG213.";
            case "Writing was cancelled." -> "Zapis anulowano.";
            case "This sticker is read-only. Use a writable sticker." -> "Ta naklejka jest tylko do odczytu. Użyj zapisywalnej naklejki.";
            // The same curly-apostrophe rule holds for "sticker’s". The value has no apostrophe,
            // so none of the key's punctuation carries over; only the key's spelling decides the
            // match.
            case "The complete link does not fit in this sticker’s available space." -> "Pełny link nie mieści się w dostępnej pamięci naklejki.";
            case "Visitor page" -> "Strona gościa";
            case "My Home" -> "Moje Home";
            case "Open Home" -> "Otwórz Home";
            case "Conversations and doors" -> "Rozmowy i drzwi";
            case "Visitor" -> "Gość";
            case "Visit" -> "Wizyta";
            case "Deliver a parcel" -> "Dostarcz paczkę";
            case "Chat with the resident" -> "Porozmawiaj z mieszkańcem";
            case "Ring the doorbell" -> "Zadzwoń do drzwi";
            case "Waiting for the resident" -> "Oczekiwanie na mieszkańca";
            case "Not available" -> "Niedostępne";
            case "Try again" -> "Spróbuj ponownie";
            case "Household" -> "Gospodarstwo domowe";
            case "Only interface text changes. Messages and names stay unchanged." -> "Zmienia się tylko język interfejsu. Wiadomości i nazwy pozostają bez zmian.";
            case "Some advanced screens are still in English." -> "Niektóre zaawansowane ekrany są jeszcze po angielsku.";
            case "NFC sticker in three steps" -> "Naklejka NFC w trzech krokach";
            case "Choose Home for your door, or Private for your contact link." -> "Wybierz Home dla drzwi albo Private dla linku kontaktowego.";
            case "Tap Write NFC next to the chosen link." -> "Dotknij Zapisz NFC przy wybranym linku.";
            case "Hold the sticker still until Evsalio confirms the read-back check." -> "Trzymaj naklejkę nieruchomo, aż Evsalio potwierdzi odczyt kontrolny.";
            case "Use the Android app to write a sticker. In a browser, use the QR code or copy the link." -> "Zapisuj naklejki w aplikacji Android. W przeglądarce użyj kodu QR lub skopiuj link.";
            case "The same link is kept. Nothing is locked and existing content is not overwritten without confirmation." -> "Link pozostaje ten sam. Nic nie jest blokowane, a istniejąca treść nie jest nadpisywana bez potwierdzenia.";
            // "Interface language" becomes "Język interfejsu", with the two nouns in the opposite
            // order. Keeping whole phrases as keys lets the word order differ by language, which
            // joining separately translated words would not reproduce.
            case "Interface language" -> "Język interfejsu";
            case "Check NFC again" -> "Sprawdź NFC ponownie";
            case "Checking NFC…" -> "Sprawdzanie NFC…";
            case "NFC is ready. Choose Write NFC next to your link." -> "NFC jest gotowe. Wybierz Zapisz NFC przy swoim linku.";
            case "Turn on NFC in Android settings, then check again." -> "Włącz NFC w ustawieniach Androida i sprawdź ponownie.";
            case "NFC status is unknown. Check again; nothing has been written." -> "Status NFC jest nieznany. Sprawdź ponownie; nic nie zapisano.";
            case "Enable NFC on this device." -> "Włącz NFC na tym urządzeniu.";
            case "Confirm writing in the app." -> "Potwierdź zapis w aplikacji.";
            case "Hold the NFC tag near this device." -> "Przyłóż tag NFC do urządzenia.";
            case "Checking NFC tag…" -> "Sprawdzanie tagu NFC…";
            case "Writing NFC link…" -> "Zapisywanie linku NFC…";
            case "NFC link written and read back." -> "Link NFC zapisano i odczytano kontrolnie.";
            case "NFC writing cancelled." -> "Zapis NFC anulowany.";
            case "NFC writing is not complete." -> "Zapis NFC nie został ukończony.";
            case "Writing is not confirmed. Check the tag before writing again." -> "Zapis nie został potwierdzony. Sprawdź tag przed ponownym zapisem.";
            case "Save contact" -> "Zapisz kontakt";
            case "Contact saved" -> "Kontakt zapisany";
            case "Resident" -> "Mieszkaniec";
            case "Available" -> "Dostępny";
            case "Voice only" -> "Tylko głos";
            case "Leave a message" -> "Zostaw wiadomość";
            case "Message to the resident" -> "Wiadomość do mieszkańca";
            case "Type your message…" -> "Wpisz wiadomość…";
            case "Type your reply…" -> "Wpisz odpowiedź…";
            case "Your name or nickname (optional)" -> "Imię lub pseudonim (opcjonalnie)";
            case "A visitor is waiting for a reply" -> "Gość czeka na odpowiedź";
            case "Whom would you like to contact?" -> "Z kim chcesz się skontaktować?";
            case "Call ended." -> "Połączenie zakończone.";
            case "Call declined." -> "Połączenie odrzucone.";
            case "End the current call first." -> "Najpierw zakończ bieżące połączenie.";
            case "Call sent. Waiting for the resident…" -> "Wysłano połączenie. Oczekiwanie na mieszkańca…";
            case "Connection error." -> "Błąd połączenia.";
            case "Connection closed." -> "Połączenie zamknięte.";
            case "Back to conversation" -> "Wróć do rozmowy";
            case "Back to call" -> "Wróć do połączenia";
            // The template is chosen before any number goes in. So "sekund" stays the same whether
            // 1 or 30 later replaces {seconds}; this method sees only the template and cannot pick
            // wording by count.
            case "Call limit reached. Try again in {seconds} seconds." -> "Osiągnięto limit połączeń. Spróbuj ponownie za {seconds} sekund.";
            // "Attention: {count}" becomes "Do sprawdzenia: {count}". The colon and the token are
            // kept, so a caller that inserts the count after the lookup still finds the token.
            case "Attention: {count}" -> "Do sprawdzenia: {count}";
            case "Home: this device has a local household link." -> "Home: to urządzenie ma lokalne połączenie z gospodarstwem domowym.";
            case "Home: no current household link on this device yet." -> "Home: brak aktualnego połączenia z gospodarstwem domowym.";
            case "Private: this device has a local account link." -> "Private: to urządzenie ma lokalne połączenie z kontem.";
            case "Private: no current account link on this device yet." -> "Private: brak aktualnego połączenia z kontem na tym urządzeniu.";
            case "The call cannot be checked yet. Retrying." -> "Nie można jeszcze sprawdzić połączenia. Ponawianie.";
            case "The call could not be answered. Try again while it is still active." -> "Nie udało się odebrać. Spróbuj ponownie, dopóki połączenie jest aktywne.";
            case "Needs attention" -> "Wymaga uwagi";
            case "Unread messages" -> "Nieprzeczytane wiadomości";
            case "Seen" -> "Widziane";
            case "Missed Home call" -> "Nieodebrane połączenie Home";
            case "Missed video call" -> "Nieodebrana rozmowa wideo";
            case "Missed audio call" -> "Nieodebrane połączenie głosowe";
            case "Incoming audio call" -> "Przychodzące połączenie głosowe";
            case "Introductions" -> "Zaproszenia do kontaktu";
            case "Messages waiting to transfer" -> "Wiadomości czekające na przesłanie";
            case "Unread on this device" -> "Nieprzeczytane na tym urządzeniu";
            case "{count} unread Home messages" -> "{count} nieprzeczytanych wiadomości Home";
            case "Call at your door" -> "Połączenie przy Twoich drzwiach";
            case "Use Evsalio yourself" -> "Korzystaj z Evsalio";
            case "NFC status is unknown. Check again." -> "Status NFC jest nieznany. Sprawdź ponownie.";
            // Every value in these tables is a string literal, so no path allocates a new String.
            // This arm returns the caller's own reference.
            default -> english;
        };
    }

    // Turkish interface text for an English one; texts without a translation are returned unchanged.
    private static String tr(String english) {
        // A classic switch like "fy", but here the unmatched path is a default label inside the
        // switch, so every path returns from within it and no statement follows. tr("Send")
        // returns "Gönder"; tr("send") returns "send".
        switch (english) {
            case "Inbox": return "Gelen kutusu";
            case "Chats": return "Sohbetler";
            case "My door": return "Kapım";
            case "Settings": return "Ayarlar";
            case "App settings": return "Uygulama ayarları";
            case "Language": return "Dil";
            case "Automatic": return "Otomatik";
            case "Account and my links": return "Hesap ve bağlantılarım";
            case "Cards and NFC": return "Kartlar ve NFC";
            case "Advanced and diagnostics": return "Gelişmiş ayarlar ve tanılama";
            case "My links": return "Bağlantılarım";
            case "My cards": return "Kartlarım";
            // The straight apostrophe before the Turkish suffix, here and in several later values,
            // needs no escape inside a double-quoted Java literal. Only a double quote or a
            // backslash would.
            case "My Evsalio Home": return "Evsalio Home'um";
            case "My Evsalio Private": return "Evsalio Private'ım";
            case "All": return "Tümü";
            case "Details": return "Ayrıntılar";
            case "Open": return "Aç";
            // "Close" yields "Kapat", and "Hang up" further down yields the same "Kapat". Distinct
            // keys may share a value.
            case "Close": return "Kapat";
            case "Cancel": return "İptal";
            case "Continue": return "Devam";
            case "Back": return "Geri";
            case "Save": return "Kaydet";
            case "Saved": return "Kaydedildi";
            case "Edit": return "Düzenle";
            case "Delete": return "Sil";
            // "Search" yields "Ara", identical to the value for "Call". The English key, not the
            // returned text, is what tells the two apart.
            case "Search": return "Ara";
            case "Search by name": return "Ada göre ara";
            case "Status": return "Durum";
            case "All contacts": return "Tüm kişiler";
            case "Private contacts": return "Private kişileri";
            case "Contacts": return "Kişiler";
            case "Contact requests": return "Kişi istekleri";
            case "New contact requests": return "Yeni kişi istekleri";
            case "Accept": return "Kabul et";
            case "Reject": return "Reddet";
            case "Block": return "Engelle";
            case "Unblock": return "Engeli kaldır";
            case "Active": return "Etkin";
            case "Paused": return "Duraklatıldı";
            case "Pause": return "Duraklat";
            case "Resume": return "Sürdür";
            case "Waiting for permission": return "İzin bekleniyor";
            case "Expired or ended": return "Süresi doldu veya sona erdi";
            case "Clear filters": return "Filtreleri temizle";
            case "No outstanding items in this selection.": return "Bu seçimde bekleyen öğe yok.";
            case "Incoming call": return "Gelen arama";
            case "Incoming video call": return "Gelen görüntülü arama";
            // "Answer" and "Reply" both yield "Yanıtla", and "Reject" and "Decline" both yield
            // "Reddet". Four keys produce two distinct values.
            case "Answer": return "Yanıtla";
            case "Decline": return "Reddet";
            case "Later": return "Daha sonra";
            case "Video": return "Video";
            case "Audio": return "Ses";
            case "Video call": return "Görüntülü arama";
            case "Audio call": return "Sesli arama";
            case "Call": return "Ara";
            case "Calls": return "Aramalar";
            case "Missed calls": return "Cevapsız aramalar";
            case "Hang up": return "Kapat";
            case "Connecting": return "Bağlanıyor";
            // The ellipsis key is matched separately: "Bağlanıyor…" comes back only when the
            // caller's text ends with the ellipsis character itself.
            case "Connecting…": return "Bağlanıyor…";
            case "Connected": return "Bağlandı";
            case "Open this call": return "Bu aramayı aç";
            case "An incoming call is waiting.": return "Gelen bir arama bekliyor.";
            case "An incoming video call is waiting.": return "Gelen bir görüntülü arama bekliyor.";
            case "Checking incoming call…": return "Gelen arama kontrol ediliyor…";
            case "Incoming call. Unlock to answer.": return "Gelen arama. Yanıtlamak için kilidi açın.";
            case "Unlock the phone to answer.": return "Yanıtlamak için telefonun kilidini açın.";
            case "Opening call…": return "Arama açılıyor…";
            case "This call has ended or was answered on another device.": return "Bu arama sona erdi veya başka bir cihazda yanıtlandı.";
            case "Turn camera off": return "Kamerayı kapat";
            case "Turn camera on": return "Kamerayı aç";
            case "Mute microphone": return "Mikrofonu sessize al";
            case "Unmute microphone": return "Mikrofon sesini aç";
            case "Enable sound": return "Sesi aç";
            case "Answer with video": return "Video ile yanıtla";
            case "Answer with your own video": return "Kendi kameranla yanıtla";
            case "Send": return "Gönder";
            case "Reply": return "Yanıtla";
            case "Your reply": return "Yanıtınız";
            case "Message": return "Mesaj";
            case "Messages": return "Mesajlar";
            case "Private messages": return "Private mesajları";
            case "Chat": return "Sohbet";
            case "Open conversation": return "Sohbeti aç";
            case "Open conversation in Evsalio": return "Sohbeti Evsalio'da aç";
            case "A private message is waiting. Open the conversation to transfer it.": return "Özel bir mesaj bekliyor. Aktarmak için sohbeti açın.";
            case "There is a new contact request. Open Evsalio to review it.": return "Yeni bir kişi isteği var. İncelemek için Evsalio'yı açın.";
            case "Someone is at the door": return "Kapıda biri var";
            case "Open Evsalio to answer the visitor.": return "Ziyaretçiye yanıt vermek için Evsalio'yı açın.";
            case "Evsalio Home notifications": return "Evsalio Home bildirimleri";
            case "Notifications while Evsalio is open": return "Evsalio açıkken bildirimler";
            case "A message or request is waiting. Open Evsalio Home.": return "Bir mesaj veya istek bekliyor. Evsalio Home'u açın.";
            case "Reconnect": return "Yeniden bağlan";
            case "No connection. Check your internet connection.": return "Bağlantı yok. İnternet bağlantınızı kontrol edin.";
            case "Evsalio is temporarily unavailable.": return "Evsalio geçici olarak kullanılamıyor.";
            case "The connection was interrupted.": return "Bağlantı kesildi.";
            case "Loading is taking too long. Try connecting again.": return "Yükleme çok uzun sürüyor. Yeniden bağlanmayı deneyin.";
            case "This page cannot be opened here.": return "Bu sayfa burada açılamaz.";
            case "The secure connection could not be verified.": return "Güvenli bağlantı doğrulanamadı.";
            case "Camera or microphone access is not allowed. Chat remains available.": return "Kamera veya mikrofon erişimine izin verilmiyor. Sohbet kullanılabilir.";
            case "Open Evsalio again.": return "Evsalio'yı yeniden açın.";
            case "Sign in": return "Giriş yap";
            case "Sign out": return "Çıkış yap";
            case "Sign out on this device": return "Bu cihazdan çıkış yap";
            case "Username": return "Kullanıcı adı";
            case "Password": return "Şifre";
            case "Create account": return "Hesap oluştur";
            case "Register me too": return "Beni de kaydet";
            case "Download / Install Evsalio": return "Evsalio'yı indir / yükle";
            case "Download Evsalio": return "Evsalio'yı indir";
            case "Refresh status": return "Durumu yenile";
            case "Refresh data": return "Verileri yenile";
            case "Set up receiving": return "Almayı ayarla";
            case "Set up or complete receiving": return "Almayı ayarla veya tamamla";
            case "Enable Private calls and messages": return "Private arama ve mesajlarını etkinleştir";
            case "Disable Private calls and messages": return "Private arama ve mesajlarını kapat";
            case "Link this device for notifications": return "Bu cihazı bildirimler için bağla";
            case "Turn off app notifications": return "Uygulama bildirimlerini kapat";
            case "Checking the device link…": return "Cihaz bağlantısı kontrol ediliyor…";
            case "Linking is unavailable right now. Please try again later.": return "Bağlama şu anda kullanılamıyor. Lütfen daha sonra tekrar deneyin.";
            case "Allow notifications for Evsalio in Android settings.": return "Android ayarlarında Evsalio bildirimlerine izin verin.";
            case "Open Android notification settings": return "Android bildirim ayarlarını aç";
            case "Send a test notification": return "Test bildirimi gönder";
            case "Doorbell · five rings": return "Kapı zili · beş kez";
            // "5 × 2 saniye" copies the figures. They are part of the string constant, not values
            // filled in later.
            case "Test doorbell · 5 × 2 seconds": return "Zili test et · 5 × 2 saniye";
            case "Stop ringtone": return "Zil sesini durdur";
            case "Ring volume and sound settings": return "Zil sesi düzeyi ve ses ayarları";
            case "Doorbell notification settings": return "Kapı zili bildirim ayarları";
            case "Lock-screen call settings": return "Kilit ekranı arama ayarları";
            // The positional %1$s sits mid-sentence here, before "tarihine". Formatter finds the
            // argument by the index inside the token, not by where the token stands, so the
            // argument still lands in place.
            case "Link valid until %1$s.": return "Bağlantı %1$s tarihine kadar geçerli.";
            case "Your app notifications will stop immediately. You can sign in again afterwards.": return "Uygulama bildirimleriniz hemen durur. Daha sonra tekrar giriş yapabilirsiniz.";
            case "Copy link": return "Bağlantıyı kopyala";
            case "Link copied.": return "Bağlantı kopyalandı.";
            case "Show QR code": return "QR kodunu göster";
            case "Hide QR code": return "QR kodunu gizle";
            case "Write NFC": return "NFC yaz";
            case "Write NFC sticker": return "NFC etiketine yaz";
            case "Write sticker": return "Etikete yaz";
            case "NFC unavailable": return "NFC kullanılamıyor";
            case "This device does not support NFC.": return "Bu cihaz NFC'yi desteklemiyor.";
            case "Enable NFC in Android settings, then choose Write NFC again.": return "Android ayarlarında NFC'yi açın, ardından tekrar NFC yaz seçeneğini seçin.";
            // The key contains "’", and equals compares character by character. A straight
            // apostrophe in the caller's text makes this label miss.
            case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes.": return "Etiketi cihazın NFC antenine tutun. Doğrulama bitene kadar sabit tutun.";
            case "The link was written and read back from the sticker. The content matches.": return "Bağlantı yazıldı ve etiketten geri okundu. İçerik eşleşiyor.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.": return "NTAG213 gibi NDEF biçimli sıradan bir Tip 2 etiket kullanın.";
            case "Writing was cancelled.": return "Yazma iptal edildi.";
            case "This sticker is read-only. Use a writable sticker.": return "Bu etiket salt okunur. Yazılabilir bir etiket kullanın.";
            case "The complete link does not fit in this sticker’s available space.": return "Tam bağlantı etiketin kullanılabilir alanına sığmıyor.";
            case "Visitor page": return "Ziyaretçi sayfası";
            case "My Home": return "Home'um";
            case "Open Home": return "Home'u aç";
            case "Conversations and doors": return "Sohbetler ve kapılar";
            case "Visitor": return "Ziyaretçi";
            case "Visit": return "Ziyaret";
            case "Deliver a parcel": return "Paket teslim et";
            case "Chat with the resident": return "Ev sakiniyle sohbet et";
            case "Ring the doorbell": return "Zili çal";
            case "Waiting for the resident": return "Ev sakini bekleniyor";
            case "Not available": return "Kullanılamıyor";
            case "Try again": return "Tekrar dene";
            case "Household": return "Hane";
            case "Only interface text changes. Messages and names stay unchanged.": return "Yalnızca arayüz metni değişir. Mesajlar ve adlar değişmez.";
            case "Some advanced screens are still in English.": return "Bazı gelişmiş ekranlar hâlâ İngilizcedir.";
            case "NFC sticker in three steps": return "Üç adımda NFC etiketi";
            case "Choose Home for your door, or Private for your contact link.": return "Kapınız için Home, kişi bağlantınız için Private seçin.";
            case "Tap Write NFC next to the chosen link.": return "Seçilen bağlantının yanındaki NFC yaz düğmesine dokunun.";
            case "Hold the sticker still until Evsalio confirms the read-back check.": return "Evsalio geri okuma kontrolünü onaylayana kadar etiketi sabit tutun.";
            case "Use the Android app to write a sticker. In a browser, use the QR code or copy the link.": return "Etiket yazmak için Android uygulamasını kullanın. Tarayıcıda QR kodunu kullanın veya bağlantıyı kopyalayın.";
            case "The same link is kept. Nothing is locked and existing content is not overwritten without confirmation.": return "Aynı bağlantı korunur. Hiçbir şey kilitlenmez ve mevcut içerik onay olmadan üzerine yazılmaz.";
            case "Interface language": return "Arayüz dili";
            case "Check NFC again": return "NFC'yi tekrar kontrol et";
            case "Checking NFC…": return "NFC kontrol ediliyor…";
            case "NFC is ready. Choose Write NFC next to your link.": return "NFC hazır. Bağlantınızın yanındaki NFC yaz seçeneğini seçin.";
            case "Turn on NFC in Android settings, then check again.": return "Android ayarlarında NFC'yi açıp tekrar kontrol edin.";
            case "NFC status is unknown. Check again; nothing has been written.": return "NFC durumu bilinmiyor. Tekrar kontrol edin; hiçbir şey yazılmadı.";
            case "Enable NFC on this device.": return "Bu cihazda NFC'yi etkinleştirin.";
            case "Confirm writing in the app.": return "Uygulamada yazmayı onaylayın.";
            case "Hold the NFC tag near this device.": return "NFC etiketini bu cihaza yaklaştırın.";
            case "Checking NFC tag…": return "NFC etiketi kontrol ediliyor…";
            case "Writing NFC link…": return "NFC bağlantısı yazılıyor…";
            case "NFC link written and read back.": return "NFC bağlantısı yazıldı ve geri okundu.";
            case "NFC writing cancelled.": return "NFC yazma iptal edildi.";
            case "NFC writing is not complete.": return "NFC yazma tamamlanmadı.";
            case "Writing is not confirmed. Check the tag before writing again.": return "Yazma onaylanmadı. Tekrar yazmadan önce etiketi kontrol edin.";
            case "Save contact": return "Kişiyi kaydet";
            case "Contact saved": return "Kişi kaydedildi";
            case "Resident": return "Ev sakini";
            case "Available": return "Kullanılabilir";
            case "Voice only": return "Yalnızca ses";
            case "Leave a message": return "Mesaj bırak";
            case "Message to the resident": return "Ev sakinine mesaj";
            case "Type your message…": return "Mesajınızı yazın…";
            case "Type your reply…": return "Yanıtınızı yazın…";
            case "Your name or nickname (optional)": return "Adınız veya takma adınız (isteğe bağlı)";
            case "A visitor is waiting for a reply": return "Bir ziyaretçi yanıt bekliyor";
            case "Whom would you like to contact?": return "Kime ulaşmak istiyorsunuz?";
            case "Call ended.": return "Arama sona erdi.";
            case "Call declined.": return "Arama reddedildi.";
            case "End the current call first.": return "Önce mevcut aramayı sonlandırın.";
            case "Call sent. Waiting for the resident…": return "Arama gönderildi. Ev sakini bekleniyor…";
            case "Connection error.": return "Bağlantı hatası.";
            case "Connection closed.": return "Bağlantı kapatıldı.";
            case "Back to conversation": return "Sohbete dön";
            case "Back to call": return "Aramaya dön";
            // In the value, {seconds} moves ahead of "saniye sonra", earlier in the sentence than
            // in the key. The token may move freely as long as its spelling does not change.
            case "Call limit reached. Try again in {seconds} seconds.": return "Arama sınırına ulaşıldı. {seconds} saniye sonra tekrar deneyin.";
            // After a replacement on the exact token, a count of 3 gives "Dikkat: 3". The label
            // word before the colon is the only part this table supplies.
            case "Attention: {count}": return "Dikkat: {count}";
            case "Home: this device has a local household link.": return "Home: bu cihazın yerel bir hane bağlantısı var.";
            case "Home: no current household link on this device yet.": return "Home: bu cihazda henüz geçerli bir hane bağlantısı yok.";
            case "Private: this device has a local account link.": return "Private: bu cihazın yerel bir hesap bağlantısı var.";
            case "Private: no current account link on this device yet.": return "Private: bu cihazda henüz geçerli bir hesap bağlantısı yok.";
            case "The call cannot be checked yet. Retrying.": return "Arama henüz kontrol edilemiyor. Yeniden deneniyor.";
            case "The call could not be answered. Try again while it is still active.": return "Arama yanıtlanamadı. Hâlâ etkinken tekrar deneyin.";
            case "Needs attention": return "İlgi gerekiyor";
            case "Unread messages": return "Okunmamış mesajlar";
            case "Seen": return "Görüldü";
            case "Missed Home call": return "Cevapsız Home araması";
            case "Missed video call": return "Cevapsız görüntülü arama";
            case "Missed audio call": return "Cevapsız sesli arama";
            case "Incoming audio call": return "Gelen sesli arama";
            case "Introductions": return "Tanışma istekleri";
            case "Messages waiting to transfer": return "Aktarılmayı bekleyen mesajlar";
            case "Unread on this device": return "Bu cihazda okunmamış";
            case "{count} unread Home messages": return "{count} okunmamış Home mesajı";
            case "Call at your door": return "Kapınızda arama";
            case "Use Evsalio yourself": return "Evsalio'yı sen de kullan";
            case "NFC status is unknown. Check again.": return "NFC durumu bilinmiyor. Tekrar kontrol edin.";
            // The default label returns the English input. Because it sits inside the switch, no
            // code runs after the switch, and a non-null input can never produce null.
            default: return english;
        }
    }

    /** Arabic text for an English interface phrase; unknown phrases come back unchanged. */
    private static String ar(String english) {
        // Uses a chain of if statements with String.equals instead of a switch. Tests run top to
        // bottom and the first match returns, so the last key is reached only after every earlier
        // comparison has failed. Because equals is called on english, a null input throws
        // NullPointerException at this first test.
        if (english.equals("Inbox")) return "\u0627\u0644\u0648\u0627\u0631\u062f";
        if (english.equals("Chats")) return "\u0627\u0644\u062f\u0631\u062f\u0634\u0627\u062a";
        if (english.equals("My door")) return "\u0628\u0627\u0628\u064a";
        if (english.equals("Settings")) return "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a";
        if (english.equals("App settings")) return "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
        if (english.equals("Language")) return "\u0627\u0644\u0644\u063a\u0629";
        if (english.equals("Automatic")) return "\u062a\u0644\u0642\u0627\u0626\u064a";
        if (english.equals("Account and my links")) return "\u0627\u0644\u062d\u0633\u0627\u0628 \u0648\u0631\u0648\u0627\u0628\u0637\u064a";
        // An escape always takes exactly four hex digits, so the ASCII letters NFC written right
        // after one are ordinary characters of the same literal and need no separator.
        if (english.equals("Cards and NFC")) return "\u0627\u0644\u0628\u0637\u0627\u0642\u0627\u062a \u0648NFC";
        if (english.equals("Advanced and diagnostics")) return "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0645\u062a\u0642\u062f\u0645\u0629 \u0648\u0627\u0644\u062a\u0634\u062e\u064a\u0635";
        if (english.equals("My links")) return "\u0631\u0648\u0627\u0628\u0637\u064a";
        if (english.equals("My cards")) return "\u0628\u0637\u0627\u0642\u0627\u062a\u064a";
        // Product names such as Evsalio Home and Evsalio Private stay in Latin script inside the
        // Arabic text, as do NFC, QR, Android and NTAG213 in other entries. Renaming a product in
        // an English key means editing the matching Latin text in its translation by hand.
        if (english.equals("My Evsalio Home")) return "Evsalio Home \u0627\u0644\u062e\u0627\u0635 \u0628\u064a";
        if (english.equals("My Evsalio Private")) return "Evsalio Private \u0627\u0644\u062e\u0627\u0635 \u0628\u064a";
        // Unlike a switch, this chain still compiles if a key is tested twice. The later test
        // would never return, since the earlier one always wins, so adding a key means checking
        // the whole chain for an existing test of the same text.
        if (english.equals("All")) return "\u0627\u0644\u0643\u0644";
        if (english.equals("Details")) return "\u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644";
        if (english.equals("Open")) return "\u0641\u062a\u062d";
        if (english.equals("Close")) return "\u0625\u063a\u0644\u0627\u0642";
        if (english.equals("Cancel")) return "\u0625\u0644\u063a\u0627\u0621";
        if (english.equals("Continue")) return "\u0645\u062a\u0627\u0628\u0639\u0629";
        if (english.equals("Back")) return "\u0631\u062c\u0648\u0639";
        if (english.equals("Save")) return "\u062d\u0641\u0638";
        if (english.equals("Saved")) return "\u062a\u0645 \u0627\u0644\u062d\u0641\u0638";
        if (english.equals("Edit")) return "\u062a\u0639\u062f\u064a\u0644";
        if (english.equals("Delete")) return "\u062d\u0630\u0641";
        if (english.equals("Search")) return "\u0628\u062d\u062b";
        if (english.equals("Search by name")) return "\u0627\u0644\u0628\u062d\u062b \u0628\u0627\u0644\u0627\u0633\u0645";
        if (english.equals("Status")) return "\u0627\u0644\u062d\u0627\u0644\u0629";
        if (english.equals("All contacts")) return "\u0643\u0644 \u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Private contacts")) return "\u062c\u0647\u0627\u062a \u0627\u062a\u0635\u0627\u0644 Private";
        if (english.equals("Contacts")) return "\u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Contact requests")) return "\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0648\u0627\u0635\u0644";
        if (english.equals("New contact requests")) return "\u0637\u0644\u0628\u0627\u062a \u062a\u0648\u0627\u0635\u0644 \u062c\u062f\u064a\u062f\u0629";
        if (english.equals("Accept")) return "\u0642\u0628\u0648\u0644";
        // "Reject" and, below, "Decline" return the identical escaped literal, as do "Answer" and
        // "Reply". Values repeat in this table just as in the others.
        if (english.equals("Reject")) return "\u0631\u0641\u0636";
        if (english.equals("Block")) return "\u062d\u0638\u0631";
        if (english.equals("Unblock")) return "\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u062d\u0638\u0631";
        if (english.equals("Active")) return "\u0646\u0634\u0637";
        if (english.equals("Paused")) return "\u0645\u062a\u0648\u0642\u0641 \u0645\u0624\u0642\u062a\u064b\u0627";
        if (english.equals("Pause")) return "\u0625\u064a\u0642\u0627\u0641 \u0645\u0624\u0642\u062a";
        if (english.equals("Resume")) return "\u0627\u0633\u062a\u0626\u0646\u0627\u0641";
        if (english.equals("Waiting for permission")) return "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0645\u0648\u0627\u0641\u0642\u0629";
        if (english.equals("Expired or ended")) return "\u0645\u0646\u062a\u0647\u064a \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0629 \u0623\u0648 \u0645\u0646\u062a\u0647\u064d";
        if (english.equals("Clear filters")) return "\u0645\u0633\u062d \u0639\u0648\u0627\u0645\u0644 \u0627\u0644\u062a\u0635\u0641\u064a\u0629";
        if (english.equals("No outstanding items in this selection.")) return "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0646\u0627\u0635\u0631 \u0645\u0639\u0644\u0651\u0642\u0629 \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u0627\u062e\u062a\u064a\u0627\u0631.";
        if (english.equals("Incoming call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0648\u0627\u0631\u062f\u0629";
        if (english.equals("Incoming video call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648 \u0648\u0627\u0631\u062f\u0629";
        if (english.equals("Answer")) return "\u0631\u062f";
        if (english.equals("Decline")) return "\u0631\u0641\u0636";
        if (english.equals("Later")) return "\u0644\u0627\u062d\u0642\u064b\u0627";
        if (english.equals("Video")) return "\u0641\u064a\u062f\u064a\u0648";
        if (english.equals("Audio")) return "\u0635\u0648\u062a";
        if (english.equals("Video call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648";
        if (english.equals("Audio call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0635\u0648\u062a\u064a\u0629";
        if (english.equals("Call")) return "\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Calls")) return "\u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0627\u062a";
        if (english.equals("Missed calls")) return "\u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0627\u062a \u0627\u0644\u0641\u0627\u0626\u062a\u0629";
        if (english.equals("Hang up")) return "\u0625\u0646\u0647\u0627\u0621 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629";
        if (english.equals("Connecting")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        // The key has the ellipsis as a literal character, while the value is written in escapes.
        // Both compile to plain characters, so which form the source uses does not affect
        // matching.
        if (english.equals("Connecting…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u0627\u062a\u0635\u0627\u0644\u2026";
        if (english.equals("Connected")) return "\u0645\u062a\u0635\u0644";
        if (english.equals("Open this call")) return "\u0641\u062a\u062d \u0647\u0630\u0647 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629";
        if (english.equals("An incoming call is waiting.")) return "\u0647\u0646\u0627\u0643 \u0645\u0643\u0627\u0644\u0645\u0629 \u0648\u0627\u0631\u062f\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0631\u062f.";
        if (english.equals("An incoming video call is waiting.")) return "\u0647\u0646\u0627\u0643 \u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648 \u0648\u0627\u0631\u062f\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0631\u062f.";
        if (english.equals("Checking incoming call…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0627\u0644\u0648\u0627\u0631\u062f\u0629\u2026";
        if (english.equals("Incoming call. Unlock to answer.")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0648\u0627\u0631\u062f\u0629. \u0627\u0641\u062a\u062d \u0627\u0644\u0642\u0641\u0644 \u0644\u0644\u0631\u062f.";
        if (english.equals("Unlock the phone to answer.")) return "\u0627\u0641\u062a\u062d \u0642\u0641\u0644 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0644\u0631\u062f.";
        if (english.equals("Opening call…")) return "\u062c\u0627\u0631\u064d \u0641\u062a\u062d \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629\u2026";
        if (english.equals("This call has ended or was answered on another device.")) return "\u0627\u0646\u062a\u0647\u062a \u0647\u0630\u0647 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0623\u0648 \u062a\u0645 \u0627\u0644\u0631\u062f \u0639\u0644\u064a\u0647\u0627 \u0639\u0644\u0649 \u062c\u0647\u0627\u0632 \u0622\u062e\u0631.";
        if (english.equals("Turn camera off")) return "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627";
        if (english.equals("Turn camera on")) return "\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627";
        if (english.equals("Mute microphone")) return "\u0643\u062a\u0645 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646";
        if (english.equals("Unmute microphone")) return "\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646";
        if (english.equals("Enable sound")) return "\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0635\u0648\u062a";
        if (english.equals("Answer with video")) return "\u0627\u0644\u0631\u062f \u0628\u0627\u0644\u0641\u064a\u062f\u064a\u0648";
        if (english.equals("Answer with your own video")) return "\u0627\u0644\u0631\u062f \u0645\u0639 \u062a\u0634\u063a\u064a\u0644 \u0643\u0627\u0645\u064a\u0631\u062a\u0643";
        if (english.equals("Send")) return "\u0625\u0631\u0633\u0627\u0644";
        if (english.equals("Reply")) return "\u0631\u062f";
        if (english.equals("Your reply")) return "\u0631\u062f\u0643";
        if (english.equals("Message")) return "\u0631\u0633\u0627\u0644\u0629";
        if (english.equals("Messages")) return "\u0627\u0644\u0631\u0633\u0627\u0626\u0644";
        if (english.equals("Private messages")) return "\u0631\u0633\u0627\u0626\u0644 Private";
        if (english.equals("Chat")) return "\u062f\u0631\u062f\u0634\u0629";
        if (english.equals("Open conversation")) return "\u0641\u062a\u062d \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629";
        if (english.equals("Open conversation in Evsalio")) return "\u0641\u062a\u062d \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0641\u064a Evsalio";
        if (english.equals("A private message is waiting. Open the conversation to transfer it.")) return "\u0647\u0646\u0627\u0643 \u0631\u0633\u0627\u0644\u0629 \u062e\u0627\u0635\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0646\u0642\u0644. \u0627\u0641\u062a\u062d \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0644\u0646\u0642\u0644\u0647\u0627.";
        if (english.equals("There is a new contact request. Open Evsalio to review it.")) return "\u0647\u0646\u0627\u0643 \u0637\u0644\u0628 \u062a\u0648\u0627\u0635\u0644 \u062c\u062f\u064a\u062f. \u0627\u0641\u062a\u062d Evsalio \u0644\u0645\u0631\u0627\u062c\u0639\u062a\u0647.";
        if (english.equals("Someone is at the door")) return "\u0647\u0646\u0627\u0643 \u0634\u062e\u0635 \u0639\u0646\u062f \u0627\u0644\u0628\u0627\u0628";
        if (english.equals("Open Evsalio to answer the visitor.")) return "\u0627\u0641\u062a\u062d Evsalio \u0644\u0644\u0631\u062f \u0639\u0644\u0649 \u0627\u0644\u0632\u0627\u0626\u0631.";
        if (english.equals("Evsalio Home notifications")) return "\u0625\u0634\u0639\u0627\u0631\u0627\u062a Evsalio Home";
        if (english.equals("Notifications while Evsalio is open")) return "\u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0623\u062b\u0646\u0627\u0621 \u0641\u062a\u062d Evsalio";
        if (english.equals("A message or request is waiting. Open Evsalio Home.")) return "\u0647\u0646\u0627\u0643 \u0631\u0633\u0627\u0644\u0629 \u0623\u0648 \u0637\u0644\u0628 \u0628\u0627\u0646\u062a\u0638\u0627\u0631\u0643. \u0627\u0641\u062a\u062d Evsalio Home.";
        if (english.equals("Reconnect")) return "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("No connection. Check your internet connection.")) return "\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644. \u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u062a\u0635\u0627\u0644\u0643 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a.";
        if (english.equals("Evsalio is temporarily unavailable.")) return "Evsalio \u063a\u064a\u0631 \u0645\u062a\u0627\u062d \u0645\u0624\u0642\u062a\u064b\u0627.";
        if (english.equals("The connection was interrupted.")) return "\u0627\u0646\u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644.";
        if (english.equals("Loading is taking too long. Try connecting again.")) return "\u064a\u0633\u062a\u063a\u0631\u0642 \u0627\u0644\u062a\u062d\u0645\u064a\u0644 \u0648\u0642\u062a\u064b\u0627 \u0637\u0648\u064a\u0644\u0627\u064b. \u062d\u0627\u0648\u0644 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u062c\u062f\u062f\u064b\u0627.";
        if (english.equals("This page cannot be opened here.")) return "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0641\u062a\u062d \u0647\u0630\u0647 \u0627\u0644\u0635\u0641\u062d\u0629 \u0647\u0646\u0627.";
        if (english.equals("The secure connection could not be verified.")) return "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0627\u0644\u0622\u0645\u0646.";
        if (english.equals("Camera or microphone access is not allowed. Chat remains available.")) return "\u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0623\u0648 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646 \u063a\u064a\u0631 \u0645\u0633\u0645\u0648\u062d. \u062a\u0638\u0644 \u0627\u0644\u062f\u0631\u062f\u0634\u0629 \u0645\u062a\u0627\u062d\u0629.";
        if (english.equals("Open Evsalio again.")) return "\u0627\u0641\u062a\u062d Evsalio \u0645\u062c\u062f\u062f\u064b\u0627.";
        if (english.equals("Sign in")) return "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644";
        if (english.equals("Sign out")) return "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c";
        if (english.equals("Sign out on this device")) return "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c \u0645\u0646 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632";
        if (english.equals("Username")) return "\u0627\u0633\u0645 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645";
        if (english.equals("Password")) return "\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631";
        if (english.equals("Create account")) return "\u0625\u0646\u0634\u0627\u0621 \u062d\u0633\u0627\u0628";
        if (english.equals("Register me too")) return "\u0633\u062c\u0651\u0644\u0646\u064a \u0623\u064a\u0636\u064b\u0627";
        if (english.equals("Download / Install Evsalio")) return "\u062a\u0646\u0632\u064a\u0644 / \u062a\u062b\u0628\u064a\u062a Evsalio";
        if (english.equals("Download Evsalio")) return "\u062a\u0646\u0632\u064a\u0644 Evsalio";
        if (english.equals("Refresh status")) return "\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629";
        if (english.equals("Refresh data")) return "\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a";
        if (english.equals("Set up receiving")) return "\u0625\u0639\u062f\u0627\u062f \u0627\u0644\u0627\u0633\u062a\u0642\u0628\u0627\u0644";
        if (english.equals("Set up or complete receiving")) return "\u0625\u0639\u062f\u0627\u062f \u0627\u0644\u0627\u0633\u062a\u0642\u0628\u0627\u0644 \u0623\u0648 \u0625\u0643\u0645\u0627\u0644\u0647";
        if (english.equals("Enable Private calls and messages")) return "\u062a\u0641\u0639\u064a\u0644 \u0645\u0643\u0627\u0644\u0645\u0627\u062a \u0648\u0631\u0633\u0627\u0626\u0644 Private";
        if (english.equals("Disable Private calls and messages")) return "\u0625\u064a\u0642\u0627\u0641 \u0645\u0643\u0627\u0644\u0645\u0627\u062a \u0648\u0631\u0633\u0627\u0626\u0644 Private";
        if (english.equals("Link this device for notifications")) return "\u0631\u0628\u0637 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a";
        if (english.equals("Turn off app notifications")) return "\u0625\u064a\u0642\u0627\u0641 \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
        if (english.equals("Checking the device link…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0631\u0628\u0637 \u0627\u0644\u062c\u0647\u0627\u0632\u2026";
        if (english.equals("Linking is unavailable right now. Please try again later.")) return "\u0627\u0644\u0631\u0628\u0637 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d \u0627\u0644\u0622\u0646. \u062d\u0627\u0648\u0644 \u0644\u0627\u062d\u0642\u064b\u0627.";
        if (english.equals("Allow notifications for Evsalio in Android settings.")) return "\u0627\u0633\u0645\u062d \u0628\u0625\u0634\u0639\u0627\u0631\u0627\u062a Evsalio \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a Android.";
        if (english.equals("Open Android notification settings")) return "\u0641\u062a\u062d \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0625\u0634\u0639\u0627\u0631\u0627\u062a Android";
        if (english.equals("Send a test notification")) return "\u0625\u0631\u0633\u0627\u0644 \u0625\u0634\u0639\u0627\u0631 \u062a\u062c\u0631\u064a\u0628\u064a";
        if (english.equals("Doorbell · five rings")) return "\u062c\u0631\u0633 \u0627\u0644\u0628\u0627\u0628 \u00b7 \u062e\u0645\u0633 \u0631\u0646\u0627\u062a";
        // The key is written with literal characters, including the middle dot and "×", and it
        // must match the caller's text character for character. The digit 5 appears as plain ASCII
        // in the value.
        if (english.equals("Test doorbell · 5 × 2 seconds")) return "\u0627\u062e\u062a\u0628\u0627\u0631 \u0627\u0644\u062c\u0631\u0633 \u00b7 5 \u00d7 \u062b\u0627\u0646\u064a\u062a\u064a\u0646";
        if (english.equals("Stop ringtone")) return "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u0631\u0646\u064a\u0646";
        if (english.equals("Ring volume and sound settings")) return "\u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0631\u0646\u064a\u0646 \u0648\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0635\u0648\u062a";
        if (english.equals("Doorbell notification settings")) return "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u062c\u0631\u0633 \u0627\u0644\u0628\u0627\u0628";
        if (english.equals("Lock-screen call settings")) return "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0627\u062a \u0639\u0644\u0649 \u0634\u0627\u0634\u0629 \u0627\u0644\u0642\u0641\u0644";
        // %1$s appears as plain ASCII among the escapes. The escapes never touch it, so Formatter
        // still finds the specifier in the returned pattern.
        if (english.equals("Link valid until %1$s.")) return "\u0627\u0644\u0631\u0628\u0637 \u0635\u0627\u0644\u062d \u062d\u062a\u0649 %1$s.";
        if (english.equals("Your app notifications will stop immediately. You can sign in again afterwards.")) return "\u0633\u062a\u062a\u0648\u0642\u0641 \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0641\u0648\u0631\u064b\u0627. \u064a\u0645\u0643\u0646\u0643 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627 \u0644\u0627\u062d\u0642\u064b\u0627.";
        if (english.equals("Copy link")) return "\u0646\u0633\u062e \u0627\u0644\u0631\u0627\u0628\u0637";
        if (english.equals("Link copied.")) return "\u062a\u0645 \u0646\u0633\u062e \u0627\u0644\u0631\u0627\u0628\u0637.";
        if (english.equals("Show QR code")) return "\u0639\u0631\u0636 \u0631\u0645\u0632 QR";
        if (english.equals("Hide QR code")) return "\u0625\u062e\u0641\u0627\u0621 \u0631\u0645\u0632 QR";
        if (english.equals("Write NFC")) return "\u0643\u062a\u0627\u0628\u0629 NFC";
        if (english.equals("Write NFC sticker")) return "\u0643\u062a\u0627\u0628\u0629 \u0645\u0644\u0635\u0642 NFC";
        if (english.equals("Write sticker")) return "\u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0645\u0644\u0635\u0642";
        if (english.equals("NFC unavailable")) return "NFC \u063a\u064a\u0631 \u0645\u062a\u0627\u062d";
        if (english.equals("This device does not support NFC.")) return "\u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0627 \u064a\u062f\u0639\u0645 NFC.";
        if (english.equals("Enable NFC in Android settings, then choose Write NFC again.")) return "\u0641\u0639\u0651\u0644 NFC \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a Android\u060c \u062b\u0645 \u0627\u062e\u062a\u0631 \u0643\u062a\u0627\u0628\u0629 NFC \u0645\u062c\u062f\u062f\u064b\u0627.";
        // The key holds the curly apostrophe as a literal character. Comparing with equals, a
        // straight apostrophe fails and the English sentence is returned.
        if (english.equals("Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes.")) return "\u0636\u0639 \u0627\u0644\u0645\u0644\u0635\u0642 \u0639\u0646\u062f \u0647\u0648\u0627\u0626\u064a NFC \u0641\u064a \u0627\u0644\u062c\u0647\u0627\u0632. \u062b\u0628\u0651\u062a\u0647 \u062d\u062a\u0649 \u064a\u0646\u062a\u0647\u064a \u0627\u0644\u062a\u062d\u0642\u0642.";
        if (english.equals("The link was written and read back from the sticker. The content matches.")) return "\u062a\u0645\u062a \u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0631\u0627\u0628\u0637 \u0648\u0642\u0631\u0627\u0621\u062a\u0647 \u0645\u0646 \u0627\u0644\u0645\u0644\u0635\u0642. \u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0645\u062a\u0637\u0627\u0628\u0642.";
        if (english.equals("Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.")) return "\u0627\u0633\u062a\u062e\u062f\u0645 \u0645\u0644\u0635\u0642 Type 2 \u0639\u0627\u062f\u064a\u064b\u0627 \u0645\u0647\u064a\u0651\u0623\u064b \u0644\u0640NDEF\u060c \u0645\u062b\u0644 NTAG213.";
        if (english.equals("Writing was cancelled.")) return "\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0643\u062a\u0627\u0628\u0629.";
        if (english.equals("This sticker is read-only. Use a writable sticker.")) return "\u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0635\u0642 \u0644\u0644\u0642\u0631\u0627\u0621\u0629 \u0641\u0642\u0637. \u0627\u0633\u062a\u062e\u062f\u0645 \u0645\u0644\u0635\u0642\u064b\u0627 \u0642\u0627\u0628\u0644\u0627\u064b \u0644\u0644\u0643\u062a\u0627\u0628\u0629.";
        if (english.equals("The complete link does not fit in this sticker’s available space.")) return "\u0627\u0644\u0631\u0627\u0628\u0637 \u0627\u0644\u0643\u0627\u0645\u0644 \u0644\u0627 \u064a\u062a\u0633\u0639 \u0641\u064a \u0627\u0644\u0645\u0633\u0627\u062d\u0629 \u0627\u0644\u0645\u062a\u0627\u062d\u0629 \u0639\u0644\u0649 \u0627\u0644\u0645\u0644\u0635\u0642.";
        if (english.equals("Visitor page")) return "\u0635\u0641\u062d\u0629 \u0627\u0644\u0632\u0627\u0626\u0631";
        if (english.equals("My Home")) return "Home \u0627\u0644\u062e\u0627\u0635 \u0628\u064a";
        if (english.equals("Open Home")) return "\u0641\u062a\u062d Home";
        if (english.equals("Conversations and doors")) return "\u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a \u0648\u0627\u0644\u0623\u0628\u0648\u0627\u0628";
        if (english.equals("Visitor")) return "\u0632\u0627\u0626\u0631";
        if (english.equals("Visit")) return "\u0632\u064a\u0627\u0631\u0629";
        if (english.equals("Deliver a parcel")) return "\u062a\u0633\u0644\u064a\u0645 \u0637\u0631\u062f";
        if (english.equals("Chat with the resident")) return "\u0627\u0644\u062f\u0631\u062f\u0634\u0629 \u0645\u0639 \u0627\u0644\u0633\u0627\u0643\u0646";
        if (english.equals("Ring the doorbell")) return "\u0642\u0631\u0639 \u0627\u0644\u062c\u0631\u0633";
        if (english.equals("Waiting for the resident")) return "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0633\u0627\u0643\u0646";
        if (english.equals("Not available")) return "\u063a\u064a\u0631 \u0645\u062a\u0627\u062d";
        if (english.equals("Try again")) return "\u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627";
        if (english.equals("Household")) return "\u0627\u0644\u0645\u0646\u0632\u0644";
        if (english.equals("Only interface text changes. Messages and names stay unchanged.")) return "\u064a\u062a\u063a\u064a\u0631 \u0646\u0635 \u0627\u0644\u0648\u0627\u062c\u0647\u0629 \u0641\u0642\u0637. \u062a\u0628\u0642\u0649 \u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u0648\u0627\u0644\u0623\u0633\u0645\u0627\u0621 \u0643\u0645\u0627 \u0647\u064a.";
        if (english.equals("Some advanced screens are still in English.")) return "\u0628\u0639\u0636 \u0627\u0644\u0634\u0627\u0634\u0627\u062a \u0627\u0644\u0645\u062a\u0642\u062f\u0645\u0629 \u0644\u0627 \u062a\u0632\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a\u0629.";
        if (english.equals("NFC sticker in three steps")) return "\u0645\u0644\u0635\u0642 NFC \u0641\u064a \u062b\u0644\u0627\u062b \u062e\u0637\u0648\u0627\u062a";
        if (english.equals("Choose Home for your door, or Private for your contact link.")) return "\u0627\u062e\u062a\u0631 Home \u0644\u0628\u0627\u0628\u0643\u060c \u0623\u0648 Private \u0644\u0631\u0627\u0628\u0637 \u0627\u0644\u062a\u0648\u0627\u0635\u0644 \u0627\u0644\u062e\u0627\u0635 \u0628\u0643.";
        if (english.equals("Tap Write NFC next to the chosen link.")) return "\u0627\u0636\u063a\u0637 \u0643\u062a\u0627\u0628\u0629 NFC \u0628\u062c\u0648\u0627\u0631 \u0627\u0644\u0631\u0627\u0628\u0637 \u0627\u0644\u0645\u062e\u062a\u0627\u0631.";
        if (english.equals("Hold the sticker still until Evsalio confirms the read-back check.")) return "\u062b\u0628\u0651\u062a \u0627\u0644\u0645\u0644\u0635\u0642 \u062d\u062a\u0649 \u064a\u0624\u0643\u062f Evsalio \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629.";
        if (english.equals("Use the Android app to write a sticker. In a browser, use the QR code or copy the link.")) return "\u0627\u0633\u062a\u062e\u062f\u0645 \u062a\u0637\u0628\u064a\u0642 Android \u0644\u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0645\u0644\u0635\u0642. \u0641\u064a \u0627\u0644\u0645\u062a\u0635\u0641\u062d\u060c \u0627\u0633\u062a\u062e\u062f\u0645 \u0631\u0645\u0632 QR \u0623\u0648 \u0627\u0646\u0633\u062e \u0627\u0644\u0631\u0627\u0628\u0637.";
        if (english.equals("The same link is kept. Nothing is locked and existing content is not overwritten without confirmation.")) return "\u064a\u0628\u0642\u0649 \u0627\u0644\u0631\u0627\u0628\u0637 \u0646\u0641\u0633\u0647. \u0644\u0627 \u064a\u062a\u0645 \u0642\u0641\u0644 \u0634\u064a\u0621 \u0648\u0644\u0627 \u064a\u064f\u0633\u062a\u0628\u062f\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0627\u0644\u0645\u0648\u062c\u0648\u062f \u062f\u0648\u0646 \u062a\u0623\u0643\u064a\u062f.";
        if (english.equals("Interface language")) return "\u0644\u063a\u0629 \u0627\u0644\u0648\u0627\u062c\u0647\u0629";
        if (english.equals("Check NFC again")) return "\u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 NFC \u0645\u062c\u062f\u062f\u064b\u0627";
        if (english.equals("Checking NFC…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 NFC\u2026";
        if (english.equals("NFC is ready. Choose Write NFC next to your link.")) return "NFC \u062c\u0627\u0647\u0632. \u0627\u062e\u062a\u0631 \u0643\u062a\u0627\u0628\u0629 NFC \u0628\u062c\u0648\u0627\u0631 \u0631\u0627\u0628\u0637\u0643.";
        if (english.equals("Turn on NFC in Android settings, then check again.")) return "\u0641\u0639\u0651\u0644 NFC \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a Android\u060c \u062b\u0645 \u062a\u062d\u0642\u0642 \u0645\u062c\u062f\u062f\u064b\u0627.";
        if (english.equals("NFC status is unknown. Check again; nothing has been written.")) return "\u062d\u0627\u0644\u0629 NFC \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629. \u062a\u062d\u0642\u0642 \u0645\u062c\u062f\u062f\u064b\u0627\u061b \u0644\u0645 \u062a\u062a\u0645 \u0643\u062a\u0627\u0628\u0629 \u0634\u064a\u0621.";
        if (english.equals("Enable NFC on this device.")) return "\u0641\u0639\u0651\u0644 NFC \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632.";
        if (english.equals("Confirm writing in the app.")) return "\u0623\u0643\u0651\u062f \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0641\u064a \u0627\u0644\u062a\u0637\u0628\u064a\u0642.";
        if (english.equals("Hold the NFC tag near this device.")) return "\u0642\u0631\u0651\u0628 \u0639\u0644\u0627\u0645\u0629 NFC \u0645\u0646 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632.";
        if (english.equals("Checking NFC tag…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0639\u0644\u0627\u0645\u0629 NFC\u2026";
        if (english.equals("Writing NFC link…")) return "\u062c\u0627\u0631\u064d \u0643\u062a\u0627\u0628\u0629 \u0631\u0627\u0628\u0637 NFC\u2026";
        if (english.equals("NFC link written and read back.")) return "\u062a\u0645\u062a \u0643\u062a\u0627\u0628\u0629 \u0631\u0627\u0628\u0637 NFC \u0648\u0642\u0631\u0627\u0621\u062a\u0647 \u0644\u0644\u062a\u062d\u0642\u0642.";
        if (english.equals("NFC writing cancelled.")) return "\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0643\u062a\u0627\u0628\u0629 NFC.";
        if (english.equals("NFC writing is not complete.")) return "\u0644\u0645 \u062a\u0643\u062a\u0645\u0644 \u0643\u062a\u0627\u0628\u0629 NFC.";
        if (english.equals("Writing is not confirmed. Check the tag before writing again.")) return "\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u063a\u064a\u0631 \u0645\u0624\u0643\u062f\u0629. \u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0639\u0644\u0627\u0645\u0629 \u0642\u0628\u0644 \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0645\u062c\u062f\u062f\u064b\u0627.";
        if (english.equals("Save contact")) return "\u062d\u0641\u0638 \u062c\u0647\u0629 \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Contact saved")) return "\u062a\u0645 \u062d\u0641\u0638 \u062c\u0647\u0629 \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Resident")) return "\u0627\u0644\u0633\u0627\u0643\u0646";
        if (english.equals("Available")) return "\u0645\u062a\u0627\u062d";
        if (english.equals("Voice only")) return "\u0635\u0648\u062a \u0641\u0642\u0637";
        if (english.equals("Leave a message")) return "\u062a\u0631\u0643 \u0631\u0633\u0627\u0644\u0629";
        if (english.equals("Message to the resident")) return "\u0631\u0633\u0627\u0644\u0629 \u0625\u0644\u0649 \u0627\u0644\u0633\u0627\u0643\u0646";
        if (english.equals("Type your message…")) return "\u0627\u0643\u062a\u0628 \u0631\u0633\u0627\u0644\u062a\u0643\u2026";
        if (english.equals("Type your reply…")) return "\u0627\u0643\u062a\u0628 \u0631\u062f\u0643\u2026";
        if (english.equals("Your name or nickname (optional)")) return "\u0627\u0633\u0645\u0643 \u0623\u0648 \u0644\u0642\u0628\u0643 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)";
        if (english.equals("A visitor is waiting for a reply")) return "\u0632\u0627\u0626\u0631 \u064a\u0646\u062a\u0638\u0631 \u0627\u0644\u0631\u062f";
        if (english.equals("Whom would you like to contact?")) return "\u0628\u0645\u0646 \u062a\u0631\u064a\u062f \u0627\u0644\u062a\u0648\u0627\u0635\u0644\u061f";
        if (english.equals("Call ended.")) return "\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629.";
        if (english.equals("Call declined.")) return "\u062a\u0645 \u0631\u0641\u0636 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629.";
        if (english.equals("End the current call first.")) return "\u0623\u0646\u0647\u0650 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 \u0623\u0648\u0644\u0627\u064b.";
        if (english.equals("Call sent. Waiting for the resident…")) return "\u062a\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629. \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0633\u0627\u0643\u0646\u2026";
        if (english.equals("Connection error.")) return "\u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u0627\u062a\u0635\u0627\u0644.";
        if (english.equals("Connection closed.")) return "\u062a\u0645 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0627\u062a\u0635\u0627\u0644.";
        if (english.equals("Back to conversation")) return "\u0627\u0644\u0639\u0648\u062f\u0629 \u0625\u0644\u0649 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629";
        if (english.equals("Back to call")) return "\u0627\u0644\u0639\u0648\u062f\u0629 \u0625\u0644\u0649 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629";
        // The braces and name of {seconds} are ASCII and appear unescaped in the value. A
        // replacement searching for the exact token still finds it inside the escaped text.
        if (english.equals("Call limit reached. Try again in {seconds} seconds.")) return "\u062a\u0645 \u0628\u0644\u0648\u063a \u062d\u062f \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0627\u062a. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627 \u0628\u0639\u062f {seconds} \u062b\u0627\u0646\u064a\u0629.";
        if (english.equals("Attention: {count}")) return "\u064a\u062d\u062a\u0627\u062c \u0627\u0647\u062a\u0645\u0627\u0645\u064b\u0627: {count}";
        // In this value and the next three, the Latin prefix before the colon is copied from the
        // key. The literal mixes those ASCII letters with escaped characters.
        if (english.equals("Home: this device has a local household link.")) return "Home: \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0631\u062a\u0628\u0637 \u0645\u062d\u0644\u064a\u064b\u0627 \u0628\u0645\u0646\u0632\u0644.";
        if (english.equals("Home: no current household link on this device yet.")) return "Home: \u0644\u0627 \u064a\u0648\u062c\u062f \u0631\u0628\u0637 \u062d\u0627\u0644\u064a \u0628\u0645\u0646\u0632\u0644 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0628\u0639\u062f.";
        if (english.equals("Private: this device has a local account link.")) return "Private: \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0631\u062a\u0628\u0637 \u0645\u062d\u0644\u064a\u064b\u0627 \u0628\u062d\u0633\u0627\u0628.";
        if (english.equals("Private: no current account link on this device yet.")) return "Private: \u0644\u0627 \u064a\u0648\u062c\u062f \u0631\u0628\u0637 \u062d\u0627\u0644\u064a \u0628\u062d\u0633\u0627\u0628 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0628\u0639\u062f.";
        if (english.equals("The call cannot be checked yet. Retrying.")) return "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0628\u0639\u062f. \u062c\u0627\u0631\u064d \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.";
        if (english.equals("The call could not be answered. Try again while it is still active.")) return "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0631\u062f \u0639\u0644\u0649 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627 \u0645\u0627 \u062f\u0627\u0645\u062a \u0646\u0634\u0637\u0629.";
        if (english.equals("Needs attention")) return "\u064a\u062d\u062a\u0627\u062c \u0627\u0647\u062a\u0645\u0627\u0645\u064b\u0627";
        if (english.equals("Unread messages")) return "\u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u063a\u064a\u0631 \u0627\u0644\u0645\u0642\u0631\u0648\u0621\u0629";
        if (english.equals("Seen")) return "\u062a\u0645\u062a \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629";
        if (english.equals("Missed Home call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 Home \u0641\u0627\u0626\u062a\u0629";
        if (english.equals("Missed video call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648 \u0641\u0627\u0626\u062a\u0629";
        if (english.equals("Missed audio call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0635\u0648\u062a\u064a\u0629 \u0641\u0627\u0626\u062a\u0629";
        if (english.equals("Incoming audio call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0635\u0648\u062a\u064a\u0629 \u0648\u0627\u0631\u062f\u0629";
        if (english.equals("Introductions")) return "\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0639\u0627\u0631\u0641";
        if (english.equals("Messages waiting to transfer")) return "\u0631\u0633\u0627\u0626\u0644 \u062a\u0646\u062a\u0638\u0631 \u0627\u0644\u0646\u0642\u0644";
        if (english.equals("Unread on this device")) return "\u063a\u064a\u0631 \u0645\u0642\u0631\u0648\u0621\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632";
        // The value starts with {count}, which a replacement on that exact token fills. The
        // escaped words after it do not depend on the number.
        if (english.equals("{count} unread Home messages")) return "{count} \u0645\u0646 \u0631\u0633\u0627\u0626\u0644 Home \u063a\u064a\u0631 \u0627\u0644\u0645\u0642\u0631\u0648\u0621\u0629";
        if (english.equals("Call at your door")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0639\u0646\u062f \u0628\u0627\u0628\u0643";
        if (english.equals("Use Evsalio yourself")) return "\u0627\u0633\u062a\u062e\u062f\u0645 Evsalio \u0623\u064a\u0636\u064b\u0627";
        // This is the final test; when it fails, control reaches the return below.
        if (english.equals("NFC status is unknown. Check again.")) return "\u062d\u0627\u0644\u0629 NFC \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629. \u062a\u062d\u0642\u0642 \u0645\u062c\u062f\u062f\u064b\u0627.";
        // Reached after every test above has failed, and returns the English input as it is. An
        // unknown key costs one equals call per listed key, though each call stops at the first
        // differing character.
        return english;
    }

    /*
     * Maps an English interface label to its Ukrainian text and returns the English label
     * unchanged when no translation is listed.
     */
    private static String uk(String english) {
        // Arrow switch expression in the same form as "de" and "pl": uk("Inbox") yields "Вхідні",
        // and a key that is not listed reaches the default arm.
        return switch (english) {
            case "Inbox" -> "Вхідні";
            case "Chats" -> "Чати";
            case "My door" -> "Мої двері";
            case "Settings" -> "Налаштування";
            case "App settings" -> "Налаштування застосунку";
            case "Language" -> "Мова";
            case "Automatic" -> "Автоматично";
            case "Account and my links" -> "Обліковий запис і мої посилання";
            case "Cards and NFC" -> "Картки та NFC";
            case "Advanced and diagnostics" -> "Додаткові налаштування та діагностика";
            case "My links" -> "Мої посилання";
            case "My cards" -> "Мої картки";
            case "My Evsalio Home" -> "Мій Evsalio Home";
            case "My Evsalio Private" -> "Мій Evsalio Private";
            case "All" -> "Усі";
            case "Details" -> "Подробиці";
            case "Open" -> "Відкрити";
            case "Close" -> "Закрити";
            case "Cancel" -> "Скасувати";
            case "Continue" -> "Продовжити";
            case "Back" -> "Назад";
            case "Save" -> "Зберегти";
            case "Saved" -> "Збережено";
            case "Edit" -> "Редагувати";
            case "Delete" -> "Видалити";
            case "Search" -> "Пошук";
            case "Search by name" -> "Пошук за іменем";
            // "Status" is translated here as "Стан", whereas the "de", "pl" and "fy" tables return
            // it unchanged. Which keys change therefore varies by language, and a caller cannot
            // count on any key staying English.
            case "Status" -> "Стан";
            case "All contacts" -> "Усі контакти";
            // The names Private, Home and Evsalio stay in Latin letters inside the translations, as
            // in "Контакти Private", so they read the same in both languages.
            case "Private contacts" -> "Контакти Private";
            case "Contacts" -> "Контакти";
            case "Contact requests" -> "Запити на контакт";
            case "New contact requests" -> "Нові запити на контакт";
            case "Accept" -> "Прийняти";
            case "Reject" -> "Відхилити";
            case "Block" -> "Заблокувати";
            case "Unblock" -> "Розблокувати";
            case "Active" -> "Активний";
            case "Paused" -> "Призупинено";
            case "Pause" -> "Призупинити";
            case "Resume" -> "Відновити";
            case "Waiting for permission" -> "Очікування дозволу";
            case "Expired or ended" -> "Термін минув або завершено";
            case "Clear filters" -> "Очистити фільтри";
            case "No outstanding items in this selection." -> "У цьому списку немає невиконаних дій.";
            case "Incoming call" -> "Вхідний виклик";
            case "Incoming video call" -> "Вхідний відеовиклик";
            // "Answer" and "Reply" both yield "Відповісти", and "Reject" and "Decline" both yield
            // "Відхилити".
            case "Answer" -> "Відповісти";
            case "Decline" -> "Відхилити";
            case "Later" -> "Пізніше";
            case "Video" -> "Відео";
            case "Audio" -> "Аудіо";
            case "Video call" -> "Відеовиклик";
            case "Audio call" -> "Аудіовиклик";
            case "Call" -> "Зателефонувати";
            case "Calls" -> "Виклики";
            case "Missed calls" -> "Пропущені виклики";
            case "Hang up" -> "Завершити виклик";
            // The straight apostrophe inside "З'єднання" and later values needs no escape in a
            // double-quoted literal. Matching uses only the key, so apostrophes in values never
            // affect lookup.
            case "Connecting" -> "З'єднання";
            case "Connecting…" -> "З'єднання…";
            case "Connected" -> "З'єднано";
            case "Open this call" -> "Відкрити цей виклик";
            case "An incoming call is waiting." -> "Очікує вхідний виклик.";
            case "An incoming video call is waiting." -> "Очікує вхідний відеовиклик.";
            case "Checking incoming call…" -> "Перевірка вхідного виклику…";
            case "Incoming call. Unlock to answer." -> "Вхідний виклик. Розблокуйте, щоб відповісти.";
            case "Unlock the phone to answer." -> "Розблокуйте телефон, щоб відповісти.";
            case "Opening call…" -> "Відкриття виклику…";
            case "This call has ended or was answered on another device." -> "Цей виклик завершено або прийнято на іншому пристрої.";
            case "Turn camera off" -> "Вимкнути камеру";
            case "Turn camera on" -> "Увімкнути камеру";
            case "Mute microphone" -> "Вимкнути мікрофон";
            case "Unmute microphone" -> "Увімкнути мікрофон";
            case "Enable sound" -> "Увімкнути звук";
            case "Answer with video" -> "Відповісти з відео";
            case "Answer with your own video" -> "Відповісти зі своєю камерою";
            case "Send" -> "Надіслати";
            case "Reply" -> "Відповісти";
            case "Your reply" -> "Ваша відповідь";
            case "Message" -> "Повідомлення";
            // "Message" and "Messages" yield the same text. The singular and plural keys are
            // distinct, but their values are not.
            case "Messages" -> "Повідомлення";
            case "Private messages" -> "Повідомлення Private";
            case "Chat" -> "Чат";
            case "Open conversation" -> "Відкрити розмову";
            case "Open conversation in Evsalio" -> "Відкрити розмову у Evsalio";
            case "A private message is waiting. Open the conversation to transfer it." -> "Очікує приватне повідомлення. Відкрийте розмову, щоб передати його.";
            case "There is a new contact request. Open Evsalio to review it." -> "Є новий запит на контакт. Відкрийте Evsalio, щоб переглянути його.";
            case "Someone is at the door" -> "Хтось біля дверей";
            case "Open Evsalio to answer the visitor." -> "Відкрийте Evsalio, щоб відповісти відвідувачу.";
            case "Evsalio Home notifications" -> "Сповіщення Evsalio Home";
            case "Notifications while Evsalio is open" -> "Сповіщення, коли Evsalio відкрито";
            case "A message or request is waiting. Open Evsalio Home." -> "Очікує повідомлення або запит. Відкрийте Evsalio Home.";
            case "Reconnect" -> "Підключитися знову";
            case "No connection. Check your internet connection." -> "Немає з'єднання. Перевірте інтернет.";
            case "Evsalio is temporarily unavailable." -> "Evsalio тимчасово недоступний.";
            case "The connection was interrupted." -> "З'єднання перервано.";
            case "Loading is taking too long. Try connecting again." -> "Завантаження триває надто довго. Спробуйте підключитися знову.";
            case "This page cannot be opened here." -> "Цю сторінку тут неможливо відкрити.";
            case "The secure connection could not be verified." -> "Не вдалося перевірити захищене з'єднання.";
            case "Camera or microphone access is not allowed. Chat remains available." -> "Доступ до камери або мікрофона не дозволено. Чат залишається доступним.";
            case "Open Evsalio again." -> "Відкрийте Evsalio знову.";
            case "Sign in" -> "Увійти";
            case "Sign out" -> "Вийти";
            case "Sign out on this device" -> "Вийти на цьому пристрої";
            case "Username" -> "Ім'я користувача";
            case "Password" -> "Пароль";
            case "Create account" -> "Створити обліковий запис";
            case "Register me too" -> "Зареєструватися також";
            case "Download / Install Evsalio" -> "Завантажити / встановити Evsalio";
            case "Download Evsalio" -> "Завантажити Evsalio";
            case "Refresh status" -> "Оновити стан";
            case "Refresh data" -> "Оновити дані";
            case "Set up receiving" -> "Налаштувати отримання";
            case "Set up or complete receiving" -> "Налаштувати або завершити отримання";
            case "Enable Private calls and messages" -> "Увімкнути виклики та повідомлення Private";
            case "Disable Private calls and messages" -> "Вимкнути виклики та повідомлення Private";
            case "Link this device for notifications" -> "Підключити цей пристрій для сповіщень";
            case "Turn off app notifications" -> "Вимкнути сповіщення застосунку";
            case "Checking the device link…" -> "Перевірка прив'язки пристрою…";
            case "Linking is unavailable right now. Please try again later." -> "Прив'язка зараз недоступна. Спробуйте пізніше.";
            case "Allow notifications for Evsalio in Android settings." -> "Дозвольте сповіщення Evsalio в налаштуваннях Android.";
            case "Open Android notification settings" -> "Відкрити налаштування сповіщень Android";
            case "Send a test notification" -> "Надіслати тестове сповіщення";
            case "Doorbell · five rings" -> "Дверний дзвінок · п'ять сигналів";
            // "5 × 2 секунди" keeps the key's figures as fixed text.
            case "Test doorbell · 5 × 2 seconds" -> "Тест дзвінка · 5 × 2 секунди";
            case "Stop ringtone" -> "Зупинити дзвінок";
            case "Ring volume and sound settings" -> "Гучність дзвінка та звук";
            case "Doorbell notification settings" -> "Налаштування сповіщень дверного дзвінка";
            case "Lock-screen call settings" -> "Виклики на заблокованому екрані";
            // The token %1$s is kept after "до". Formatting the returned pattern with one argument
            // puts that argument at the end of the sentence, as in the English.
            case "Link valid until %1$s." -> "Прив'язка чинна до %1$s.";
            case "Your app notifications will stop immediately. You can sign in again afterwards." -> "Сповіщення застосунку негайно припиняться. Ви зможете увійти знову.";
            case "Copy link" -> "Копіювати посилання";
            case "Link copied." -> "Посилання скопійовано.";
            case "Show QR code" -> "Показати QR-код";
            case "Hide QR code" -> "Приховати QR-код";
            case "Write NFC" -> "Записати NFC";
            case "Write NFC sticker" -> "Записати NFC-наліпку";
            case "Write sticker" -> "Записати наліпку";
            case "NFC unavailable" -> "NFC недоступний";
            case "This device does not support NFC." -> "Цей пристрій не підтримує NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again." -> "Увімкніть NFC у налаштуваннях Android, потім знову виберіть Записати NFC.";
            // The key carries the curly apostrophe, so only text with that exact character
            // matches. The value contains no apostrophe at all.
            case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes." -> "Прикладіть наліпку до NFC-антени пристрою. Тримайте нерухомо до завершення перевірки.";
            case "The link was written and read back from the sticker. The content matches." -> "Посилання записано та зчитано з наліпки. Вміст збігається.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213." -> "Використовуйте звичайну наліпку Type 2, уже відформатовану для NDEF, наприклад NTAG213.";
            case "Writing was cancelled." -> "Запис скасовано.";
            case "This sticker is read-only. Use a writable sticker." -> "Ця наліпка лише для читання. Використайте наліпку з можливістю запису.";
            // Matching uses the key's curly apostrophe in "sticker’s". The straight apostrophe in
            // the value's "пам'ять" has no bearing on lookup.
            case "The complete link does not fit in this sticker’s available space." -> "Повне посилання не вміщується у вільну пам'ять наліпки.";
            case "Visitor page" -> "Сторінка відвідувача";
            case "My Home" -> "Мій Home";
            case "Open Home" -> "Відкрити Home";
            case "Conversations and doors" -> "Розмови та двері";
            case "Visitor" -> "Відвідувач";
            case "Visit" -> "Візит";
            case "Deliver a parcel" -> "Доставити посилку";
            case "Chat with the resident" -> "Чат із мешканцем";
            case "Ring the doorbell" -> "Подзвонити у двері";
            case "Waiting for the resident" -> "Очікування мешканця";
            case "Not available" -> "Недоступно";
            case "Try again" -> "Спробувати ще раз";
            case "Household" -> "Домогосподарство";
            case "Only interface text changes. Messages and names stay unchanged." -> "Змінюється лише текст інтерфейсу. Повідомлення та імена залишаються без змін.";
            case "Some advanced screens are still in English." -> "Деякі додаткові екрани поки що англійською.";
            case "NFC sticker in three steps" -> "NFC-наліпка за три кроки";
            case "Choose Home for your door, or Private for your contact link." -> "Виберіть Home для дверей або Private для свого контактного посилання.";
            case "Tap Write NFC next to the chosen link." -> "Натисніть Записати NFC біля вибраного посилання.";
            case "Hold the sticker still until Evsalio confirms the read-back check." -> "Тримайте наліпку нерухомо, доки Evsalio не підтвердить повторне зчитування.";
            case "Use the Android app to write a sticker. In a browser, use the QR code or copy the link." -> "Для запису наліпки використовуйте застосунок Android. У браузері скористайтеся QR-кодом або скопіюйте посилання.";
            case "The same link is kept. Nothing is locked and existing content is not overwritten without confirmation." -> "Посилання зберігається. Нічого не блокується, а наявний вміст не перезаписується без підтвердження.";
            case "Interface language" -> "Мова інтерфейсу";
            case "Check NFC again" -> "Перевірити NFC знову";
            case "Checking NFC…" -> "Перевірка NFC…";
            case "NFC is ready. Choose Write NFC next to your link." -> "NFC готовий. Виберіть Записати NFC біля свого посилання.";
            case "Turn on NFC in Android settings, then check again." -> "Увімкніть NFC в налаштуваннях Android і перевірте знову.";
            case "NFC status is unknown. Check again; nothing has been written." -> "Стан NFC невідомий. Перевірте знову; нічого не записано.";
            case "Enable NFC on this device." -> "Увімкніть NFC на цьому пристрої.";
            case "Confirm writing in the app." -> "Підтвердьте запис у застосунку.";
            case "Hold the NFC tag near this device." -> "Прикладіть NFC-мітку до цього пристрою.";
            case "Checking NFC tag…" -> "Перевірка NFC-мітки…";
            case "Writing NFC link…" -> "Запис NFC-посилання…";
            case "NFC link written and read back." -> "NFC-посилання записано й повторно зчитано.";
            case "NFC writing cancelled." -> "Запис NFC скасовано.";
            case "NFC writing is not complete." -> "Запис NFC не завершено.";
            case "Writing is not confirmed. Check the tag before writing again." -> "Запис не підтверджено. Перевірте мітку перед повторним записом.";
            case "Save contact" -> "Зберегти контакт";
            case "Contact saved" -> "Контакт збережено";
            case "Resident" -> "Мешканець";
            case "Available" -> "Доступно";
            case "Voice only" -> "Лише голос";
            case "Leave a message" -> "Залишити повідомлення";
            case "Message to the resident" -> "Повідомлення мешканцю";
            case "Type your message…" -> "Напишіть повідомлення…";
            case "Type your reply…" -> "Напишіть відповідь…";
            case "Your name or nickname (optional)" -> "Ваше ім'я або псевдонім (необов'язково)";
            case "A visitor is waiting for a reply" -> "Відвідувач очікує відповіді";
            case "Whom would you like to contact?" -> "З ким ви хочете зв'язатися?";
            case "Call ended." -> "Виклик завершено.";
            case "Call declined." -> "Виклик відхилено.";
            case "End the current call first." -> "Спочатку завершіть поточний виклик.";
            case "Call sent. Waiting for the resident…" -> "Виклик надіслано. Очікування мешканця…";
            case "Connection error." -> "Помилка з'єднання.";
            case "Connection closed." -> "З'єднання закрито.";
            case "Back to conversation" -> "Назад до розмови";
            case "Back to call" -> "Назад до виклику";
            // The token stays spelled with ASCII braces and letters inside the Cyrillic text. A
            // search for the exact token still finds it after the lookup.
            case "Call limit reached. Try again in {seconds} seconds." -> "Досягнуто ліміту викликів. Спробуйте знову через {seconds} секунд.";
            // The value for "Attention: {count}" begins with the same words as the value for
            // "Needs attention" below, followed by the colon and the token.
            case "Attention: {count}" -> "Потребує уваги: {count}";
            case "Home: this device has a local household link." -> "Home: пристрій має локальну прив'язку до домогосподарства.";
            case "Home: no current household link on this device yet." -> "Home: на пристрої ще немає чинної прив'язки до домогосподарства.";
            case "Private: this device has a local account link." -> "Private: пристрій має локальну прив'язку до облікового запису.";
            case "Private: no current account link on this device yet." -> "Private: на пристрої ще немає чинної прив'язки до облікового запису.";
            case "The call cannot be checked yet. Retrying." -> "Виклик поки що неможливо перевірити. Повторна спроба.";
            case "The call could not be answered. Try again while it is still active." -> "Не вдалося відповісти на виклик. Спробуйте знову, поки він активний.";
            case "Needs attention" -> "Потребує уваги";
            case "Unread messages" -> "Непрочитані повідомлення";
            case "Seen" -> "Переглянуто";
            case "Missed Home call" -> "Пропущений виклик Home";
            case "Missed video call" -> "Пропущений відеовиклик";
            case "Missed audio call" -> "Пропущений аудіовиклик";
            case "Incoming audio call" -> "Вхідний аудіовиклик";
            case "Introductions" -> "Запити на знайомство";
            case "Messages waiting to transfer" -> "Повідомлення очікують на передавання";
            case "Unread on this device" -> "Непрочитані на цьому пристрої";
            case "{count} unread Home messages" -> "{count} непрочитаних повідомлень Home";
            case "Call at your door" -> "Виклик біля ваших дверей";
            case "Use Evsalio yourself" -> "Користуйтеся Evsalio";
            case "NFC status is unknown. Check again." -> "Стан NFC невідомий. Перевірте знову.";
            // The default arm returns the input reference unchanged, just as in the other
            // switch-expression tables.
            default -> english;
        };
    }

  // Maps English interface text to its Romanian wording; unknown text is returned unchanged.
  private static String ro(String english) {
    // Arrow switch expression: ro("Cancel") yields "Anulează", while ro("Cancel.") with a period
    // does not match and returns "Cancel.".
    return switch (english) {
      case "Inbox" -> "Mesaje primite";
      case "Chats" -> "Conversații";
      case "My door" -> "Ușa mea";
      case "Settings" -> "Setări";
      case "App settings" -> "Setările aplicației";
      case "Language" -> "Limbă";
      case "Automatic" -> "Automat";
      case "Account and my links" -> "Cont și linkurile mele";
      case "Cards and NFC" -> "Carduri și NFC";
      case "Advanced and diagnostics" -> "Avansat și diagnosticare";
      case "My links" -> "Linkurile mele";
      case "My cards" -> "Cardurile mele";
      case "My Evsalio Home" -> "Evsalio Home al meu";
      case "My Evsalio Private" -> "Evsalio Private al meu";
      case "All" -> "Toate";
      case "Details" -> "Detalii";
      case "Open" -> "Deschide";
      case "Close" -> "Închide";
      case "Cancel" -> "Anulează";
      case "Continue" -> "Continuă";
      case "Back" -> "Înapoi";
      case "Save" -> "Salvează";
      case "Saved" -> "Salvat";
      case "Edit" -> "Editează";
      case "Delete" -> "Șterge";
      case "Search" -> "Caută";
      case "Search by name" -> "Caută după nume";
      case "Status" -> "Stare";
      case "All contacts" -> "Toate contactele";
      case "Private contacts" -> "Contacte Private";
      case "Contacts" -> "Contacte";
      case "Contact requests" -> "Cereri de contact";
      case "New contact requests" -> "Cereri de contact noi";
      case "Accept" -> "Acceptă";
      // "Reject" and "Decline" both yield "Respinge", and "Answer" and "Reply" both yield
      // "Răspunde".
      case "Reject" -> "Respinge";
      case "Block" -> "Blochează";
      case "Unblock" -> "Deblochează";
      case "Active" -> "Activ";
      case "Paused" -> "Întrerupt";
      case "Pause" -> "Întrerupe";
      case "Resume" -> "Reia";
      case "Waiting for permission" -> "Se așteaptă permisiunea";
      case "Expired or ended" -> "Expirat sau încheiat";
      case "Clear filters" -> "Șterge filtrele";
      case "No outstanding items in this selection." -> "Nu există elemente în așteptare în această selecție.";
      case "Incoming call" -> "Apel primit";
      case "Incoming video call" -> "Apel video primit";
      case "Answer" -> "Răspunde";
      case "Decline" -> "Respinge";
      case "Later" -> "Mai târziu";
      // "Video" and "Audio" are identity entries here, as is "Chat" further down. They return the
      // same text the default arm would.
      case "Video" -> "Video";
      case "Audio" -> "Audio";
      case "Video call" -> "Apel video";
      case "Audio call" -> "Apel audio";
      case "Call" -> "Apelează";
      case "Calls" -> "Apeluri";
      case "Missed calls" -> "Apeluri pierdute";
      // "Hang up" yields "Închide apelul", which contains the value for "Close" followed by one
      // more word. Whole-key lookup keeps the two keys apart.
      case "Hang up" -> "Închide apelul";
      case "Connecting" -> "Se conectează";
      case "Connecting…" -> "Se conectează…";
      case "Connected" -> "Conectat";
      case "Open this call" -> "Deschide acest apel";
      case "An incoming call is waiting." -> "Un apel primit așteaptă.";
      case "An incoming video call is waiting." -> "Un apel video primit așteaptă.";
      case "Checking incoming call…" -> "Se verifică apelul primit…";
      case "Incoming call. Unlock to answer." -> "Apel primit. Deblochează pentru a răspunde.";
      case "Unlock the phone to answer." -> "Deblochează telefonul pentru a răspunde.";
      case "Opening call…" -> "Se deschide apelul…";
      case "This call has ended or was answered on another device." -> "Acest apel s-a încheiat sau a primit răspuns pe alt dispozitiv.";
      case "Turn camera off" -> "Oprește camera";
      case "Turn camera on" -> "Pornește camera";
      case "Mute microphone" -> "Dezactivează microfonul";
      case "Unmute microphone" -> "Activează microfonul";
      case "Enable sound" -> "Activează sunetul";
      case "Answer with video" -> "Răspunde cu video";
      case "Answer with your own video" -> "Răspunde cu propriul video";
      case "Send" -> "Trimite";
      case "Reply" -> "Răspunde";
      case "Your reply" -> "Răspunsul tău";
      case "Message" -> "Mesaj";
      case "Messages" -> "Mesaje";
      case "Private messages" -> "Mesaje Private";
      case "Chat" -> "Chat";
      case "Open conversation" -> "Deschide conversația";
      case "Open conversation in Evsalio" -> "Deschide conversația în Evsalio";
      // Hyphenated forms such as "a-l", and later ones like "Conectează-te", are ordinary text in
      // the literal; nothing in the lookup treats the hyphen specially.
      case "A private message is waiting. Open the conversation to transfer it." -> "Un mesaj privat așteaptă. Deschide conversația pentru a-l transfera.";
      case "There is a new contact request. Open Evsalio to review it." -> "Ai o cerere de contact nouă. Deschide Evsalio pentru a o examina.";
      case "Someone is at the door" -> "Cineva este la ușă";
      case "Open Evsalio to answer the visitor." -> "Deschide Evsalio pentru a-i răspunde vizitatorului.";
      case "Evsalio Home notifications" -> "Notificări Evsalio Home";
      case "Notifications while Evsalio is open" -> "Notificări cât timp Evsalio este deschis";
      case "A message or request is waiting. Open Evsalio Home." -> "Un mesaj sau o cerere așteaptă. Deschide Evsalio Home.";
      case "Reconnect" -> "Reconectează";
      case "No connection. Check your internet connection." -> "Nicio conexiune. Verifică conexiunea la internet.";
      case "Evsalio is temporarily unavailable." -> "Evsalio este temporar indisponibil.";
      case "The connection was interrupted." -> "Conexiunea a fost întreruptă.";
      case "Loading is taking too long. Try connecting again." -> "Încărcarea durează prea mult. Încearcă să te conectezi din nou.";
      case "This page cannot be opened here." -> "Această pagină nu poate fi deschisă aici.";
      case "The secure connection could not be verified." -> "Conexiunea securizată nu a putut fi verificată.";
      case "Camera or microphone access is not allowed. Chat remains available." -> "Accesul la cameră sau microfon nu este permis. Chatul rămâne disponibil.";
      case "Open Evsalio again." -> "Deschide din nou Evsalio.";
      case "Sign in" -> "Conectează-te";
      case "Sign out" -> "Deconectează-te";
      case "Sign out on this device" -> "Deconectează-te de pe acest dispozitiv";
      case "Username" -> "Nume de utilizator";
      case "Password" -> "Parolă";
      case "Create account" -> "Creează cont";
      case "Register me too" -> "Înregistrează-mă și pe mine";
      case "Download / Install Evsalio" -> "Descarcă / Instalează Evsalio";
      case "Download Evsalio" -> "Descarcă Evsalio";
      case "Refresh status" -> "Actualizează starea";
      case "Refresh data" -> "Actualizează datele";
      case "Set up receiving" -> "Configurează recepția";
      case "Set up or complete receiving" -> "Configurează sau finalizează recepția";
      case "Enable Private calls and messages" -> "Activează apelurile și mesajele Private";
      case "Disable Private calls and messages" -> "Dezactivează apelurile și mesajele Private";
      case "Link this device for notifications" -> "Asociază acest dispozitiv pentru notificări";
      case "Turn off app notifications" -> "Dezactivează notificările aplicației";
      case "Checking the device link…" -> "Se verifică asocierea dispozitivului…";
      case "Linking is unavailable right now. Please try again later." -> "Asocierea nu este disponibilă acum. Încearcă din nou mai târziu.";
      case "Allow notifications for Evsalio in Android settings." -> "Permite notificările pentru Evsalio în setările Android.";
      case "Open Android notification settings" -> "Deschide setările de notificări Android";
      case "Send a test notification" -> "Trimite o notificare de test";
      case "Doorbell · five rings" -> "Sonerie · cinci sunete";
      // "5 × 2 secunde" copies the figures from the key as fixed text.
      case "Test doorbell · 5 × 2 seconds" -> "Testează soneria · 5 × 2 secunde";
      case "Stop ringtone" -> "Oprește tonul de apel";
      case "Ring volume and sound settings" -> "Volumul soneriei și setări de sunet";
      case "Doorbell notification settings" -> "Setări notificări sonerie";
      case "Lock-screen call settings" -> "Setări apeluri pe ecranul de blocare";
      // %1$s follows "până la" and keeps its argument index. Formatting the returned pattern still
      // fills it with the first argument.
      case "Link valid until %1$s." -> "Link valabil până la %1$s.";
      case "Your app notifications will stop immediately. You can sign in again afterwards." -> "Notificările aplicației se vor opri imediat. Te poți conecta din nou ulterior.";
      case "Copy link" -> "Copiază linkul";
      case "Link copied." -> "Link copiat.";
      case "Show QR code" -> "Arată codul QR";
      case "Hide QR code" -> "Ascunde codul QR";
      case "Write NFC" -> "Scrie NFC";
      case "Write NFC sticker" -> "Scrie eticheta NFC";
      case "Write sticker" -> "Scrie eticheta";
      case "NFC unavailable" -> "NFC indisponibil";
      case "This device does not support NFC." -> "Acest dispozitiv nu acceptă NFC.";
      case "Enable NFC in Android settings, then choose Write NFC again." -> "Activează NFC în setările Android, apoi alege din nou Scrie NFC.";
      // The key's curly apostrophe must match exactly. A straight apostrophe in the caller's text
      // makes this arm miss and the default arm return the English sentence.
      case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes." -> "Ține eticheta lângă antena NFC a acestui dispozitiv. Ține-o nemișcată până la terminarea verificării.";
      case "The link was written and read back from the sticker. The content matches." -> "Linkul a fost scris și recitit de pe etichetă. Conținutul corespunde.";
      case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213." -> "Folosește o etichetă obișnuită de tip 2, deja formatată pentru NDEF, de exemplu NTAG213.";
      case "Writing was cancelled." -> "Scrierea a fost anulată.";
      case "This sticker is read-only. Use a writable sticker." -> "Această etichetă poate fi doar citită. Folosește o etichetă care permite scrierea.";
      case "The complete link does not fit in this sticker’s available space." -> "Linkul complet nu încape în spațiul disponibil al acestei etichete.";
      case "Visitor page" -> "Pagina vizitatorului";
      case "My Home" -> "Home-ul meu";
      case "Open Home" -> "Deschide Home";
      case "Conversations and doors" -> "Conversații și uși";
      case "Visitor" -> "Vizitator";
      case "Visit" -> "Vizită";
      case "Deliver a parcel" -> "Livrează un colet";
      case "Chat with the resident" -> "Discută cu locatarul";
      case "Ring the doorbell" -> "Sună la ușă";
      case "Waiting for the resident" -> "Se așteaptă locatarul";
      case "Not available" -> "Indisponibil";
      case "Try again" -> "Încearcă din nou";
      case "Household" -> "Gospodărie";
      case "Only interface text changes. Messages and names stay unchanged." -> "Se schimbă doar textul interfeței. Mesajele și numele rămân neschimbate.";
      case "Some advanced screens are still in English." -> "Unele ecrane avansate sunt încă în engleză.";
      case "NFC sticker in three steps" -> "Etichetă NFC în trei pași";
      case "Choose Home for your door, or Private for your contact link." -> "Alege Home pentru ușa ta sau Private pentru linkul tău de contact.";
      case "Tap Write NFC next to the chosen link." -> "Atinge Scrie NFC lângă linkul ales.";
      case "Hold the sticker still until Evsalio confirms the read-back check." -> "Ține eticheta nemișcată până când Evsalio confirmă verificarea prin recitire.";
      case "Use the Android app to write a sticker. In a browser, use the QR code or copy the link." -> "Folosește aplicația Android pentru a scrie o etichetă. Într-un browser, folosește codul QR sau copiază linkul.";
      case "The same link is kept. Nothing is locked and existing content is not overwritten without confirmation." -> "Se păstrează același link. Nimic nu este blocat, iar conținutul existent nu este suprascris fără confirmare.";
      case "Interface language" -> "Limba interfeței";
      case "Check NFC again" -> "Verifică din nou NFC";
      case "Checking NFC…" -> "Se verifică NFC…";
      case "NFC is ready. Choose Write NFC next to your link." -> "NFC este pregătit. Alege Scrie NFC lângă linkul tău.";
      case "Turn on NFC in Android settings, then check again." -> "Pornește NFC în setările Android, apoi verifică din nou.";
      case "NFC status is unknown. Check again; nothing has been written." -> "Starea NFC este necunoscută. Verifică din nou; nu s-a scris nimic.";
      case "Enable NFC on this device." -> "Activează NFC pe acest dispozitiv.";
      case "Confirm writing in the app." -> "Confirmă scrierea în aplicație.";
      case "Hold the NFC tag near this device." -> "Ține tagul NFC lângă acest dispozitiv.";
      case "Checking NFC tag…" -> "Se verifică tagul NFC…";
      case "Writing NFC link…" -> "Se scrie linkul NFC…";
      case "NFC link written and read back." -> "Linkul NFC a fost scris și recitit.";
      case "NFC writing cancelled." -> "Scrierea NFC a fost anulată.";
      case "NFC writing is not complete." -> "Scrierea NFC nu este finalizată.";
      case "Writing is not confirmed. Check the tag before writing again." -> "Scrierea nu este confirmată. Verifică tagul înainte de a scrie din nou.";
      case "Save contact" -> "Salvează contactul";
      case "Contact saved" -> "Contact salvat";
      case "Resident" -> "Locatar";
      case "Available" -> "Disponibil";
      case "Voice only" -> "Doar voce";
      case "Leave a message" -> "Lasă un mesaj";
      case "Message to the resident" -> "Mesaj pentru locatar";
      case "Type your message…" -> "Scrie mesajul tău…";
      case "Type your reply…" -> "Scrie răspunsul tău…";
      case "Your name or nickname (optional)" -> "Numele sau porecla ta (opțional)";
      case "A visitor is waiting for a reply" -> "Un vizitator așteaptă un răspuns";
      case "Whom would you like to contact?" -> "Pe cine vrei să contactezi?";
      case "Call ended." -> "Apel încheiat.";
      case "Call declined." -> "Apel respins.";
      case "End the current call first." -> "Încheie mai întâi apelul curent.";
      case "Call sent. Waiting for the resident…" -> "Apel trimis. Se așteaptă locatarul…";
      case "Connection error." -> "Eroare de conexiune.";
      case "Connection closed." -> "Conexiune închisă.";
      case "Back to conversation" -> "Înapoi la conversație";
      case "Back to call" -> "Înapoi la apel";
      // {seconds} sits between "peste" and "secunde", unchanged from the key's spelling. The
      // wording around it is fixed whatever number replaces it.
      case "Call limit reached. Try again in {seconds} seconds." -> "Limita de apeluri a fost atinsă. Încearcă din nou peste {seconds} secunde.";
      // After a replacement on the exact token, a count of 5 gives "Atenție: 5". The colon and the
      // space come from this literal.
      case "Attention: {count}" -> "Atenție: {count}";
      case "Home: this device has a local household link." -> "Home: acest dispozitiv are o asociere locală cu gospodăria.";
      case "Home: no current household link on this device yet." -> "Home: încă nu există o asociere actuală cu gospodăria pe acest dispozitiv.";
      case "Private: this device has a local account link." -> "Private: acest dispozitiv are o asociere locală cu contul.";
      case "Private: no current account link on this device yet." -> "Private: încă nu există o asociere actuală cu contul pe acest dispozitiv.";
      case "The call cannot be checked yet. Retrying." -> "Apelul nu poate fi verificat încă. Se reîncearcă.";
      case "The call could not be answered. Try again while it is still active." -> "Nu s-a putut răspunde la apel. Încearcă din nou cât timp este încă activ.";
      case "Needs attention" -> "Necesită atenție";
      case "Unread messages" -> "Mesaje necitite";
      case "Seen" -> "Văzut";
      case "Missed Home call" -> "Apel Home pierdut";
      case "Missed video call" -> "Apel video pierdut";
      case "Missed audio call" -> "Apel audio pierdut";
      case "Incoming audio call" -> "Apel audio primit";
      case "Introductions" -> "Prezentări";
      case "Messages waiting to transfer" -> "Mesaje care așteaptă transferul";
      case "Unread on this device" -> "Necitite pe acest dispozitiv";
      case "{count} unread Home messages" -> "{count} mesaje Home necitite";
      case "Call at your door" -> "Apel la ușa ta";
      case "Use Evsalio yourself" -> "Folosește și tu Evsalio";
      case "NFC status is unknown. Check again." -> "Starea NFC este necunoscută. Verifică din nou.";
      // The default arm returns the input reference; a null input has already thrown at the
      // selector.
      default -> english;
    };
  }

  // Maps English interface text to its Bulgarian wording; unknown text is returned unchanged.
  private static String bg(String english) {
    return switch (english) {
      case "Inbox" -> "Входящи";
      case "Chats" -> "Чатове";
      case "My door" -> "Моята врата";
      case "Settings" -> "Настройки";
      case "App settings" -> "Настройки на приложението";
      case "Language" -> "Език";
      case "Automatic" -> "Автоматично";
      case "Account and my links" -> "Профил и моите връзки";
      case "Cards and NFC" -> "Карти и NFC";
      case "Advanced and diagnostics" -> "Разширени и диагностика";
      case "My links" -> "Моите връзки";
      case "My cards" -> "Моите карти";
      case "My Evsalio Home" -> "Моят Evsalio Home";
      case "My Evsalio Private" -> "Моят Evsalio Private";
      case "All" -> "Всички";
      case "Details" -> "Подробности";
      case "Open" -> "Отваряне";
      case "Close" -> "Затваряне";
      case "Cancel" -> "Отказ";
      case "Continue" -> "Продължаване";
      case "Back" -> "Назад";
      case "Save" -> "Запазване";
      case "Saved" -> "Запазено";
      case "Edit" -> "Редактиране";
      case "Delete" -> "Изтриване";
      case "Search" -> "Търсене";
      case "Search by name" -> "Търсене по име";
      case "Status" -> "Състояние";
      case "All contacts" -> "Всички контакти";
      case "Private contacts" -> "Контакти Private";
      case "Contacts" -> "Контакти";
      case "Contact requests" -> "Заявки за контакт";
      case "New contact requests" -> "Нови заявки за контакт";
      case "Accept" -> "Приемане";
      // "Reject" and "Decline" both yield "Отхвърляне", and "Answer" and "Reply" both yield
      // "Отговор".
      case "Reject" -> "Отхвърляне";
      case "Block" -> "Блокиране";
      case "Unblock" -> "Деблокиране";
      case "Active" -> "Активно";
      case "Paused" -> "На пауза";
      case "Pause" -> "Пауза";
      case "Resume" -> "Възобновяване";
      case "Waiting for permission" -> "Изчаква се разрешение";
      case "Expired or ended" -> "Изтекло или приключило";
      case "Clear filters" -> "Изчистване на филтрите";
      case "No outstanding items in this selection." -> "Няма чакащи елементи в тази селекция.";
      case "Incoming call" -> "Входящо обаждане";
      case "Incoming video call" -> "Входящо видеообаждане";
      case "Answer" -> "Отговор";
      case "Decline" -> "Отхвърляне";
      case "Later" -> "По-късно";
      case "Video" -> "Видео";
      case "Audio" -> "Аудио";
      case "Video call" -> "Видеообаждане";
      case "Audio call" -> "Аудиообаждане";
      case "Call" -> "Обаждане";
      case "Calls" -> "Обаждания";
      case "Missed calls" -> "Пропуснати обаждания";
      case "Hang up" -> "Прекратяване";
      case "Connecting" -> "Свързване";
      case "Connecting…" -> "Свързване…";
      case "Connected" -> "Свързано";
      case "Open this call" -> "Отваряне на това обаждане";
      case "An incoming call is waiting." -> "Чака входящо обаждане.";
      case "An incoming video call is waiting." -> "Чака входящо видеообаждане.";
      case "Checking incoming call…" -> "Проверка на входящото обаждане…";
      case "Incoming call. Unlock to answer." -> "Входящо обаждане. Отключете, за да отговорите.";
      case "Unlock the phone to answer." -> "Отключете телефона, за да отговорите.";
      case "Opening call…" -> "Отваряне на обаждането…";
      case "This call has ended or was answered on another device." -> "Това обаждане е приключило или е прието на друго устройство.";
      case "Turn camera off" -> "Изключване на камерата";
      case "Turn camera on" -> "Включване на камерата";
      case "Mute microphone" -> "Изключване на микрофона";
      case "Unmute microphone" -> "Включване на микрофона";
      case "Enable sound" -> "Включване на звука";
      case "Answer with video" -> "Отговор с видео";
      case "Answer with your own video" -> "Отговор със собствено видео";
      case "Send" -> "Изпращане";
      case "Reply" -> "Отговор";
      case "Your reply" -> "Вашият отговор";
      case "Message" -> "Съобщение";
      case "Messages" -> "Съобщения";
      case "Private messages" -> "Съобщения Private";
      case "Chat" -> "Чат";
      case "Open conversation" -> "Отваряне на разговора";
      case "Open conversation in Evsalio" -> "Отваряне на разговора в Evsalio";
      case "A private message is waiting. Open the conversation to transfer it." -> "Чака лично съобщение. Отворете разговора, за да го прехвърлите.";
      case "There is a new contact request. Open Evsalio to review it." -> "Имате нова заявка за контакт. Отворете Evsalio, за да я прегледате.";
      case "Someone is at the door" -> "Някой е на вратата";
      case "Open Evsalio to answer the visitor." -> "Отворете Evsalio, за да отговорите на посетителя.";
      case "Evsalio Home notifications" -> "Известия на Evsalio Home";
      case "Notifications while Evsalio is open" -> "Известия, докато Evsalio е отворено";
      case "A message or request is waiting. Open Evsalio Home." -> "Чака съобщение или заявка. Отворете Evsalio Home.";
      case "Reconnect" -> "Повторно свързване";
      case "No connection. Check your internet connection." -> "Няма връзка. Проверете интернет връзката си.";
      case "Evsalio is temporarily unavailable." -> "Evsalio е временно недостъпно.";
      case "The connection was interrupted." -> "Връзката е прекъсната.";
      case "Loading is taking too long. Try connecting again." -> "Зареждането отнема твърде дълго. Опитайте да се свържете отново.";
      case "This page cannot be opened here." -> "Тази страница не може да бъде отворена тук.";
      case "The secure connection could not be verified." -> "Защитената връзка не можа да бъде проверена.";
      case "Camera or microphone access is not allowed. Chat remains available." -> "Достъпът до камерата или микрофона не е разрешен. Чатът остава достъпен.";
      case "Open Evsalio again." -> "Отворете Evsalio отново.";
      case "Sign in" -> "Вход";
      case "Sign out" -> "Изход";
      case "Sign out on this device" -> "Изход на това устройство";
      case "Username" -> "Потребителско име";
      case "Password" -> "Парола";
      case "Create account" -> "Създаване на профил";
      case "Register me too" -> "Регистрирайте и мен";
      case "Download / Install Evsalio" -> "Изтегляне / инсталиране на Evsalio";
      case "Download Evsalio" -> "Изтегляне на Evsalio";
      case "Refresh status" -> "Обновяване на състоянието";
      case "Refresh data" -> "Обновяване на данните";
      case "Set up receiving" -> "Настройване на получаването";
      case "Set up or complete receiving" -> "Настройване или завършване на получаването";
      case "Enable Private calls and messages" -> "Включване на обажданията и съобщенията Private";
      case "Disable Private calls and messages" -> "Изключване на обажданията и съобщенията Private";
      case "Link this device for notifications" -> "Свързване на това устройство за известия";
      case "Turn off app notifications" -> "Изключване на известията от приложението";
      case "Checking the device link…" -> "Проверка на връзката с устройството…";
      case "Linking is unavailable right now. Please try again later." -> "Свързването в момента не е възможно. Опитайте отново по-късно.";
      case "Allow notifications for Evsalio in Android settings." -> "Разрешете известията за Evsalio в настройките на Android.";
      case "Open Android notification settings" -> "Отваряне на настройките за известия на Android";
      case "Send a test notification" -> "Изпращане на тестово известие";
      case "Doorbell · five rings" -> "Звънец · пет позвънявания";
      // "5 × 2 секунди" keeps the key's figures as fixed text.
      case "Test doorbell · 5 × 2 seconds" -> "Тест на звънеца · 5 × 2 секунди";
      case "Stop ringtone" -> "Спиране на мелодията";
      case "Ring volume and sound settings" -> "Сила на звъненето и настройки на звука";
      case "Doorbell notification settings" -> "Настройки за известия от звънеца";
      case "Lock-screen call settings" -> "Настройки за обаждания на заключен екран";
      // %1$s is kept after "до", so formatting the returned pattern with one argument fills it as
      // in the English.
      case "Link valid until %1$s." -> "Връзката е валидна до %1$s.";
      case "Your app notifications will stop immediately. You can sign in again afterwards." -> "Известията от приложението ще спрат веднага. След това можете да влезете отново.";
      case "Copy link" -> "Копиране на връзката";
      case "Link copied." -> "Връзката е копирана.";
      case "Show QR code" -> "Показване на QR кода";
      case "Hide QR code" -> "Скриване на QR кода";
      // "Write NFC" yields "Запис с NFC", and three later values quote that same phrase. Changing
      // the button text means editing every value that repeats it, because no value refers to
      // another.
      case "Write NFC" -> "Запис с NFC";
      case "Write NFC sticker" -> "Запис на NFC стикер";
      case "Write sticker" -> "Запис на стикер";
      case "NFC unavailable" -> "NFC не е достъпно";
      case "This device does not support NFC." -> "Това устройство не поддържа NFC.";
      case "Enable NFC in Android settings, then choose Write NFC again." -> "Включете NFC в настройките на Android, след което изберете отново Запис с NFC.";
      // The key's curly apostrophe must match exactly. Text with a straight apostrophe falls to
      // the default arm and stays English.
      case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes." -> "Допрете стикера до NFC антената на устройството. Дръжте го неподвижно, докато проверката приключи.";
      case "The link was written and read back from the sticker. The content matches." -> "Връзката е записана и прочетена обратно от стикера. Съдържанието съвпада.";
      case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213." -> "Използвайте обикновен стикер тип 2, вече форматиран за NDEF, например NTAG213.";
      case "Writing was cancelled." -> "Записването е отменено.";
      case "This sticker is read-only. Use a writable sticker." -> "Този стикер е само за четене. Използвайте стикер, който позволява записване.";
      case "The complete link does not fit in this sticker’s available space." -> "Цялата връзка не се побира в наличната памет на този стикер.";
      case "Visitor page" -> "Страница за посетители";
      case "My Home" -> "Моят Home";
      case "Open Home" -> "Отваряне на Home";
      case "Conversations and doors" -> "Разговори и врати";
      case "Visitor" -> "Посетител";
      case "Visit" -> "Посещение";
      case "Deliver a parcel" -> "Доставка на пратка";
      case "Chat with the resident" -> "Чат с обитателя";
      case "Ring the doorbell" -> "Позвъняване";
      case "Waiting for the resident" -> "Изчакване на обитателя";
      case "Not available" -> "Не е достъпно";
      case "Try again" -> "Опитайте отново";
      case "Household" -> "Домакинство";
      case "Only interface text changes. Messages and names stay unchanged." -> "Променя се само текстът на интерфейса. Съобщенията и имената остават непроменени.";
      case "Some advanced screens are still in English." -> "Някои разширени екрани все още са на английски.";
      case "NFC sticker in three steps" -> "NFC стикер в три стъпки";
      case "Choose Home for your door, or Private for your contact link." -> "Изберете Home за вашата врата или Private за връзката си за контакт.";
      case "Tap Write NFC next to the chosen link." -> "Докоснете Запис с NFC до избраната връзка.";
      case "Hold the sticker still until Evsalio confirms the read-back check." -> "Дръжте стикера неподвижно, докато Evsalio потвърди проверката чрез обратно прочитане.";
      case "Use the Android app to write a sticker. In a browser, use the QR code or copy the link." -> "Използвайте приложението за Android, за да запишете стикер. В браузър използвайте QR кода или копирайте връзката.";
      case "The same link is kept. Nothing is locked and existing content is not overwritten without confirmation." -> "Запазва се същата връзка. Нищо не се заключва и съществуващото съдържание не се презаписва без потвърждение.";
      case "Interface language" -> "Език на интерфейса";
      case "Check NFC again" -> "Повторна проверка на NFC";
      case "Checking NFC…" -> "Проверка на NFC…";
      case "NFC is ready. Choose Write NFC next to your link." -> "NFC е готово. Изберете Запис с NFC до вашата връзка.";
      case "Turn on NFC in Android settings, then check again." -> "Включете NFC в настройките на Android и проверете отново.";
      case "NFC status is unknown. Check again; nothing has been written." -> "Състоянието на NFC е неизвестно. Проверете отново; нищо не е записано.";
      case "Enable NFC on this device." -> "Включете NFC на това устройство.";
      case "Confirm writing in the app." -> "Потвърдете записването в приложението.";
      case "Hold the NFC tag near this device." -> "Доближете NFC етикета до това устройство.";
      case "Checking NFC tag…" -> "Проверка на NFC етикета…";
      case "Writing NFC link…" -> "Записване на NFC връзката…";
      case "NFC link written and read back." -> "NFC връзката е записана и прочетена обратно.";
      case "NFC writing cancelled." -> "NFC записването е отменено.";
      case "NFC writing is not complete." -> "NFC записването не е завършено.";
      case "Writing is not confirmed. Check the tag before writing again." -> "Записването не е потвърдено. Проверете етикета, преди да запишете отново.";
      case "Save contact" -> "Запазване на контакта";
      case "Contact saved" -> "Контактът е запазен";
      case "Resident" -> "Обитател";
      case "Available" -> "Достъпен";
      case "Voice only" -> "Само глас";
      case "Leave a message" -> "Оставете съобщение";
      case "Message to the resident" -> "Съобщение до обитателя";
      case "Type your message…" -> "Напишете съобщението си…";
      case "Type your reply…" -> "Напишете отговора си…";
      case "Your name or nickname (optional)" -> "Вашето име или псевдоним (по избор)";
      case "A visitor is waiting for a reply" -> "Посетител чака отговор";
      case "Whom would you like to contact?" -> "С кого искате да се свържете?";
      case "Call ended." -> "Обаждането приключи.";
      case "Call declined." -> "Обаждането е отхвърлено.";
      case "End the current call first." -> "Първо прекратете текущото обаждане.";
      case "Call sent. Waiting for the resident…" -> "Обаждането е изпратено. Изчакване на обитателя…";
      case "Connection error." -> "Грешка във връзката.";
      case "Connection closed." -> "Връзката е затворена.";
      case "Back to conversation" -> "Обратно към разговора";
      case "Back to call" -> "Обратно към обаждането";
      // {seconds} stands between "след" and "секунди" in its exact key spelling, so a replacement
      // on that token still finds it.
      case "Call limit reached. Try again in {seconds} seconds." -> "Достигнат е лимитът на обажданията. Опитайте отново след {seconds} секунди.";
      case "Attention: {count}" -> "Внимание: {count}";
      case "Home: this device has a local household link." -> "Home: това устройство има локална връзка с домакинството.";
      case "Home: no current household link on this device yet." -> "Home: на това устройство все още няма актуална връзка с домакинството.";
      case "Private: this device has a local account link." -> "Private: това устройство има локална връзка с профила.";
      case "Private: no current account link on this device yet." -> "Private: на това устройство все още няма актуална връзка с профила.";
      case "The call cannot be checked yet. Retrying." -> "Обаждането все още не може да бъде проверено. Нов опит.";
      case "The call could not be answered. Try again while it is still active." -> "Не беше възможно да се отговори на обаждането. Опитайте отново, докато е още активно.";
      case "Needs attention" -> "Изисква внимание";
      case "Unread messages" -> "Непрочетени съобщения";
      case "Seen" -> "Видяно";
      case "Missed Home call" -> "Пропуснато обаждане от Home";
      case "Missed video call" -> "Пропуснато видеообаждане";
      case "Missed audio call" -> "Пропуснато аудиообаждане";
      case "Incoming audio call" -> "Входящо аудиообаждане";
      case "Introductions" -> "Запознанства";
      case "Messages waiting to transfer" -> "Съобщения, чакащи прехвърляне";
      case "Unread on this device" -> "Непрочетени на това устройство";
      // The value starts with {count}. After a replacement on the token, a count of 2 gives "2
      // непрочетени съобщения от Home".
      case "{count} unread Home messages" -> "{count} непрочетени съобщения от Home";
      case "Call at your door" -> "Обаждане на вашата врата";
      case "Use Evsalio yourself" -> "Използвайте Evsalio и вие";
      case "NFC status is unknown. Check again." -> "Състоянието на NFC е неизвестно. Проверете отново.";
      // The default arm returns the English input unchanged for any key not listed in this table.
      default -> english;
    };
  }

}
