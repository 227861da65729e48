/*
 * A Robolectric test that sets each listed language through the page's EvsalioLanguage message and
 * checks that texts from every source follow it: the NativeLocale word tables, NfcStrings, Android
 * string resources and the doorbell notification channel's name. The languages are set one after
 * another on a single started app, so each check also shows that switching away from the previous
 * language took effect.
 */
package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    /**
     * Per language: "Refresh status" through NativeWords, "Write sticker" through NfcStrings,
     * then the resource texts native_settings and the doorbell channel's name.
     */
    static final String[][] TEXTS = {
        {"nl", "Status vernieuwen", "Sticker schrijven", "Instellingen", "Deurbel"},
        {"en", "Refresh status", "Write sticker", "Settings", "Doorbell"},
        {"fy", "Status fernije", "Sticker skriuwe", "Ynstellingen", "Doarbel"},
        {"de", "Status aktualisieren", "Sticker beschreiben", "Einstellungen", "Türklingel"},
        {"pl", "Odśwież status", "Zapisz naklejkę", "Ustawienia", "Dzwonek"},
        {"tr", "Durumu yenile", "Etikete yaz", "Ayarlar", "Kapı zili"},
        {"ar", "تحديث الحالة", "كتابة الملصق", "الإعدادات", "جرس الباب"},
        {"uk", "Оновити стан", "Записати наліпку", "Налаштування", "Дверний дзвінок"},
        {"ro", "Actualizează starea", "Scrie eticheta", "Setări", "Sonerie"},
        {"bg", "Обновяване на състоянието", "Запис на стикер", "Настройки", "Звънец"},
    };

    @Test
    public void interfaceTextsFollowTheLanguageThePageSets() throws Exception {
        App app = App.start();
        for (String[] text : TEXTS) {
            // Sends a version-1 set message and parses the reply at the last index of
            // replies("EvsalioLanguage"), which is the one for this language.
            JSONObject set = new JSONObject(app.page.post("EvsalioLanguage", "{\"v\":1,\"action\":\"set\",\"language\":\"" + text[0] + "\"}")
                    .get(app.page.replies("EvsalioLanguage").size() - 1));
            assertEquals(text[0], set.getString("language"));
            assertEquals(text[1], NativeLocale.word(app.activity, "Status vernieuwen", "Refresh status"));
            assertEquals(text[2], NfcStrings.get(NativeLocale.language(app.activity), "Write sticker"));
            // Placeholders must survive translation: only the ending ": {count}" is compared, so
            // every language must keep {count} last, after a colon and a space.
            assertTrue(NativeLocale.word(app.activity, "Aandacht: {count}", "Attention: {count}").endsWith(": {count}"));
            // A text no table holds stays English; Dutch is written at the call.
            assertEquals("nl".equals(text[0]) ? "Kopieer korte diagnose" : "Copy short diagnosis",
                    NativeLocale.word(app.activity, "Kopieer korte diagnose", "Copy short diagnosis"));
            assertEquals(text[3], NativeLocale.text(app.activity, R.string.native_settings));
            // The name of the already created doorbell channel must change with the language too,
            // not stay in the language in use when the channel was made.
            assertEquals(text[4], app.activity.getSystemService(NotificationManager.class)
                    .getNotificationChannel(NativeEngine.DOORBELL_CHANNEL).getName());
        }
    }
}
