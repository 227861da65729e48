package nl.evsalio.home;

/**
 * Holds fixed English-to-Polish interface text. Every mapping lives in the switch below, so the
 * class has no fields and no state to set up.
 */
final class NativeWords {

    /**
     * Looks up the exact English string. The switch matches with String.equals, so case, spacing,
     * punctuation and special characters must match the caller's text character for character:
     * "Sign in" and "sign in" are different keys. A null argument throws NullPointerException at
     * the switch instead of reaching the default branch.
     */
    private static String pl(String english) {
        String plain = english;

        // Text without a Polish entry is returned unchanged.
        return switch (plain) {
            // Each label may appear only once, because a duplicate string constant in one switch
            // is a compile error. To change an existing entry, edit it rather than adding it
            // again. Different keys may share a translation, as "Reject" and "Decline" both do.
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
            // Entries whose Polish equals the English, like this one and "Audio", return the same
            // text the default branch would. Removing them changes no output.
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
            // "Connecting" and "Connecting…" are separate keys. The trailing character is the
            // single ellipsis U+2026, not three dots, so a caller passing "..." falls through to
            // the default and stays in English. The same applies to every other key ending in "…".
            case "Connecting" -> "Łączenie";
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
            // Long sentences are keys in their own right. Any change to the English wording
            // elsewhere, even one word, makes the lookup miss and the English text is shown.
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
            // The middle dot and the multiplication sign are part of the key. Replacing them with
            // ASCII look-alikes breaks the match.
            case "Doorbell · five rings" -> "Dzwonek · pięć sygnałów";
            case "Test doorbell · 5 × 2 seconds" -> "Test dzwonka · 5 × 2 sekundy";
            case "Stop ringtone" -> "Zatrzymaj dzwonek";
            case "Ring volume and sound settings" -> "Głośność dzwonka i ustawienia dźwięku";
            case "Doorbell notification settings" -> "Ustawienia powiadomień dzwonka";
            case "Lock-screen call settings" -> "Ustawienia połączeń na ekranie blokady";
            // %1$s is a java.util.Formatter positional specifier and is carried into the Polish
            // text unchanged. If this text is later passed through a formatter with one argument,
            // both languages then take the value in the same slot. Dropping or renumbering it in
            // the translation would lose or misplace that value.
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
            // The apostrophe in this key is the typographic right single quotation mark U+2019,
            // not ASCII ', as in the sticker-space entry below. Text using a straight apostrophe
            // will not match.
            case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes." -> "Przyłóż naklejkę do anteny NFC urządzenia. Trzymaj nieruchomo do końca weryfikacji.";
            case "The link was written and read back from the sticker. The content matches." -> "Link zapisano i ponownie odczytano z naklejki. Treść jest zgodna.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213." -> "Użyj zwykłej naklejki typu 2, już sformatowanej jako NDEF, np. NTAG213.";
            case "Writing was cancelled." -> "Zapis anulowano.";
            case "This sticker is read-only. Use a writable sticker." -> "Ta naklejka jest tylko do odczytu. Użyj zapisywalnej naklejki.";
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
            // {seconds} is a literal brace token here, not a Formatter specifier, and it is copied
            // as-is into the Polish text. Whatever fills it must search for the same braces and
            // name in either language, for example replacing "{seconds}" with "30".
            case "Call limit reached. Try again in {seconds} seconds." -> "Osiągnięto limit połączeń. Spróbuj ponownie za {seconds} sekund.";
            // The same holds for {count}, here and in the unread-messages entry. The token may
            // move within the sentence to follow Polish word order, but its spelling must stay
            // identical.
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
            // This key differs from the earlier NFC status text only by lacking "; nothing has
            // been written". Because matching is exact, each wording needs its own entry.
            case "NFC status is unknown. Check again." -> "Status NFC jest nieznany. Sprawdź ponownie.";
            // Returns the very string that was passed in. Comparing the result with the input by
            // equals tells whether a Polish entry exists, except for keys such as "Status" and
            // "Audio", whose Polish is identical to the English.
            default -> plain;
        };
    }

}
