package nl.evsalio.home;

/**
 * Final and package-private, with no fields. The table is a switch expression rather than a map,
 * so it holds no state and needs no set-up before use.
 */
final class NativeWords {

    // Maps English interface text to its German wording; unknown text is returned unchanged.
    private static String de(String english) {
        // Keys match only on exact text. Case, trailing full stops, the single ellipsis character
        // "…" and typographic apostrophes all count, so "Connecting" and "Connecting…" need
        // separate entries. Java rejects two identical case labels at compile time, so each
        // English key appears once, though several keys may share one German value. A null
        // argument throws NullPointerException here, because no case handles null.
        return switch (english) {
            // Navigation and main surfaces
            case "Inbox" -> "Posteingang";
            // Returns the same text the default branch would, so removing this entry changes no
            // result.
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
            // "Annehmen" is also the value for "Accept", and "Ablehnen" below is also the value
            // for "Reject". German shows no difference between these pairs.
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
            // "Connecting" and "Connecting…" on the next line are distinct keys. Each has its own
            // German value, and the one with the ellipsis keeps it in German.
            case "Connecting" -> "Verbindung wird hergestellt";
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
            // The whole sentence is one key, including both full stops. Changing either sentence
            // in the English source breaks the match for both.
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
            // The middle dot "·" is part of the key. A plain hyphen or full stop in its place does
            // not match.
            case "Doorbell · five rings" -> "Türklingel · fünf Klingeltöne";
            // The "×" multiplication sign and the spacing must match exactly. The German value
            // keeps the same figures: five rings of two seconds each, ten seconds in all.
            case "Test doorbell · 5 × 2 seconds" -> "Türklingel testen · 5 × 2 Sekunden";
            case "Stop ringtone" -> "Klingelton stoppen";
            case "Ring volume and sound settings" -> "Klingellautstärke und Ton";
            case "Doorbell notification settings" -> "Türklingel-Mitteilungen";
            case "Lock-screen call settings" -> "Anrufe auf dem Sperrbildschirm";
            // The positional specifier %1$s is kept unchanged in the German value. Translation
            // therefore has to happen before formatting. A string whose date is already filled in
            // matches no case and comes back in English.
            case "Link valid until %1$s." -> "Verknüpfung gültig bis %1$s.";
            case "Your app notifications will stop immediately. You can sign in again afterwards." -> "Deine App-Mitteilungen stoppen sofort. Du kannst dich danach erneut anmelden.";

            // Devices, sharing and NFC
            case "Copy link" -> "Link kopieren";
            case "Link copied." -> "Link kopiert.";
            case "Show QR code" -> "QR-Code anzeigen";
            case "Hide QR code" -> "QR-Code ausblenden";
            case "Write NFC" -> "NFC beschreiben";
            case "Write NFC sticker" -> "NFC-Sticker beschreiben";
            case "Write sticker" -> "Sticker beschreiben";
            case "NFC unavailable" -> "NFC nicht verfügbar";
            case "This device does not support NFC." -> "Dieses Gerät unterstützt kein NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again." -> "Aktiviere NFC in den Android-Einstellungen und wähle erneut NFC beschreiben.";
            // The apostrophe in "device’s" is the typographic ’ character. Text written with a
            // straight ' does not match this case.
            case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes." -> "Halte den Sticker an die NFC-Antenne dieses Geräts. Halte ihn bis zum Ende der Prüfung still.";
            case "The link was written and read back from the sticker. The content matches." -> "Der Link wurde geschrieben und vom Sticker zurückgelesen. Der Inhalt stimmt überein.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213." -> "Verwende einen gewöhnlichen, bereits NDEF-formatierten Typ-2-Sticker, etwa NTAG213.";
            case "Writing was cancelled." -> "Schreiben wurde abgebrochen.";
            case "This sticker is read-only. Use a writable sticker." -> "Dieser Sticker ist schreibgeschützt. Verwende einen beschreibbaren Sticker.";
            // The apostrophe in "sticker’s" is the typographic ’ character, and the key must
            // contain exactly that character to match.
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
            // Matched as one string across all three sentences. Edits to any part of the English
            // text must be repeated here, or the German is lost.
            case "The same link is kept. Nothing is locked and existing content is not overwritten without confirmation." -> "Der Link bleibt unverändert. Nichts wird gesperrt und vorhandene Inhalte werden nicht ohne Bestätigung überschrieben.";
            case "Interface language" -> "Sprache der Oberfläche";

            // NFC writing screen
            case "Check NFC again" -> "NFC erneut prüfen";
            case "Checking NFC…" -> "NFC wird geprüft…";
            case "NFC is ready. Choose Write NFC next to your link." -> "NFC ist bereit. Wähle NFC beschreiben bei deinem Link.";
            case "Turn on NFC in Android settings, then check again." -> "Schalte NFC in den Android-Einstellungen ein und prüfe erneut.";
            // This longer wording and "NFC status is unknown. Check again." further down are
            // separate keys. Each needs its own entry even though they begin alike.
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
            // {seconds} is a literal token in both the key and the value. Look up the template
            // with the token and substitute the number afterwards. "Try again in 30 seconds."
            // matches nothing and stays English.
            case "Call limit reached. Try again in {seconds} seconds." -> "Anruflimit erreicht. Versuche es in {seconds} Sekunden erneut.";
            // Same rule as the other brace tokens: {count} must still be present at lookup time,
            // and the German value keeps it for later substitution.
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
            // Gives the same German text as "Contact requests", so both labels read identically in
            // German.
            case "Introductions" -> "Kontaktanfragen";
            case "Messages waiting to transfer" -> "Nachrichten warten auf Übertragung";
            case "Unread on this device" -> "Auf diesem Gerät ungelesen";
            // {count} stays in the key and the value. "3 unread Home messages" would only match
            // after substitution, which never happens, so it falls through untranslated.
            case "{count} unread Home messages" -> "{count} ungelesene Home-Nachrichten";
            case "Call at your door" -> "Anruf an deiner Tür";
            case "Use Evsalio yourself" -> "Evsalio selbst nutzen";
            case "NFC status is unknown. Check again." -> "Der NFC-Status ist unbekannt. Prüfe erneut.";
            // The argument itself is returned, so any text without an entry shows in English. This
            // includes text that differs from a key by one character or punctuation mark.
            default -> english;
        };
    }
}
