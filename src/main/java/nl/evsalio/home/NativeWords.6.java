package nl.evsalio.home;

/**
 * Holds the Ukrainian interface text as one string switch keyed by the exact English wording. Any
 * English label that differs by even one character from a case here is shown untranslated.
 */
final class NativeWords {

    /*
     * Maps an English interface label to its Ukrainian text and returns the English label
     * unchanged when no translation is listed.
     */
    private static String uk(String english) {
        // A string switch compares with equals, so a match must be exact to the character,
        // including case, spacing and any trailing full stop. A null argument throws
        // NullPointerException here rather than reaching the default branch. Java rejects
        // duplicate case labels at compile time, so each English key can appear only once.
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
            // "Answer" and "Reply" both map to "Відповісти", as do "Reject" and "Decline", and
            // "Message" and "Messages". The mapping is many-to-one, so the English label cannot be
            // recovered from the Ukrainian text.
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
            case "Connecting" -> "З'єднання";
            // This key ends in the single ellipsis character …, not three full stops. A label
            // typed with "..." would not match and stays in English. The plain "Connecting" above
            // is a separate key with its own text.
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
            // The middle dot · and the multiplication sign × are part of these two keys. A label
            // written with a hyphen or a letter x instead does not match.
            case "Doorbell · five rings" -> "Дверний дзвінок · п'ять сигналів";
            case "Test doorbell · 5 × 2 seconds" -> "Тест дзвінка · 5 × 2 секунди";
            case "Stop ringtone" -> "Зупинити дзвінок";
            case "Ring volume and sound settings" -> "Гучність дзвінка та звук";
            case "Doorbell notification settings" -> "Налаштування сповіщень дверного дзвінка";
            case "Lock-screen call settings" -> "Виклики на заблокованому екрані";
            // The positional placeholder %1$s is copied into the Ukrainian text unchanged. The
            // template must therefore be looked up before String.format fills it in, because an
            // already formatted sentence never matches this key and stays in English.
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
            // The apostrophe in "device’s" is the typographic right single quote, not the ASCII
            // one. The key about the sticker's available space relies on the same character, and
            // an ASCII apostrophe in either label falls through to the default.
            case "Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes." -> "Прикладіть наліпку до NFC-антени пристрою. Тримайте нерухомо до завершення перевірки.";
            case "The link was written and read back from the sticker. The content matches." -> "Посилання записано та зчитано з наліпки. Вміст збігається.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213." -> "Використовуйте звичайну наліпку Type 2, уже відформатовану для NDEF, наприклад NTAG213.";
            case "Writing was cancelled." -> "Запис скасовано.";
            case "This sticker is read-only. Use a writable sticker." -> "Ця наліпка лише для читання. Використайте наліпку з можливістю запису.";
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
            // The {seconds} token is kept verbatim in the translation, so substitution has to
            // happen after this lookup. Passing the filled-in sentence, e.g. with 30 in place of
            // the token, matches nothing and returns the English text.
            case "Call limit reached. Try again in {seconds} seconds." -> "Досягнуто ліміту викликів. Спробуйте знову через {seconds} секунд.";
            // The same rule applies to {count}: translate the template first, then replace the
            // token.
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
            // {count} stays at the start of the Ukrainian text too, so it is still present for
            // replacement after translation.
            case "{count} unread Home messages" -> "{count} непрочитаних повідомлень Home";
            case "Call at your door" -> "Виклик біля ваших дверей";
            case "Use Evsalio yourself" -> "Користуйтеся Evsalio";
            case "NFC status is unknown. Check again." -> "Стан NFC невідомий. Перевірте знову.";
            // Unlisted labels come back as the same string that was passed in, so the caller shows
            // English text and gets no error. This also covers labels that differ from a listed
            // key only in case, spacing or punctuation.
            default -> english;
        };
    }
}
