package nl.evsalio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    /** Per language: "Refresh status" through NativeWords, "Write sticker" through NfcStrings (ro and bg are issue 3's tables). */
    static final String[][] TEXTS = {
        {"nl", "Status vernieuwen", "Sticker schrijven"},
        {"en", "Refresh status", "Write sticker"},
        {"fy", "Status fernije", "Sticker skriuwe"},
        {"de", "Status aktualisieren", "Sticker beschreiben"},
        {"pl", "Odśwież status", "Zapisz naklejkę"},
        {"tr", "Durumu yenile", "Etikete yaz"},
        {"ar", "تحديث الحالة", "كتابة الملصق"},
        {"uk", "Оновити стан", "Записати наліпку"},
        {"ro", "Actualizează starea", "Scrie eticheta"},
        {"bg", "Обновяване на състоянието", "Запис на стикер"},
    };

    @Test
    public void interfaceTextsFollowTheLanguageThePageSets() throws Exception {
        App app = App.start();
        for (String[] text : TEXTS) {
            JSONObject set = new JSONObject(app.page.post("EvsalioLanguage", "{\"v\":1,\"action\":\"set\",\"language\":\"" + text[0] + "\"}")
                    .get(app.page.replies("EvsalioLanguage").size() - 1));
            assertEquals(text[0], set.getString("language"));
            assertEquals(text[1], NativeLocale.word(app.activity, "Status vernieuwen", "Refresh status"));
            assertEquals(text[2], NfcStrings.get(NativeLocale.language(app.activity), "Write sticker"));
            assertTrue(NativeLocale.word(app.activity, "Aandacht: {count}", "Attention: {count}").endsWith(": {count}"));
            // A text no table holds stays English; Dutch is written at the call.
            assertEquals("nl".equals(text[0]) ? "Kopieer korte diagnose" : "Copy short diagnosis",
                    NativeLocale.word(app.activity, "Kopieer korte diagnose", "Copy short diagnosis"));
            assertEquals("Settings", NativeLocale.text(app.activity, R.string.native_settings));
        }
    }
}
