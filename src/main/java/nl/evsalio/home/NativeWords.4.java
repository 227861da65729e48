package nl.evsalio.home;

/**
 * This class holds one lookup table from English interface text to Turkish. The class is final and
 * package-private, and its only method is private, so the table can be reached only from inside
 * this class.
 */
final class NativeWords {

    // Turkish interface text for an English one; texts without a translation are returned unchanged.
    private static String tr(String english) {
        // The switch compares with String.equals, so an entry matches only when every character is
        // identical: case, spacing, final punctuation and the exact Unicode characters all count.
        // A null argument makes the switch throw NullPointerException before any case is tried.
        // Two case labels with the same text do not compile, so each English text can have only
        // one translation here.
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
            // Home and Private stay in English throughout the table as the names of the two link
            // kinds. Here the Turkish possessive ending is attached after an apostrophe.
            case "My Evsalio Home": return "Evsalio Home'um";
            case "My Evsalio Private": return "Evsalio Private'ım";
            case "All": return "Tümü";
            case "Details": return "Ayrıntılar";
            case "Open": return "Aç";
            case "Close": return "Kapat";
            case "Cancel": return "İptal";
            case "Continue": return "Devam";
            case "Back": return "Geri";
            case "Save": return "Kaydet";
            case "Saved": return "Kaydedildi";
            case "Edit": return "Düzenle";
            case "Delete": return "Sil";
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
            case "Answer": return "Yanıtla";
            case "Decline": return "Reddet";
            case "Later": return "Daha sonra";
            // Video maps to itself, so the result is the same as it would be without this entry.
            case "Video": return "Video";
            case "Audio": return "Ses";
            case "Video call": return "Görüntülü arama";
            case "Audio call": return "Sesli arama";
            case "Call": return "Ara";
            case "Calls": return "Aramalar";
            case "Missed calls": return "Cevapsız aramalar";
            // Several English texts share one Turkish word. Hang up and Close both give Kapat,
            // Decline and Reject give Reddet, Answer and Reply give Yanıtla, and Call and Search
            // give Ara. The table therefore cannot be run backwards to recover the English text
            // from the Turkish.
            case "Hang up": return "Kapat";
            case "Connecting": return "Bağlanıyor";
            // This key ends in the single ellipsis character …, not three full stops.
            // "Connecting..." typed with dots does not match and stays English. The entry above
            // without the ellipsis is a separate key.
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
            case "Test doorbell · 5 × 2 seconds": return "Zili test et · 5 × 2 saniye";
            case "Stop ringtone": return "Zil sesini durdur";
            case "Ring volume and sound settings": return "Zil sesi düzeyi ve ses ayarları";
            case "Doorbell notification settings": return "Kapı zili bildirim ayarları";
            case "Lock-screen call settings": return "Kilit ekranı arama ayarları";
            // The positional specifier %1$s must stay in the Turkish text so that passing the
            // result to String.format still inserts the first argument. The Turkish sentence puts
            // the value earlier than the English one does, and the index keeps it tied to the same
            // argument. If the specifier is dropped, the value is silently left out. If it is
            // renumbered to an argument that is not passed, String.format throws.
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
            // The apostrophe in device’s is the typographic right single quotation mark. A caller
            // passing the text with a straight apostrophe misses this entry. The same applies to
            // sticker’s a few entries below.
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
            // The key holds the literal placeholder {seconds}, so it matches only the template
            // before a number is filled in. Text such as "Try again in 30 seconds." does not match
            // and comes back in English. The translation keeps the same placeholder, so replacing
            // {seconds} works on the result in either language.
            case "Call limit reached. Try again in {seconds} seconds.": return "Arama sınırına ulaşıldı. {seconds} saniye sonra tekrar deneyin.";
            // This follows the same rule as the {seconds} entry: the lookup has to use the
            // template with {count} still in it, not the filled-in text.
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
            // The key begins with the {count} placeholder and the translation keeps it, so the
            // number has to be substituted after translating.
            case "{count} unread Home messages": return "{count} okunmamış Home mesajı";
            case "Call at your door": return "Kapınızda arama";
            case "Use Evsalio yourself": return "Evsalio'yı sen de kullan";
            // This shorter wording is a separate key from the longer NFC status text that adds
            // that nothing has been written. Each exact wording needs its own entry.
            case "NFC status is unknown. Check again.": return "NFC durumu bilinmiyor. Tekrar kontrol edin.";
            // Texts without an entry, including the empty string, come back as the same String
            // object that was passed in. A non-null argument therefore never yields null, and the
            // English text appears wherever no translation exists.
            default: return english;
        }
    }

}
