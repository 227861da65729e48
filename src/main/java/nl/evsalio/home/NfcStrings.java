/*
 * Translates fixed English interface messages for an NFC sticker-writing flow into one of nine
 * languages, chosen by a lowercase language code, and builds the localized prompt for writing an
 * existing link. get is the single entry point: it screens out null input and picks a per-language
 * helper. Each helper matches the whole English sentence exactly and returns its translation, or
 * returns the English sentence itself when nothing matches. confirmation calls get with a template
 * key and then fills its {kind} and {url} placeholders. Nothing is cached or shared between calls,
 * so every lookup depends only on its arguments.
 */
package nl.evsalio.home;

/**
 * Holds only static lookups. Being final, together with the private constructor below, keeps the
 * class from being subclassed or created from outside, so callers always use the package-private
 * static methods.
 */
final class NfcStrings {
    /**
     * Private so no instance can be made from outside the class; there is no per-instance state
     * for one to carry.
     */
    private NfcStrings() {
    }

    /**
     * Returns the translation of englishKey for language, falling back to English at every level.
     * A null key gives an empty string, and a null or unrecognised language gives the key back. A
     * recognised language whose helper lacks the key also gives the key back. For example,
     * get("pl", "Cancel") routes to pl and returns its literal, while get("fr", "Cancel") and
     * get("pl", "Some new text") both return their English input unchanged. The result is never
     * null, because every helper returns either a literal or its non-null key.
     */
    static String get(String language, String englishKey) {
        // Checked first so a null key yields an empty string instead of reaching a string switch,
        // which throws NullPointerException on a null selector. Because of this check, the helpers
        // never receive null.
        if (englishKey == null) {
            return "";
        }
        // A null language skips translation and returns the key as is, so English is the default.
        // Without this check, the switch below would throw NullPointerException.
        if (language == null) {
            return englishKey;
        }
        // Matching uses String.equals, so it is exact and case-sensitive: "DE", "de-DE" or " de"
        // all fall to the default branch and get English. Only the nine lowercase codes listed
        // here reach a translation helper.
        switch (language) {
            case "de":
                return de(englishKey);
            case "nl":
                return nl(englishKey);
            case "fy":
                return fy(englishKey);
            case "uk":
                return uk(englishKey);
            case "pl":
                return pl(englishKey);
            case "ro":
                return ro(englishKey);
            case "bg":
                return bg(englishKey);
            case "tr":
                return tr(englishKey);
            case "ar":
                return ar(englishKey);
            // Any other code, including an empty string, returns the English key. Adding a
            // language therefore needs both a new case here and a new helper carrying every key.
            default:
                return englishKey;
        }
    }

    /**
     * Maps each known English sentence to its "nl" text by whole-string equality. The caller's key
     * must be identical, character for character, to the case label. A straight apostrophe where
     * the label has U+2019, or three periods where it has U+2026, misses every case and gets
     * English back.
     */
    private static String nl(String key) {
        switch (key) {
            // Each case returns a fixed literal; no helper formats or joins strings, so the one
            // message with placeholders is completed only by confirmation.
            case "NFC unavailable":
                return "NFC niet beschikbaar";
            case "This device does not support NFC.":
                return "Dit apparaat ondersteunt geen NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                return "Zet NFC aan in de Android-instellingen en kies daarna opnieuw Schrijf NFC.";
            case "Write NFC sticker":
                return "NFC-sticker schrijven";
            case "Write sticker":
                return "Sticker schrijven";
            case "Cancel":
                return "Annuleren";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC staat uit. Zet NFC aan en probeer opnieuw.";
            // This key contains U+2019, a typographic apostrophe. A lookup with an ASCII
            // apostrophe in that position is a different string and falls through to the default
            // branch.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "Haal de sticker even weg en houd dezelfde sticker opnieuw tegen het NFC-punt van dit apparaat.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "Haal de sticker eerst weg als hij al tegen de telefoon zit. Houd hem daarna tegen het NFC-punt en stil tot de controle klaar is.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "Haal de sticker weg en tik dezelfde sticker opnieuw aan. Er wordt alleen gelezen, niet opnieuw geschreven.";
            case "NFC could not start. Try again.":
                return "NFC kon niet starten. Probeer opnieuw.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "De vorige NFC-controle wordt nog afgesloten. Probeer daarna opnieuw.";
            // U+2026 is a single ellipsis character, not three periods, and both the key and the
            // translation carry it. Because the key match is exact, callers must pass the same
            // character.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "Schrijven en teruglezen\u2026 Houd de sticker stil.";
            case "NFC is still busy. Try again.":
                return "NFC is nog bezig. Probeer opnieuw.";
            case "Replace existing sticker content?":
                return "Bestaande stickerinhoud vervangen?";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "Deze sticker bevat al gegevens. Vervangen wist die inhoud. Je Brimlo-link komt ervoor in de plaats.";
            case "Replace":
                return "Vervangen";
            case "The link was written and read back from the sticker. The content matches.":
                return "De link is geschreven en opnieuw van de sticker gelezen. De inhoud klopt.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "Deze link stond al op de sticker. De inhoud is opnieuw gelezen en klopt.";
            case "Sticker needs verification":
                return "Sticker nog controleren";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "De schrijfopdracht is afgerond, maar de inhoud kon niet worden teruggelezen. Controleer met een nieuwe tik; er wordt niet opnieuw geschreven.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                return "De verbinding werd onderbroken. De sticker kan al geschreven zijn. Controleer met een nieuwe tik, zonder opnieuw te schrijven.";
            case "Verify only":
                return "Alleen controleren";
            case "Close":
                return "Sluiten";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "De gelezen inhoud komt niet overeen. Er is bij deze controle niets geschreven. Kies bewust opnieuw Schrijf NFC om opnieuw te schrijven.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "Dit is een andere sticker of de inhoud is veranderd. Er is niets vervangen. Begin opnieuw.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "Gebruik een gewone, NDEF-ingestelde Type 2-sticker, bijvoorbeeld een NTAG213.";
            case "This sticker is read-only. Use a writable sticker.":
                return "Deze sticker is alleen-lezen. Gebruik een beschrijfbare sticker.";
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "De volledige link past niet in de beschikbare ruimte van deze sticker.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "De schrijfcontrole is niet afgerond. De sticker kan gewijzigd zijn. Lees hem opnieuw of start de schrijfactie opnieuw om de inhoud te controleren.";
            case "Writing was cancelled.":
                return "De schrijfactie is geannuleerd.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "De sticker kon niet volledig worden gelezen. Houd hem stil en probeer opnieuw.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "De NFC-controle is verlopen. Kies Schrijf NFC om opnieuw te beginnen.";
            case "Done":
                return "Gereed";
            case "NFC verified":
                return "NFC gecontroleerd";
            case "NFC sticker":
                return "NFC-sticker";
            // The translation keeps the {kind} and {url} tokens unchanged, along with the two line
            // breaks, because confirmation searches for those exact tokens after the lookup. A
            // translation that renamed or dropped a token would leave it unfilled, or lose that
            // value from the prompt.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "Schrijf deze bestaande {kind}-link op je sticker:\n\n{url}";
            // Unmatched keys come back unchanged, so a newly introduced English message shows in
            // English for this language until a case is added here.
            default:
                return key;
        }
    }

    /**
     * Uses the same exact-match scheme for the "fy" code. Each helper is a separate switch, so a
     * key added or reworded in one helper is not picked up by the others. Every helper needs its
     * own case, or that language shows English for the message.
     */
    private static String fy(String key) {
        switch (key) {
            case "NFC unavailable":
                return "NFC net beskikber";
            case "This device does not support NFC.":
                return "Dit apparaat stipet gjin NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                // The English key here is matched as a whole sentence. Rewording even one word of
                // it on the calling side stops this case from matching.
                return "Skeakelje NFC yn by de Android-ynstellingen en kies d\u00earnei opnij Skriuw NFC.";
            case "Write NFC sticker":
                return "NFC-sticker skriuwe";
            case "Write sticker":
                return "Sticker skriuwe";
            case "Cancel":
                return "Ofbrekke";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC stiet \u00fat. Skeakelje NFC yn en besykje it opnij.";
            // Another key containing U+2019; it matches only a caller string built with that same
            // character.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "Helje de sticker efkes fuort en h\u00e2ld deselde sticker opnij tsjin it NFC-punt fan dit apparaat.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "Helje de sticker earst fuort as dy al tsjin de telefoan sit. H\u00e2ld him d\u00earnei tsjin it NFC-punt en stil oant de kontr\u00f4le klear is.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "Helje de sticker fuort en tik deselde sticker opnij oan. Der wurdt allinnich l\u00eazen, net opnij skreaun.";
            case "NFC could not start. Try again.":
                return "NFC koe net starte. Besykje it opnij.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "De foarige NFC-kontr\u00f4le wurdt noch \u00f4fsletten. Besykje it d\u00earnei opnij.";
            // Both the key and the returned text use the single ellipsis character U+2026, as in
            // every helper's version of this message.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "Skriuwe en weroml\u00eaze\u2026 H\u00e2ld de sticker stil.";
            case "NFC is still busy. Try again.":
                return "NFC is noch dwaande. Besykje it opnij.";
            case "Replace existing sticker content?":
                return "Besteande ynh\u00e2ld fan de sticker ferfange?";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "Dizze sticker befettet al gegevens. Ferfangen wisket dy ynh\u00e2ld en set dyn Brimlo-keppeling derfoar yn it plak.";
            case "Replace":
                return "Ferfange";
            case "The link was written and read back from the sticker. The content matches.":
                return "De keppeling is skreaun en wer fan de sticker l\u00eazen. De ynh\u00e2ld komt oerien.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "Dizze keppeling stie al op de sticker. De ynh\u00e2ld is opnij l\u00eazen en komt oerien.";
            case "Sticker needs verification":
                return "Sticker noch kontrolearje";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "It skriuwen is klear, mar de ynh\u00e2ld koe net weroml\u00eazen wurde. Kontrolearje mei in nije tik; der wurdt net opnij skreaun.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                return "De ferbining is \u00fbnderbrutsen. De sticker kin al skreaun w\u00eaze. Kontrolearje mei in nije tik, s\u00fbnder opnij te skriuwen.";
            case "Verify only":
                return "Allinnich kontrolearje";
            case "Close":
                return "Slute";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "De l\u00eazen ynh\u00e2ld komt net oerien. Dizze kontr\u00f4le hat neat skreaun. Kies bewust opnij Skriuw NFC om nochris te skriuwen.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "Dit is in oare sticker of de ynh\u00e2ld is feroare. Der is neat ferfongen. Begjin opnij.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "Br\u00fbk in gewoane Type 2-sticker dy't al foar NDEF ynsteld is, bygelyks in NTAG213.";
            case "This sticker is read-only. Use a writable sticker.":
                return "Dizze sticker is allinnich-l\u00eazen. Br\u00fbk in beskriuwbere sticker.";
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "De folsleine keppeling past net yn de beskikbere romte fan dizze sticker.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "De skriuwkontr\u00f4le is net klear. De sticker kin feroare w\u00eaze. L\u00eas him opnij of begjin it skriuwen opnij om de ynh\u00e2ld te kontrolearjen.";
            case "Writing was cancelled.":
                return "It skriuwen is \u00f4fbrutsen.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "De sticker koe net folslein l\u00eazen wurde. H\u00e2ld him stil en besykje it opnij.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "De NFC-kontr\u00f4le is ferr\u00fbn. Kies Skriuw NFC om opnij te begjinnen.";
            case "Done":
                return "Klear";
            case "NFC verified":
                return "NFC kontrolearre";
            case "NFC sticker":
                return "NFC-sticker";
            // {kind} and {url} stay verbatim here too, because confirmation finds them with
            // String.replace after the lookup.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "Skriuw dizze besteande {kind}-keppeling op dyn sticker:\n\n{url}";
            // Falls back to the English key, so the result for any non-null key is never null.
            default:
                return key;
        }
    }

    /**
     * Case labels are compile-time constants, so a duplicate key inside this switch is rejected
     * when compiling. A misspelt key, by contrast, compiles and simply never matches.
     */
    private static String pl(String key) {
        switch (key) {
            case "NFC unavailable":
                return "NFC niedost\u0119pne";
            case "This device does not support NFC.":
                return "To urz\u0105dzenie nie obs\u0142uguje NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                return "W\u0142\u0105cz NFC w ustawieniach Androida, a nast\u0119pnie ponownie wybierz Zapisz NFC.";
            case "Write NFC sticker":
                return "Zapisz naklejk\u0119 NFC";
            case "Write sticker":
                return "Zapisz naklejk\u0119";
            case "Cancel":
                return "Anuluj";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC jest wy\u0142\u0105czone. W\u0142\u0105cz NFC i spr\u00f3buj ponownie.";
            // As with the other copies of this message, the U+2019 in the key must match the
            // caller's character exactly for the lookup to succeed.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "Odsu\u0144 naklejk\u0119 na chwil\u0119, a nast\u0119pnie ponownie przy\u0142\u00f3\u017c t\u0119 sam\u0105 naklejk\u0119 do anteny NFC urz\u0105dzenia.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "Najpierw odsu\u0144 naklejk\u0119, je\u015bli ju\u017c dotyka telefonu. Nast\u0119pnie przy\u0142\u00f3\u017c j\u0105 do anteny NFC i trzymaj nieruchomo do zako\u0144czenia weryfikacji.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "Odsu\u0144 naklejk\u0119 i ponownie przy\u0142\u00f3\u017c t\u0119 sam\u0105 naklejk\u0119. Zostanie tylko odczytana, bez ponownego zapisu.";
            case "NFC could not start. Try again.":
                return "Nie uda\u0142o si\u0119 uruchomi\u0107 NFC. Spr\u00f3buj ponownie.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "Poprzednia kontrola NFC jest jeszcze zamykana. Spr\u00f3buj ponownie po jej zako\u0144czeniu.";
            // The key ends its first clause with U+2026; if the calling side types three dots
            // instead, this case is skipped.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "Zapisywanie i odczyt kontrolny\u2026 Trzymaj naklejk\u0119 nieruchomo.";
            case "NFC is still busy. Try again.":
                return "NFC jest nadal zaj\u0119te. Spr\u00f3buj ponownie.";
            case "Replace existing sticker content?":
                return "Zast\u0105pi\u0107 istniej\u0105c\u0105 zawarto\u015b\u0107 naklejki?";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "Ta naklejka zawiera ju\u017c dane. Zast\u0105pienie usunie t\u0119 zawarto\u015b\u0107 i zapisze w jej miejsce Tw\u00f3j link Brimlo.";
            case "Replace":
                return "Zast\u0105p";
            case "The link was written and read back from the sticker. The content matches.":
                return "Link zosta\u0142 zapisany i ponownie odczytany z naklejki. Zawarto\u015b\u0107 jest zgodna.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "Ten link by\u0142 ju\u017c na naklejce. Zawarto\u015b\u0107 zosta\u0142a ponownie odczytana i jest zgodna.";
            case "Sticker needs verification":
                return "Naklejka wymaga weryfikacji";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "Zapis zosta\u0142 zako\u0144czony, ale nie uda\u0142o si\u0119 odczyta\u0107 zawarto\u015bci. Przy\u0142\u00f3\u017c naklejk\u0119 ponownie, aby j\u0105 sprawdzi\u0107; nie zostanie ponownie zapisana.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                return "Po\u0142\u0105czenie zosta\u0142o przerwane. Naklejka mo\u017ce by\u0107 ju\u017c zapisana. Przy\u0142\u00f3\u017c j\u0105 ponownie, aby sprawdzi\u0107 zawarto\u015b\u0107 bez ponownego zapisu.";
            case "Verify only":
                return "Tylko sprawd\u017a";
            case "Close":
                return "Zamknij";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "Zawarto\u015b\u0107 nie jest zgodna. Ta kontrola niczego nie zapisa\u0142a. Aby rozpocz\u0105\u0107 nowy zapis, \u015bwiadomie wybierz ponownie Zapisz NFC.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "To inna naklejka lub jej zawarto\u015b\u0107 si\u0119 zmieni\u0142a. Nic nie zosta\u0142o zast\u0105pione. Zacznij ponownie.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "U\u017cyj zwyk\u0142ej naklejki typu 2, ju\u017c sformatowanej dla NDEF, na przyk\u0142ad NTAG213.";
            case "This sticker is read-only. Use a writable sticker.":
                return "Ta naklejka jest tylko do odczytu. U\u017cyj naklejki z mo\u017cliwo\u015bci\u0105 zapisu.";
            // The U+2019 in this key must also appear in the caller's string for the lookup to
            // succeed.
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "Ca\u0142y link nie mie\u015bci si\u0119 w dost\u0119pnej pami\u0119ci tej naklejki.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "Weryfikacja zapisu nie zosta\u0142a zako\u0144czona. Naklejka mog\u0142a si\u0119 zmieni\u0107. Odczytaj j\u0105 ponownie lub rozpocznij zapis od nowa, aby sprawdzi\u0107 zawarto\u015b\u0107.";
            case "Writing was cancelled.":
                return "Zapisywanie zosta\u0142o anulowane.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "Nie uda\u0142o si\u0119 odczyta\u0107 ca\u0142ej naklejki. Trzymaj j\u0105 nieruchomo i spr\u00f3buj ponownie.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "Up\u0142yn\u0105\u0142 czas kontroli NFC. Wybierz Zapisz NFC, aby zacz\u0105\u0107 ponownie.";
            case "Done":
                return "Gotowe";
            case "NFC verified":
                return "NFC zweryfikowane";
            case "NFC sticker":
                return "Naklejka NFC";
            // The tokens may sit in a different position than in English. confirmation replaces by
            // token rather than by position, so word order can change freely per language.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "Zapisz ten istniej\u0105cy link {kind} na naklejce:\n\n{url}";
            // Unknown keys return English here as in every helper.
            default:
                return key;
        }
    }

    /**
     * Serves the "tr" code. Nothing in this class calls toLowerCase or toUpperCase, so the dotted
     * and dotless i characters in these literals pass through untouched, and no locale-dependent
     * case mapping affects either the code selection or the keys.
     */
    private static String tr(String key) {
        switch (key) {
            case "NFC unavailable":
                return "NFC kullan\u0131lam\u0131yor";
            case "This device does not support NFC.":
                return "Bu cihaz NFC desteklemiyor.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                return "Android ayarlar\u0131nda NFC \u00f6zelli\u011fini a\u00e7\u0131n, ard\u0131ndan yeniden NFC yaz se\u00e7ene\u011fini se\u00e7in.";
            case "Write NFC sticker":
                return "NFC etiketine yaz";
            case "Write sticker":
                return "Etikete yaz";
            case "Cancel":
                return "\u0130ptal";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC kapal\u0131. NFC \u00f6zelli\u011fini a\u00e7\u0131p tekrar deneyin.";
            // The key holds U+2019; an ASCII apostrophe in the caller's text selects the default
            // branch instead.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "Etiketi k\u0131sa s\u00fcre uzakla\u015ft\u0131r\u0131n, ard\u0131ndan ayn\u0131 etiketi bu cihaz\u0131n NFC antenine yeniden tutun.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "Etiket zaten telefona temas ediyorsa \u00f6nce uzakla\u015ft\u0131r\u0131n. Ard\u0131ndan NFC antenine tutun ve do\u011frulama bitene kadar sabit tutun.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "Etiketi uzakla\u015ft\u0131r\u0131p ayn\u0131 etiketi yeniden okutun. Yaln\u0131zca okunur; yeniden yaz\u0131lmaz.";
            case "NFC could not start. Try again.":
                return "NFC ba\u015flat\u0131lamad\u0131. Tekrar deneyin.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "\u00d6nceki NFC kontrol\u00fc h\u00e2l\u00e2 kapat\u0131l\u0131yor. Ard\u0131ndan tekrar deneyin.";
            // The U+2026 in the key is one character, so the key's length and content differ from
            // a version written with three periods.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "Yaz\u0131l\u0131yor ve geri okunuyor\u2026 Etiketi sabit tutun.";
            case "NFC is still busy. Try again.":
                return "NFC h\u00e2l\u00e2 me\u015fgul. Tekrar deneyin.";
            case "Replace existing sticker content?":
                return "Etiketin mevcut i\u00e7eri\u011fi de\u011fi\u015ftirilsin mi?";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "Bu etiket zaten veri i\u00e7eriyor. De\u011fi\u015ftirmek mevcut i\u00e7eri\u011fi siler ve yerine Brimlo ba\u011flant\u0131n\u0131z\u0131 yazar.";
            case "Replace":
                return "De\u011fi\u015ftir";
            case "The link was written and read back from the sticker. The content matches.":
                return "Ba\u011flant\u0131 yaz\u0131ld\u0131 ve etiketten geri okundu. \u0130\u00e7erik e\u015fle\u015fiyor.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "Bu ba\u011flant\u0131 zaten etiketteydi. \u0130\u00e7erik yeniden okundu ve e\u015fle\u015fiyor.";
            case "Sticker needs verification":
                return "Etiketin do\u011frulanmas\u0131 gerekiyor";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "Yazma tamamland\u0131 ancak i\u00e7erik geri okunamad\u0131. Etiketi yeniden okutarak do\u011frulay\u0131n; yeniden yaz\u0131lmaz.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                return "Ba\u011flant\u0131 kesildi. Etikete yaz\u0131lm\u0131\u015f olabilir. Yeniden yazmadan do\u011frulamak i\u00e7in etiketi tekrar okutun.";
            case "Verify only":
                return "Yaln\u0131zca do\u011frula";
            case "Close":
                return "Kapat";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "\u0130\u00e7erik e\u015fle\u015fmiyor. Bu kontrol s\u0131ras\u0131nda hi\u00e7bir \u015fey yaz\u0131lmad\u0131. Yeni bir yazma i\u015flemi ba\u015flatmak i\u00e7in bilin\u00e7li olarak yeniden NFC yaz se\u00e7ene\u011fini se\u00e7in.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "Bu ba\u015fka bir etiket veya i\u00e7eri\u011fi de\u011fi\u015fti. Hi\u00e7bir \u015fey de\u011fi\u015ftirilmedi. Yeniden ba\u015flay\u0131n.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "NTAG213 gibi, NDEF i\u00e7in \u00f6nceden bi\u00e7imlendirilmi\u015f normal bir Tip 2 etiket kullan\u0131n.";
            case "This sticker is read-only. Use a writable sticker.":
                return "Bu etiket salt okunur. Yaz\u0131labilir bir etiket kullan\u0131n.";
            // Exact-match key with a typographic apostrophe, as in the other helpers.
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "Ba\u011flant\u0131n\u0131n tamam\u0131 bu etiketin kullan\u0131labilir alan\u0131na s\u0131\u011fm\u0131yor.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "Yazma do\u011frulamas\u0131 tamamlanmad\u0131. Etiket de\u011fi\u015fmi\u015f olabilir. \u0130\u00e7eri\u011fi kontrol etmek i\u00e7in yeniden okuyun veya yazma i\u015flemini yeniden ba\u015flat\u0131n.";
            case "Writing was cancelled.":
                return "Yazma iptal edildi.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "Etiket tamamen okunamad\u0131. Sabit tutup tekrar deneyin.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "NFC kontrol\u00fcn\u00fcn s\u00fcresi doldu. Yeniden ba\u015flamak i\u00e7in NFC yaz se\u00e7ene\u011fini se\u00e7in.";
            case "Done":
                return "Bitti";
            case "NFC verified":
                return "NFC do\u011fruland\u0131";
            case "NFC sticker":
                return "NFC etiketi";
            // Here {kind} comes before the word for link and {url} follows the blank line;
            // String.replace fills each token wherever it sits.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "Mevcut {kind} ba\u011flant\u0131s\u0131n\u0131 etiketinize yaz\u0131n:\n\n{url}";
            // Returns the key unchanged when no case matches.
            default:
                return key;
        }
    }

    private static String ar(String key) {
        switch (key) {
            case "NFC unavailable":
                return "NFC \u063a\u064a\u0631 \u0645\u062a\u0627\u062d";
            case "This device does not support NFC.":
                return "\u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0627 \u064a\u062f\u0639\u0645 NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                return "\u0641\u0639\u0651\u0644 NFC \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a Android\u060c \u062b\u0645 \u0627\u062e\u062a\u0631 \u0643\u062a\u0627\u0628\u0629 NFC \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.";
            case "Write NFC sticker":
                return "\u0643\u062a\u0627\u0628\u0629 \u0645\u0644\u0635\u0642 NFC";
            case "Write sticker":
                return "\u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0645\u0644\u0635\u0642";
            case "Cancel":
                return "\u0625\u0644\u063a\u0627\u0621";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC \u0645\u062a\u0648\u0642\u0641. \u0641\u0639\u0651\u0644\u0647 \u0648\u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.";
            // The English key keeps its U+2019 even though the returned text is in another script;
            // only the key side takes part in matching.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "\u0623\u0628\u0639\u062f \u0627\u0644\u0645\u0644\u0635\u0642 \u0642\u0644\u064a\u0644\u064b\u0627\u060c \u062b\u0645 \u0642\u0631\u0651\u0628 \u0627\u0644\u0645\u0644\u0635\u0642 \u0646\u0641\u0633\u0647 \u0645\u0646 \u0647\u0648\u0627\u0626\u064a NFC \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "\u0623\u0628\u0639\u062f \u0627\u0644\u0645\u0644\u0635\u0642 \u0623\u0648\u0644\u064b\u0627 \u0625\u0630\u0627 \u0643\u0627\u0646 \u064a\u0644\u0627\u0645\u0633 \u0627\u0644\u0647\u0627\u062a\u0641. \u062b\u0645 \u0636\u0639\u0647 \u0642\u0631\u0628 \u0647\u0648\u0627\u0626\u064a NFC \u0648\u062b\u0628\u0651\u062a\u0647 \u062d\u062a\u0649 \u064a\u0646\u062a\u0647\u064a \u0627\u0644\u062a\u062d\u0642\u0642.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "\u0623\u0628\u0639\u062f \u0627\u0644\u0645\u0644\u0635\u0642 \u062b\u0645 \u0642\u0631\u0651\u0628 \u0627\u0644\u0645\u0644\u0635\u0642 \u0646\u0641\u0633\u0647 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649. \u0633\u062a\u062a\u0645 \u0627\u0644\u0642\u0631\u0627\u0621\u0629 \u0641\u0642\u0637\u060c \u062f\u0648\u0646 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0643\u062a\u0627\u0628\u0629.";
            case "NFC could not start. Try again.":
                return "\u062a\u0639\u0630\u0651\u0631 \u0628\u062f\u0621 NFC. \u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "\u0644\u0627 \u064a\u0632\u0627\u0644 \u0641\u062d\u0635 NFC \u0627\u0644\u0633\u0627\u0628\u0642 \u0642\u064a\u062f \u0627\u0644\u0625\u063a\u0644\u0627\u0642. \u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649 \u0628\u0639\u062f \u0630\u0644\u0643.";
            // Key with U+2026; the caller must pass the single ellipsis character for this case to
            // hit.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "\u062c\u0627\u0631\u064d \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0648\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629\u2026 \u062b\u0628\u0651\u062a \u0627\u0644\u0645\u0644\u0635\u0642.";
            case "NFC is still busy. Try again.":
                return "\u0644\u0627 \u064a\u0632\u0627\u0644 NFC \u0645\u0634\u063a\u0648\u0644\u064b\u0627. \u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.";
            case "Replace existing sticker content?":
                return "\u0647\u0644 \u062a\u0631\u064a\u062f \u0627\u0633\u062a\u0628\u062f\u0627\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0627\u0644\u0645\u0648\u062c\u0648\u062f \u0639\u0644\u0649 \u0627\u0644\u0645\u0644\u0635\u0642\u061f";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "\u064a\u062d\u062a\u0648\u064a \u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0635\u0642 \u0639\u0644\u0649 \u0628\u064a\u0627\u0646\u0627\u062a \u0628\u0627\u0644\u0641\u0639\u0644. \u0633\u064a\u0624\u062f\u064a \u0627\u0644\u0627\u0633\u062a\u0628\u062f\u0627\u0644 \u0625\u0644\u0649 \u062d\u0630\u0641 \u0630\u0644\u0643 \u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0648\u0643\u062a\u0627\u0628\u0629 \u0631\u0627\u0628\u0637 Brimlo \u0645\u0643\u0627\u0646\u0647.";
            case "Replace":
                return "\u0627\u0633\u062a\u0628\u062f\u0627\u0644";
            case "The link was written and read back from the sticker. The content matches.":
                return "\u062a\u0645\u062a \u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0631\u0627\u0628\u0637 \u0648\u0625\u0639\u0627\u062f\u0629 \u0642\u0631\u0627\u0621\u062a\u0647 \u0645\u0646 \u0627\u0644\u0645\u0644\u0635\u0642. \u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0645\u0637\u0627\u0628\u0642.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "\u0647\u0630\u0627 \u0627\u0644\u0631\u0627\u0628\u0637 \u0645\u0648\u062c\u0648\u062f \u0639\u0644\u0649 \u0627\u0644\u0645\u0644\u0635\u0642 \u0628\u0627\u0644\u0641\u0639\u0644. \u062a\u0645\u062a \u0625\u0639\u0627\u062f\u0629 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0648\u0647\u0648 \u0645\u0637\u0627\u0628\u0642.";
            case "Sticker needs verification":
                return "\u0627\u0644\u0645\u0644\u0635\u0642 \u064a\u062d\u062a\u0627\u062c \u0625\u0644\u0649 \u0627\u0644\u062a\u062d\u0642\u0642";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "\u0627\u0643\u062a\u0645\u0644\u062a \u0627\u0644\u0643\u062a\u0627\u0628\u0629\u060c \u0644\u0643\u0646 \u062a\u0639\u0630\u0651\u0631\u062a \u0625\u0639\u0627\u062f\u0629 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u062d\u062a\u0648\u0649. \u0642\u0631\u0651\u0628 \u0627\u0644\u0645\u0644\u0635\u0642 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649 \u0644\u0644\u062a\u062d\u0642\u0642\u061b \u0644\u0646 \u062a\u062a\u0645 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0643\u062a\u0627\u0628\u0629.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                return "\u0627\u0646\u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644. \u0642\u062f \u062a\u0643\u0648\u0646 \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0639\u0644\u0649 \u0627\u0644\u0645\u0644\u0635\u0642 \u0642\u062f \u062a\u0645\u062a \u0628\u0627\u0644\u0641\u0639\u0644. \u0642\u0631\u0651\u0628\u0647 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649 \u0644\u0644\u062a\u062d\u0642\u0642 \u062f\u0648\u0646 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0643\u062a\u0627\u0628\u0629.";
            case "Verify only":
                return "\u0627\u0644\u062a\u062d\u0642\u0642 \u0641\u0642\u0637";
            case "Close":
                return "\u0625\u063a\u0644\u0627\u0642";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "\u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u063a\u064a\u0631 \u0645\u0637\u0627\u0628\u0642. \u0644\u0645 \u064a\u0643\u062a\u0628 \u0647\u0630\u0627 \u0627\u0644\u0641\u062d\u0635 \u0623\u064a \u0634\u064a\u0621. \u0644\u0628\u062f\u0621 \u0643\u062a\u0627\u0628\u0629 \u062c\u062f\u064a\u062f\u0629\u060c \u0627\u062e\u062a\u0631 \u0643\u062a\u0627\u0628\u0629 NFC \u0645\u0631\u0629 \u0623\u062e\u0631\u0649 \u0639\u0646 \u0642\u0635\u062f.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "\u0647\u0630\u0627 \u0645\u0644\u0635\u0642 \u0622\u062e\u0631 \u0623\u0648 \u0623\u0646 \u0645\u062d\u062a\u0648\u0627\u0647 \u0642\u062f \u062a\u063a\u064a\u0651\u0631. \u0644\u0645 \u064a\u062a\u0645 \u0627\u0633\u062a\u0628\u062f\u0627\u0644 \u0634\u064a\u0621. \u0627\u0628\u062f\u0623 \u0645\u0646 \u062c\u062f\u064a\u062f.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "\u0627\u0633\u062a\u062e\u062f\u0645 \u0645\u0644\u0635\u0642\u064b\u0627 \u0639\u0627\u062f\u064a\u064b\u0627 \u0645\u0646 \u0627\u0644\u0646\u0648\u0639 2 \u0645\u0647\u064a\u0651\u0623\u064b \u0645\u0633\u0628\u0642\u064b\u0627 \u0644\u0640 NDEF\u060c \u0645\u062b\u0644 NTAG213.";
            case "This sticker is read-only. Use a writable sticker.":
                return "\u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0635\u0642 \u0644\u0644\u0642\u0631\u0627\u0621\u0629 \u0641\u0642\u0637. \u0627\u0633\u062a\u062e\u062f\u0645 \u0645\u0644\u0635\u0642\u064b\u0627 \u0642\u0627\u0628\u0644\u064b\u0627 \u0644\u0644\u0643\u062a\u0627\u0628\u0629.";
            // Exact-match key containing U+2019, like its counterparts in the other helpers.
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "\u0627\u0644\u0631\u0627\u0628\u0637 \u0627\u0644\u0643\u0627\u0645\u0644 \u0644\u0627 \u064a\u062a\u0651\u0633\u0639 \u0641\u064a \u0627\u0644\u0645\u0633\u0627\u062d\u0629 \u0627\u0644\u0645\u062a\u0627\u062d\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0635\u0642.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "\u0644\u0645 \u064a\u0643\u062a\u0645\u0644 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0643\u062a\u0627\u0628\u0629. \u0631\u0628\u0645\u0627 \u062a\u063a\u064a\u0651\u0631 \u0627\u0644\u0645\u0644\u0635\u0642. \u0623\u0639\u062f \u0642\u0631\u0627\u0621\u062a\u0647 \u0623\u0648 \u0627\u0628\u062f\u0623 \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0645\u0646 \u062c\u062f\u064a\u062f \u0644\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0645\u062d\u062a\u0648\u0649.";
            case "Writing was cancelled.":
                return "\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0643\u062a\u0627\u0628\u0629.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "\u062a\u0639\u0630\u0651\u0631\u062a \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u0644\u0635\u0642 \u0628\u0627\u0644\u0643\u0627\u0645\u0644. \u062b\u0628\u0651\u062a\u0647 \u0648\u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "\u0627\u0646\u062a\u0647\u062a \u0645\u0647\u0644\u0629 \u0641\u062d\u0635 NFC. \u0627\u062e\u062a\u0631 \u0643\u062a\u0627\u0628\u0629 NFC \u0644\u0644\u0628\u062f\u0621 \u0645\u0646 \u062c\u062f\u064a\u062f.";
            case "Done":
                return "\u062a\u0645";
            case "NFC verified":
                return "\u062a\u0645 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 NFC";
            case "NFC sticker":
                return "\u0645\u0644\u0635\u0642 NFC";
            // The {kind} and {url} tokens stay in ASCII inside the escaped text, so String.replace
            // in confirmation finds them whatever script surrounds them.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "\u0627\u0643\u062a\u0628 \u0631\u0627\u0628\u0637 {kind} \u0627\u0644\u062d\u0627\u0644\u064a \u0639\u0644\u0649 \u0645\u0644\u0635\u0642\u0643:\n\n{url}";
            // Unmatched keys fall back to English.
            default:
                return key;
        }
    }

    /**
     * Reached only through get, which has already rejected a null key, so this switch needs no
     * null guard of its own.
     */
    private static String uk(String key) {
        switch (key) {
            case "NFC unavailable":
                return "NFC \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0438\u0439";
            case "This device does not support NFC.":
                return "\u0426\u0435\u0439 \u043f\u0440\u0438\u0441\u0442\u0440\u0456\u0439 \u043d\u0435 \u043f\u0456\u0434\u0442\u0440\u0438\u043c\u0443\u0454 NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                return "\u0423\u0432\u0456\u043c\u043a\u043d\u0456\u0442\u044c NFC \u0443 \u043d\u0430\u043b\u0430\u0448\u0442\u0443\u0432\u0430\u043d\u043d\u044f\u0445 Android, \u0430 \u043f\u043e\u0442\u0456\u043c \u0437\u043d\u043e\u0432\u0443 \u0432\u0438\u0431\u0435\u0440\u0456\u0442\u044c \u0417\u0430\u043f\u0438\u0441\u0430\u0442\u0438 NFC.";
            case "Write NFC sticker":
                return "\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u0438 NFC-\u043d\u0430\u043b\u0456\u043f\u043a\u0443";
            case "Write sticker":
                return "\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u0438 \u043d\u0430\u043b\u0456\u043f\u043a\u0443";
            case "Cancel":
                return "\u0421\u043a\u0430\u0441\u0443\u0432\u0430\u0442\u0438";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC \u0432\u0438\u043c\u043a\u043d\u0435\u043d\u043e. \u0423\u0432\u0456\u043c\u043a\u043d\u0456\u0442\u044c NFC \u0456 \u0441\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0449\u0435 \u0440\u0430\u0437.";
            // The key's U+2019 must be matched exactly; the same message with a straight
            // apostrophe would return English.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "\u041d\u0435\u043d\u0430\u0434\u043e\u0432\u0433\u043e \u0432\u0456\u0434\u0432\u0435\u0434\u0456\u0442\u044c \u043d\u0430\u043b\u0456\u043f\u043a\u0443, \u0430 \u043f\u043e\u0442\u0456\u043c \u0437\u043d\u043e\u0432\u0443 \u043f\u0456\u0434\u043d\u0435\u0441\u0456\u0442\u044c \u0442\u0443 \u0441\u0430\u043c\u0443 \u043d\u0430\u043b\u0456\u043f\u043a\u0443 \u0434\u043e NFC-\u0430\u043d\u0442\u0435\u043d\u0438 \u0446\u044c\u043e\u0433\u043e \u043f\u0440\u0438\u0441\u0442\u0440\u043e\u044e.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "\u0421\u043f\u043e\u0447\u0430\u0442\u043a\u0443 \u0432\u0456\u0434\u0432\u0435\u0434\u0456\u0442\u044c \u043d\u0430\u043b\u0456\u043f\u043a\u0443, \u044f\u043a\u0449\u043e \u0432\u043e\u043d\u0430 \u0432\u0436\u0435 \u0442\u043e\u0440\u043a\u0430\u0454\u0442\u044c\u0441\u044f \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430. \u041f\u043e\u0442\u0456\u043c \u043f\u0456\u0434\u043d\u0435\u0441\u0456\u0442\u044c \u0457\u0457 \u0434\u043e NFC-\u0430\u043d\u0442\u0435\u043d\u0438 \u0442\u0430 \u0442\u0440\u0438\u043c\u0430\u0439\u0442\u0435 \u043d\u0435\u0440\u0443\u0445\u043e\u043c\u043e \u0434\u043e \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u044f \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0438.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "\u0412\u0456\u0434\u0432\u0435\u0434\u0456\u0442\u044c \u043d\u0430\u043b\u0456\u043f\u043a\u0443 \u0442\u0430 \u0437\u043d\u043e\u0432\u0443 \u043f\u0456\u0434\u043d\u0435\u0441\u0456\u0442\u044c \u0442\u0443 \u0441\u0430\u043c\u0443 \u043d\u0430\u043b\u0456\u043f\u043a\u0443. \u0412\u0456\u0434\u0431\u0443\u0434\u0435\u0442\u044c\u0441\u044f \u043b\u0438\u0448\u0435 \u0447\u0438\u0442\u0430\u043d\u043d\u044f, \u0431\u0435\u0437 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0438\u0441\u0443.";
            case "NFC could not start. Try again.":
                return "\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u0438 NFC. \u0421\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0449\u0435 \u0440\u0430\u0437.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "\u041f\u043e\u043f\u0435\u0440\u0435\u0434\u043d\u044f \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0430 NFC \u0449\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0443\u0454\u0442\u044c\u0441\u044f. \u0421\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0437\u043d\u043e\u0432\u0443 \u043f\u0456\u0441\u043b\u044f \u0457\u0457 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u044f.";
            // Key with U+2026, matched as one character.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "\u0417\u0430\u043f\u0438\u0441 \u0456 \u0437\u0432\u043e\u0440\u043e\u0442\u043d\u0435 \u0447\u0438\u0442\u0430\u043d\u043d\u044f\u2026 \u0422\u0440\u0438\u043c\u0430\u0439\u0442\u0435 \u043d\u0430\u043b\u0456\u043f\u043a\u0443 \u043d\u0435\u0440\u0443\u0445\u043e\u043c\u043e.";
            case "NFC is still busy. Try again.":
                return "NFC \u0449\u0435 \u0437\u0430\u0439\u043d\u044f\u0442\u0438\u0439. \u0421\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0449\u0435 \u0440\u0430\u0437.";
            case "Replace existing sticker content?":
                return "\u0417\u0430\u043c\u0456\u043d\u0438\u0442\u0438 \u043d\u0430\u044f\u0432\u043d\u0438\u0439 \u0432\u043c\u0456\u0441\u0442 \u043d\u0430\u043b\u0456\u043f\u043a\u0438?";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "\u0426\u044f \u043d\u0430\u043b\u0456\u043f\u043a\u0430 \u0432\u0436\u0435 \u043c\u0456\u0441\u0442\u0438\u0442\u044c \u0434\u0430\u043d\u0456. \u0417\u0430\u043c\u0456\u043d\u0430 \u0432\u0438\u0434\u0430\u043b\u0438\u0442\u044c \u0446\u0435\u0439 \u0432\u043c\u0456\u0441\u0442 \u0456 \u0437\u0430\u043f\u0438\u0448\u0435 \u0437\u0430\u043c\u0456\u0441\u0442\u044c \u043d\u044c\u043e\u0433\u043e \u0432\u0430\u0448\u0435 \u043f\u043e\u0441\u0438\u043b\u0430\u043d\u043d\u044f Brimlo.";
            case "Replace":
                return "\u0417\u0430\u043c\u0456\u043d\u0438\u0442\u0438";
            case "The link was written and read back from the sticker. The content matches.":
                return "\u041f\u043e\u0441\u0438\u043b\u0430\u043d\u043d\u044f \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e \u0442\u0430 \u0437\u043d\u043e\u0432\u0443 \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043e \u0437 \u043d\u0430\u043b\u0456\u043f\u043a\u0438. \u0412\u043c\u0456\u0441\u0442 \u0437\u0431\u0456\u0433\u0430\u0454\u0442\u044c\u0441\u044f.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "\u0426\u0435 \u043f\u043e\u0441\u0438\u043b\u0430\u043d\u043d\u044f \u0432\u0436\u0435 \u0431\u0443\u043b\u043e \u043d\u0430 \u043d\u0430\u043b\u0456\u043f\u0446\u0456. \u0412\u043c\u0456\u0441\u0442 \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043e \u0437\u043d\u043e\u0432\u0443, \u0456 \u0432\u0456\u043d \u0437\u0431\u0456\u0433\u0430\u0454\u0442\u044c\u0441\u044f.";
            case "Sticker needs verification":
                return "\u041d\u0430\u043b\u0456\u043f\u043a\u0443 \u043f\u043e\u0442\u0440\u0456\u0431\u043d\u043e \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u0438\u0442\u0438";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "\u0417\u0430\u043f\u0438\u0441 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e, \u0430\u043b\u0435 \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u0438 \u0432\u043c\u0456\u0441\u0442 \u043d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f. \u041f\u0456\u0434\u043d\u0435\u0441\u0456\u0442\u044c \u043d\u0430\u043b\u0456\u043f\u043a\u0443 \u0449\u0435 \u0440\u0430\u0437 \u0434\u043b\u044f \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0438; \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0438\u0441\u0443 \u043d\u0435 \u0431\u0443\u0434\u0435.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                // The U+2019 here is inside the returned text, not the key, so it affects display
                // only and plays no part in matching.
                return "\u0417\u2019\u0454\u0434\u043d\u0430\u043d\u043d\u044f \u043f\u0435\u0440\u0435\u0440\u0432\u0430\u043d\u043e. \u041d\u0430\u043b\u0456\u043f\u043a\u0443 \u0432\u0436\u0435 \u043c\u043e\u0433\u043b\u043e \u0431\u0443\u0442\u0438 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e. \u041f\u0456\u0434\u043d\u0435\u0441\u0456\u0442\u044c \u0457\u0457 \u0449\u0435 \u0440\u0430\u0437 \u0434\u043b\u044f \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0438 \u0431\u0435\u0437 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0438\u0441\u0443.";
            case "Verify only":
                return "\u041b\u0438\u0448\u0435 \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u0438\u0442\u0438";
            case "Close":
                return "\u0417\u0430\u043a\u0440\u0438\u0442\u0438";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "\u0412\u043c\u0456\u0441\u0442 \u043d\u0435 \u0437\u0431\u0456\u0433\u0430\u0454\u0442\u044c\u0441\u044f. \u0426\u044f \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0430 \u043d\u0456\u0447\u043e\u0433\u043e \u043d\u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043b\u0430. \u0429\u043e\u0431 \u043f\u043e\u0447\u0430\u0442\u0438 \u043d\u043e\u0432\u0438\u0439 \u0437\u0430\u043f\u0438\u0441, \u0441\u0432\u0456\u0434\u043e\u043c\u043e \u0432\u0438\u0431\u0435\u0440\u0456\u0442\u044c \u0417\u0430\u043f\u0438\u0441\u0430\u0442\u0438 NFC \u0449\u0435 \u0440\u0430\u0437.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "\u0426\u0435 \u0456\u043d\u0448\u0430 \u043d\u0430\u043b\u0456\u043f\u043a\u0430 \u0430\u0431\u043e \u0457\u0457 \u0432\u043c\u0456\u0441\u0442 \u0437\u043c\u0456\u043d\u0438\u0432\u0441\u044f. \u041d\u0456\u0447\u043e\u0433\u043e \u043d\u0435 \u0437\u0430\u043c\u0456\u043d\u0435\u043d\u043e. \u041f\u043e\u0447\u043d\u0456\u0442\u044c \u0437\u043d\u043e\u0432\u0443.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "\u0412\u0438\u043a\u043e\u0440\u0438\u0441\u0442\u043e\u0432\u0443\u0439\u0442\u0435 \u0437\u0432\u0438\u0447\u0430\u0439\u043d\u0443 \u043d\u0430\u043b\u0456\u043f\u043a\u0443 \u0442\u0438\u043f\u0443 2, \u0443\u0436\u0435 \u0432\u0456\u0434\u0444\u043e\u0440\u043c\u0430\u0442\u043e\u0432\u0430\u043d\u0443 \u0434\u043b\u044f NDEF, \u043d\u0430\u043f\u0440\u0438\u043a\u043b\u0430\u0434 NTAG213.";
            case "This sticker is read-only. Use a writable sticker.":
                return "\u0426\u044f \u043d\u0430\u043b\u0456\u043f\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u043b\u0438\u0448\u0435 \u0434\u043b\u044f \u0447\u0438\u0442\u0430\u043d\u043d\u044f. \u0412\u0438\u043a\u043e\u0440\u0438\u0441\u0442\u043e\u0432\u0443\u0439\u0442\u0435 \u043d\u0430\u043b\u0456\u043f\u043a\u0443 \u0437 \u043c\u043e\u0436\u043b\u0438\u0432\u0456\u0441\u0442\u044e \u0437\u0430\u043f\u0438\u0441\u0443.";
            // Both key and translation contain U+2019; only the key's apostrophe matters for the
            // lookup.
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "\u041f\u043e\u0432\u043d\u0435 \u043f\u043e\u0441\u0438\u043b\u0430\u043d\u043d\u044f \u043d\u0435 \u0432\u043c\u0456\u0449\u0443\u0454\u0442\u044c\u0441\u044f \u0443 \u0432\u0456\u043b\u044c\u043d\u0443 \u043f\u0430\u043c\u2019\u044f\u0442\u044c \u0446\u0456\u0454\u0457 \u043d\u0430\u043b\u0456\u043f\u043a\u0438.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "\u041f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0443 \u0437\u0430\u043f\u0438\u0441\u0443 \u043d\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e. \u041d\u0430\u043b\u0456\u043f\u043a\u0430 \u043c\u043e\u0433\u043b\u0430 \u0437\u043c\u0456\u043d\u0438\u0442\u0438\u0441\u044f. \u041f\u0440\u043e\u0447\u0438\u0442\u0430\u0439\u0442\u0435 \u0457\u0457 \u0437\u043d\u043e\u0432\u0443 \u0430\u0431\u043e \u043f\u043e\u0447\u043d\u0456\u0442\u044c \u0437\u0430\u043f\u0438\u0441 \u0449\u0435 \u0440\u0430\u0437, \u0449\u043e\u0431 \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u0438\u0442\u0438 \u0432\u043c\u0456\u0441\u0442.";
            case "Writing was cancelled.":
                return "\u0417\u0430\u043f\u0438\u0441 \u0441\u043a\u0430\u0441\u043e\u0432\u0430\u043d\u043e.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "\u041d\u0435 \u0432\u0434\u0430\u043b\u043e\u0441\u044f \u043f\u043e\u0432\u043d\u0456\u0441\u0442\u044e \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u0438 \u043d\u0430\u043b\u0456\u043f\u043a\u0443. \u0422\u0440\u0438\u043c\u0430\u0439\u0442\u0435 \u0457\u0457 \u043d\u0435\u0440\u0443\u0445\u043e\u043c\u043e \u0442\u0430 \u0441\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0437\u043d\u043e\u0432\u0443.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "\u0427\u0430\u0441 \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0438 NFC \u0432\u0438\u0447\u0435\u0440\u043f\u0430\u043d\u043e. \u0412\u0438\u0431\u0435\u0440\u0456\u0442\u044c \u0417\u0430\u043f\u0438\u0441\u0430\u0442\u0438 NFC, \u0449\u043e\u0431 \u043f\u043e\u0447\u0430\u0442\u0438 \u0437\u043d\u043e\u0432\u0443.";
            case "Done":
                return "\u0413\u043e\u0442\u043e\u0432\u043e";
            case "NFC verified":
                return "NFC \u043f\u0435\u0440\u0435\u0432\u0456\u0440\u0435\u043d\u043e";
            case "NFC sticker":
                return "NFC-\u043d\u0430\u043b\u0456\u043f\u043a\u0430";
            // The template keeps both tokens literal, so confirmation can fill them after this
            // lookup.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "\u0417\u0430\u043f\u0438\u0448\u0456\u0442\u044c \u0446\u0435 \u043d\u0430\u044f\u0432\u043d\u0435 \u043f\u043e\u0441\u0438\u043b\u0430\u043d\u043d\u044f {kind} \u043d\u0430 \u043d\u0430\u043b\u0456\u043f\u043a\u0443:\n\n{url}";
            // Falls back to the English key.
            default:
                return key;
        }
    }

    /**
     * Handles "ro". Like every helper, it returns the key unchanged when nothing matches, so a
     * partly translated language shows a mix of its own text and English rather than failing.
     */
    private static String ro(String key) {
        switch (key) {
            case "NFC unavailable":
                return "NFC indisponibil";
            case "This device does not support NFC.":
                return "Acest dispozitiv nu accept\u0103 NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                return "Activeaz\u0103 NFC \u00een set\u0103rile Android, apoi alege din nou Scrie NFC.";
            case "Write NFC sticker":
                return "Scrie eticheta NFC";
            case "Write sticker":
                return "Scrie eticheta";
            case "Cancel":
                return "Anuleaz\u0103";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC este dezactivat. Activeaz\u0103 NFC \u0219i \u00eencearc\u0103 din nou.";
            // Key with U+2019 again. String equality compares UTF-16 code units, so this
            // apostrophe and the ASCII one produce different keys.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "\u00cendep\u0103rteaz\u0103 pu\u021bin eticheta, apoi apropie din nou aceea\u0219i etichet\u0103 de antena NFC a acestui dispozitiv.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "\u00cendep\u0103rteaz\u0103 mai \u00eent\u00e2i eticheta dac\u0103 atinge deja telefonul. Apoi \u021bine-o nemi\u0219cat\u0103 l\u00e2ng\u0103 antena NFC p\u00e2n\u0103 la terminarea verific\u0103rii.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "\u00cendep\u0103rteaz\u0103 eticheta \u0219i apropie din nou aceea\u0219i etichet\u0103. Se va citi doar; nu se va scrie din nou.";
            case "NFC could not start. Try again.":
                return "NFC nu a putut porni. \u00cencearc\u0103 din nou.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "Verificarea NFC anterioar\u0103 \u00eenc\u0103 se \u00eenchide. \u00cencearc\u0103 din nou dup\u0103 aceea.";
            // The ellipsis in the key is U+2026; the returned text uses the same character.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "Se scrie \u0219i se recite\u0219te\u2026 \u021aine eticheta nemi\u0219cat\u0103.";
            case "NFC is still busy. Try again.":
                return "NFC este \u00eenc\u0103 ocupat. \u00cencearc\u0103 din nou.";
            case "Replace existing sticker content?":
                return "\u00cenlocuie\u0219ti con\u021binutul existent al etichetei?";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "Aceast\u0103 etichet\u0103 con\u021bine deja date. \u00cenlocuirea \u0219terge acel con\u021binut \u0219i scrie \u00een locul lui linkul t\u0103u Brimlo.";
            case "Replace":
                return "\u00cenlocuie\u0219te";
            case "The link was written and read back from the sticker. The content matches.":
                return "Linkul a fost scris \u0219i recitit de pe etichet\u0103. Con\u021binutul corespunde.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "Acest link era deja pe etichet\u0103. Con\u021binutul a fost recitit \u0219i corespunde.";
            case "Sticker needs verification":
                return "Eticheta trebuie verificat\u0103";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "Scrierea s-a \u00eencheiat, dar con\u021binutul nu a putut fi recitit. Apropie din nou eticheta pentru verificare; nu se va scrie din nou.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                return "Conexiunea a fost \u00eentrerupt\u0103. Este posibil ca eticheta s\u0103 fie deja scris\u0103. Apropie-o din nou pentru verificare, f\u0103r\u0103 rescriere.";
            case "Verify only":
                return "Doar verific\u0103";
            case "Close":
                return "\u00cenchide";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "Con\u021binutul nu corespunde. Aceast\u0103 verificare nu a scris nimic. Alege inten\u021bionat din nou Scrie NFC pentru a \u00eencepe o nou\u0103 scriere.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "Aceasta este alt\u0103 etichet\u0103 sau con\u021binutul ei s-a schimbat. Nu s-a \u00eenlocuit nimic. \u00cencepe din nou.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "Folose\u0219te o etichet\u0103 obi\u0219nuit\u0103 de tip 2, deja formatat\u0103 pentru NDEF, de exemplu NTAG213.";
            case "This sticker is read-only. Use a writable sticker.":
                return "Aceast\u0103 etichet\u0103 poate fi doar citit\u0103. Folose\u0219te o etichet\u0103 care permite scrierea.";
            // Exact-match key containing U+2019.
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "Linkul complet nu \u00eencape \u00een spa\u021biul disponibil al acestei etichete.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "Verificarea scrierii nu s-a \u00eencheiat. Este posibil ca eticheta s\u0103 fi fost modificat\u0103. Cite\u0219te-o din nou sau re\u00eencepe scrierea pentru a verifica con\u021binutul.";
            case "Writing was cancelled.":
                return "Scrierea a fost anulat\u0103.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "Eticheta nu a putut fi citit\u0103 complet. \u021aine-o nemi\u0219cat\u0103 \u0219i \u00eencearc\u0103 din nou.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "Verificarea NFC a expirat. Alege Scrie NFC pentru a \u00eencepe din nou.";
            case "Done":
                return "Gata";
            case "NFC verified":
                return "NFC verificat";
            case "NFC sticker":
                return "Etichet\u0103 NFC";
            // Both tokens are kept verbatim for confirmation to replace, even though they sit
            // mid-sentence here.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "Scrie acest link {kind} existent pe eticheta ta:\n\n{url}";
            // Unmatched keys return English.
            default:
                return key;
        }
    }

    /**
     * Handles "bg". No helper trims or normalises its key, so trailing spaces or a different kind
     * of line break in the caller's text miss every case and come back in English.
     */
    private static String bg(String key) {
        switch (key) {
            case "NFC unavailable":
                return "NFC \u043d\u0435 \u0435 \u0434\u043e\u0441\u0442\u044a\u043f\u043d\u043e";
            case "This device does not support NFC.":
                return "\u0422\u043e\u0432\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u043d\u0435 \u043f\u043e\u0434\u0434\u044a\u0440\u0436\u0430 NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                return "\u0412\u043a\u043b\u044e\u0447\u0435\u0442\u0435 NFC \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438\u0442\u0435 \u043d\u0430 Android, \u0441\u043b\u0435\u0434 \u043a\u043e\u0435\u0442\u043e \u0438\u0437\u0431\u0435\u0440\u0435\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e \u0417\u0430\u043f\u0438\u0441 \u0441 NFC.";
            case "Write NFC sticker":
                return "\u0417\u0430\u043f\u0438\u0441 \u043d\u0430 NFC \u0441\u0442\u0438\u043a\u0435\u0440";
            case "Write sticker":
                return "\u0417\u0430\u043f\u0438\u0441 \u043d\u0430 \u0441\u0442\u0438\u043a\u0435\u0440";
            case "Cancel":
                return "\u041e\u0442\u043a\u0430\u0437";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC \u0435 \u0438\u0437\u043a\u043b\u044e\u0447\u0435\u043d\u043e. \u0412\u043a\u043b\u044e\u0447\u0435\u0442\u0435 NFC \u0438 \u043e\u043f\u0438\u0442\u0430\u0439\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e.";
            // U+2019 in the key; only an identical caller string reaches this case.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "\u041e\u0442\u0434\u0430\u043b\u0435\u0447\u0435\u0442\u0435 \u0441\u0442\u0438\u043a\u0435\u0440\u0430 \u0437\u0430 \u043a\u0440\u0430\u0442\u043a\u043e, \u0441\u043b\u0435\u0434 \u043a\u043e\u0435\u0442\u043e \u0434\u043e\u0431\u043b\u0438\u0436\u0435\u0442\u0435 \u0441\u044a\u0449\u0438\u044f \u0441\u0442\u0438\u043a\u0435\u0440 \u043e\u0442\u043d\u043e\u0432\u043e \u0434\u043e NFC \u0430\u043d\u0442\u0435\u043d\u0430\u0442\u0430 \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e\u0442\u043e.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "\u041f\u044a\u0440\u0432\u043e \u043e\u0442\u0434\u0430\u043b\u0435\u0447\u0435\u0442\u0435 \u0441\u0442\u0438\u043a\u0435\u0440\u0430, \u0430\u043a\u043e \u0432\u0435\u0447\u0435 \u0434\u043e\u043a\u043e\u0441\u0432\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430. \u0421\u043b\u0435\u0434 \u0442\u043e\u0432\u0430 \u0433\u043e \u0437\u0430\u0434\u0440\u044a\u0436\u0442\u0435 \u043d\u0435\u043f\u043e\u0434\u0432\u0438\u0436\u043d\u043e \u0434\u043e NFC \u0430\u043d\u0442\u0435\u043d\u0430\u0442\u0430, \u0434\u043e\u043a\u0430\u0442\u043e \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430\u0442\u0430 \u043f\u0440\u0438\u043a\u043b\u044e\u0447\u0438.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "\u041e\u0442\u0434\u0430\u043b\u0435\u0447\u0435\u0442\u0435 \u0441\u0442\u0438\u043a\u0435\u0440\u0430 \u0438 \u0434\u043e\u0431\u043b\u0438\u0436\u0435\u0442\u0435 \u0441\u044a\u0449\u0438\u044f \u0441\u0442\u0438\u043a\u0435\u0440 \u043e\u0442\u043d\u043e\u0432\u043e. \u0429\u0435 \u0438\u043c\u0430 \u0441\u0430\u043c\u043e \u0447\u0435\u0442\u0435\u043d\u0435, \u0431\u0435\u0437 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e \u0437\u0430\u043f\u0438\u0441\u0432\u0430\u043d\u0435.";
            case "NFC could not start. Try again.":
                return "NFC \u043d\u0435 \u0443\u0441\u043f\u044f \u0434\u0430 \u0441\u0442\u0430\u0440\u0442\u0438\u0440\u0430. \u041e\u043f\u0438\u0442\u0430\u0439\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "\u041f\u0440\u0435\u0434\u0438\u0448\u043d\u0430\u0442\u0430 NFC \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0432\u0441\u0435 \u043e\u0449\u0435 \u0441\u0435 \u0437\u0430\u0442\u0432\u0430\u0440\u044f. \u041e\u043f\u0438\u0442\u0430\u0439\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e \u0441\u043b\u0435\u0434 \u0442\u043e\u0432\u0430.";
            // The U+2026 ellipsis appears in the key and must appear in the caller's text as the
            // same single character.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "\u0417\u0430\u043f\u0438\u0441\u0432\u0430\u043d\u0435 \u0438 \u043e\u0431\u0440\u0430\u0442\u043d\u043e \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u0435\u2026 \u0414\u0440\u044a\u0436\u0442\u0435 \u0441\u0442\u0438\u043a\u0435\u0440\u0430 \u043d\u0435\u043f\u043e\u0434\u0432\u0438\u0436\u0435\u043d.";
            case "NFC is still busy. Try again.":
                return "NFC \u0432\u0441\u0435 \u043e\u0449\u0435 \u0435 \u0437\u0430\u0435\u0442\u043e. \u041e\u043f\u0438\u0442\u0430\u0439\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e.";
            case "Replace existing sticker content?":
                return "\u0414\u0430 \u0441\u0435 \u0437\u0430\u043c\u0435\u043d\u0438 \u043b\u0438 \u0441\u044a\u0449\u0435\u0441\u0442\u0432\u0443\u0432\u0430\u0449\u043e\u0442\u043e \u0441\u044a\u0434\u044a\u0440\u0436\u0430\u043d\u0438\u0435 \u043d\u0430 \u0441\u0442\u0438\u043a\u0435\u0440\u0430?";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "\u0422\u043e\u0437\u0438 \u0441\u0442\u0438\u043a\u0435\u0440 \u0432\u0435\u0447\u0435 \u0441\u044a\u0434\u044a\u0440\u0436\u0430 \u0434\u0430\u043d\u043d\u0438. \u0417\u0430\u043c\u044f\u043d\u0430\u0442\u0430 \u0438\u0437\u0442\u0440\u0438\u0432\u0430 \u0442\u043e\u0432\u0430 \u0441\u044a\u0434\u044a\u0440\u0436\u0430\u043d\u0438\u0435 \u0438 \u0437\u0430\u043f\u0438\u0441\u0432\u0430 \u043d\u0430 \u043d\u0435\u0433\u043e\u0432\u043e \u043c\u044f\u0441\u0442\u043e \u0432\u0430\u0448\u0430\u0442\u0430 Brimlo \u0432\u0440\u044a\u0437\u043a\u0430.";
            case "Replace":
                return "\u0417\u0430\u043c\u044f\u043d\u0430";
            case "The link was written and read back from the sticker. The content matches.":
                return "\u0412\u0440\u044a\u0437\u043a\u0430\u0442\u0430 \u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u0430 \u0438 \u043f\u0440\u043e\u0447\u0435\u0442\u0435\u043d\u0430 \u043e\u0431\u0440\u0430\u0442\u043d\u043e \u043e\u0442 \u0441\u0442\u0438\u043a\u0435\u0440\u0430. \u0421\u044a\u0434\u044a\u0440\u0436\u0430\u043d\u0438\u0435\u0442\u043e \u0441\u044a\u0432\u043f\u0430\u0434\u0430.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "\u0422\u0430\u0437\u0438 \u0432\u0440\u044a\u0437\u043a\u0430 \u0432\u0435\u0447\u0435 \u0435 \u0431\u0438\u043b\u0430 \u043d\u0430 \u0441\u0442\u0438\u043a\u0435\u0440\u0430. \u0421\u044a\u0434\u044a\u0440\u0436\u0430\u043d\u0438\u0435\u0442\u043e \u0435 \u043f\u0440\u043e\u0447\u0435\u0442\u0435\u043d\u043e \u043e\u0442\u043d\u043e\u0432\u043e \u0438 \u0441\u044a\u0432\u043f\u0430\u0434\u0430.";
            case "Sticker needs verification":
                return "\u0421\u0442\u0438\u043a\u0435\u0440\u044a\u0442 \u0441\u0435 \u043d\u0443\u0436\u0434\u0430\u0435 \u043e\u0442 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "\u0417\u0430\u043f\u0438\u0441\u0432\u0430\u043d\u0435\u0442\u043e \u043f\u0440\u0438\u043a\u043b\u044e\u0447\u0438, \u043d\u043e \u0441\u044a\u0434\u044a\u0440\u0436\u0430\u043d\u0438\u0435\u0442\u043e \u043d\u0435 \u043c\u043e\u0436\u0430 \u0434\u0430 \u0431\u044a\u0434\u0435 \u043f\u0440\u043e\u0447\u0435\u0442\u0435\u043d\u043e \u043e\u0431\u0440\u0430\u0442\u043d\u043e. \u0414\u043e\u0431\u043b\u0438\u0436\u0435\u0442\u0435 \u0441\u0442\u0438\u043a\u0435\u0440\u0430 \u043e\u0442\u043d\u043e\u0432\u043e \u0437\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430; \u043d\u044f\u043c\u0430 \u0434\u0430 \u0441\u0435 \u0437\u0430\u043f\u0438\u0441\u0432\u0430 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                return "\u0412\u0440\u044a\u0437\u043a\u0430\u0442\u0430 \u0435 \u043f\u0440\u0435\u043a\u044a\u0441\u043d\u0430\u0442\u0430. \u0412\u044a\u0437\u043c\u043e\u0436\u043d\u043e \u0435 \u0441\u0442\u0438\u043a\u0435\u0440\u044a\u0442 \u0432\u0435\u0447\u0435 \u0434\u0430 \u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d. \u0414\u043e\u0431\u043b\u0438\u0436\u0435\u0442\u0435 \u0433\u043e \u043e\u0442\u043d\u043e\u0432\u043e \u0437\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430, \u0431\u0435\u0437 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e \u0437\u0430\u043f\u0438\u0441\u0432\u0430\u043d\u0435.";
            case "Verify only":
                return "\u0421\u0430\u043c\u043e \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430";
            case "Close":
                return "\u0417\u0430\u0442\u0432\u0430\u0440\u044f\u043d\u0435";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "\u0421\u044a\u0434\u044a\u0440\u0436\u0430\u043d\u0438\u0435\u0442\u043e \u043d\u0435 \u0441\u044a\u0432\u043f\u0430\u0434\u0430. \u041f\u0440\u0438 \u0442\u0430\u0437\u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435 \u0435 \u0437\u0430\u043f\u0438\u0441\u0430\u043d\u043e \u043d\u0438\u0449\u043e. \u0417\u0430 \u043d\u043e\u0432 \u0437\u0430\u043f\u0438\u0441 \u0438\u0437\u0431\u0435\u0440\u0435\u0442\u0435 \u0441\u044a\u0437\u043d\u0430\u0442\u0435\u043b\u043d\u043e \u043e\u0442\u043d\u043e\u0432\u043e \u0417\u0430\u043f\u0438\u0441 \u0441 NFC.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "\u0422\u043e\u0432\u0430 \u0435 \u0434\u0440\u0443\u0433 \u0441\u0442\u0438\u043a\u0435\u0440 \u0438\u043b\u0438 \u0441\u044a\u0434\u044a\u0440\u0436\u0430\u043d\u0438\u0435\u0442\u043e \u043c\u0443 \u0435 \u043f\u0440\u043e\u043c\u0435\u043d\u0435\u043d\u043e. \u041d\u0438\u0449\u043e \u043d\u0435 \u0435 \u0437\u0430\u043c\u0435\u043d\u0435\u043d\u043e. \u0417\u0430\u043f\u043e\u0447\u043d\u0435\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "\u0418\u0437\u043f\u043e\u043b\u0437\u0432\u0430\u0439\u0442\u0435 \u043e\u0431\u0438\u043a\u043d\u043e\u0432\u0435\u043d \u0441\u0442\u0438\u043a\u0435\u0440 \u0442\u0438\u043f 2, \u0432\u0435\u0447\u0435 \u0444\u043e\u0440\u043c\u0430\u0442\u0438\u0440\u0430\u043d \u0437\u0430 NDEF, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 NTAG213.";
            case "This sticker is read-only. Use a writable sticker.":
                return "\u0422\u043e\u0437\u0438 \u0441\u0442\u0438\u043a\u0435\u0440 \u0435 \u0441\u0430\u043c\u043e \u0437\u0430 \u0447\u0435\u0442\u0435\u043d\u0435. \u0418\u0437\u043f\u043e\u043b\u0437\u0432\u0430\u0439\u0442\u0435 \u0441\u0442\u0438\u043a\u0435\u0440, \u043a\u043e\u0439\u0442\u043e \u043f\u043e\u0437\u0432\u043e\u043b\u044f\u0432\u0430 \u0437\u0430\u043f\u0438\u0441\u0432\u0430\u043d\u0435.";
            // Another exact-match key with a typographic apostrophe.
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "\u0426\u044f\u043b\u0430\u0442\u0430 \u0432\u0440\u044a\u0437\u043a\u0430 \u043d\u0435 \u0441\u0435 \u043f\u043e\u0431\u0438\u0440\u0430 \u0432 \u043d\u0430\u043b\u0438\u0447\u043d\u0430\u0442\u0430 \u043f\u0430\u043c\u0435\u0442 \u043d\u0430 \u0442\u043e\u0437\u0438 \u0441\u0442\u0438\u043a\u0435\u0440.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430\u0442\u0430 \u043d\u0430 \u0437\u0430\u043f\u0438\u0441\u0430 \u043d\u0435 \u0435 \u0437\u0430\u0432\u044a\u0440\u0448\u0435\u043d\u0430. \u0421\u0442\u0438\u043a\u0435\u0440\u044a\u0442 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0435 \u043f\u0440\u043e\u043c\u0435\u043d\u0435\u043d. \u041f\u0440\u043e\u0447\u0435\u0442\u0435\u0442\u0435 \u0433\u043e \u043e\u0442\u043d\u043e\u0432\u043e \u0438\u043b\u0438 \u0437\u0430\u043f\u043e\u0447\u043d\u0435\u0442\u0435 \u0437\u0430\u043f\u0438\u0441\u0430 \u043e\u0442\u043d\u043e\u0432\u043e, \u0437\u0430 \u0434\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u0435 \u0441\u044a\u0434\u044a\u0440\u0436\u0430\u043d\u0438\u0435\u0442\u043e.";
            case "Writing was cancelled.":
                return "\u0417\u0430\u043f\u0438\u0441\u0432\u0430\u043d\u0435\u0442\u043e \u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "\u0421\u0442\u0438\u043a\u0435\u0440\u044a\u0442 \u043d\u0435 \u043c\u043e\u0436\u0430 \u0434\u0430 \u0431\u044a\u0434\u0435 \u043f\u0440\u043e\u0447\u0435\u0442\u0435\u043d \u0438\u0437\u0446\u044f\u043b\u043e. \u0414\u0440\u044a\u0436\u0442\u0435 \u0433\u043e \u043d\u0435\u043f\u043e\u0434\u0432\u0438\u0436\u0435\u043d \u0438 \u043e\u043f\u0438\u0442\u0430\u0439\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "\u0412\u0440\u0435\u043c\u0435\u0442\u043e \u0437\u0430 NFC \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430\u0442\u0430 \u0438\u0437\u0442\u0435\u0447\u0435. \u0418\u0437\u0431\u0435\u0440\u0435\u0442\u0435 \u0417\u0430\u043f\u0438\u0441 \u0441 NFC, \u0437\u0430 \u0434\u0430 \u0437\u0430\u043f\u043e\u0447\u043d\u0435\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e.";
            case "Done":
                return "\u0413\u043e\u0442\u043e\u0432\u043e";
            case "NFC verified":
                return "NFC \u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u043e";
            case "NFC sticker":
                return "NFC \u0441\u0442\u0438\u043a\u0435\u0440";
            // Tokens stay unchanged so that confirmation's String.replace can substitute them.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "\u0417\u0430\u043f\u0438\u0448\u0435\u0442\u0435 \u0442\u0430\u0437\u0438 \u0441\u044a\u0449\u0435\u0441\u0442\u0432\u0443\u0432\u0430\u0449\u0430 {kind} \u0432\u0440\u044a\u0437\u043a\u0430 \u043d\u0430 \u0441\u0442\u0438\u043a\u0435\u0440\u0430 \u0441\u0438:\n\n{url}";
            // Returns the English key when nothing matches.
            default:
                return key;
        }
    }

    /**
     * Handles "de". Its keys are the same English sentences used in the other helpers. Rewording
     * an English message means editing its case label in all nine helpers and in every call that
     * passes that sentence to get.
     */
    private static String de(String key) {
        switch (key) {
            case "NFC unavailable":
                return "NFC nicht verf\u00fcgbar";
            case "This device does not support NFC.":
                return "Dieses Ger\u00e4t unterst\u00fctzt kein NFC.";
            case "Enable NFC in Android settings, then choose Write NFC again.":
                return "Aktiviere NFC in den Android-Einstellungen und w\u00e4hle dann erneut NFC schreiben.";
            case "Write NFC sticker":
                return "NFC-Sticker beschreiben";
            case "Write sticker":
                return "Sticker beschreiben";
            case "Cancel":
                return "Abbrechen";
            case "NFC is disabled. Enable NFC and try again.":
                return "NFC ist ausgeschaltet. Aktiviere NFC und versuche es erneut.";
            // The key contains U+2019 and matches only an identical caller string.
            case "Remove the sticker briefly, then hold the same sticker against this device\u2019s NFC antenna again.":
                return "Entferne den Sticker kurz und halte denselben Sticker erneut an die NFC-Antenne dieses Ger\u00e4ts.";
            case "Remove the sticker first if it is already touching the phone. Then hold it against the NFC antenna and keep it still until verification finishes.":
                return "Entferne den Sticker zuerst, falls er bereits am Telefon liegt. Halte ihn dann ruhig an die NFC-Antenne, bis die Pr\u00fcfung abgeschlossen ist.";
            case "Remove the sticker, then tap the same sticker again. This only reads; it does not write again.":
                return "Entferne den Sticker und halte denselben Sticker erneut an das Ger\u00e4t. Es wird nur gelesen, nicht erneut geschrieben.";
            case "NFC could not start. Try again.":
                return "NFC konnte nicht gestartet werden. Versuche es erneut.";
            case "The previous NFC check is still closing. Try again afterwards.":
                return "Die vorherige NFC-Pr\u00fcfung wird noch beendet. Versuche es danach erneut.";
            // U+2026 in the key, matched as a single character.
            case "Writing and reading back\u2026 Keep the sticker still.":
                return "Schreiben und zur\u00fccklesen\u2026 Halte den Sticker ruhig.";
            case "NFC is still busy. Try again.":
                return "NFC ist noch besch\u00e4ftigt. Versuche es erneut.";
            case "Replace existing sticker content?":
                return "Vorhandenen Stickerinhalt ersetzen?";
            case "This sticker already contains data. Replacing it removes that content and writes your Evsalio link instead.":
                return "Dieser Sticker enth\u00e4lt bereits Daten. Beim Ersetzen wird dieser Inhalt gel\u00f6scht und dein Brimlo-Link stattdessen geschrieben.";
            case "Replace":
                return "Ersetzen";
            case "The link was written and read back from the sticker. The content matches.":
                return "Der Link wurde geschrieben und vom Sticker zur\u00fcckgelesen. Der Inhalt stimmt \u00fcberein.";
            case "This link was already on the sticker. Its content was read again and matches.":
                return "Dieser Link war bereits auf dem Sticker. Der Inhalt wurde erneut gelesen und stimmt \u00fcberein.";
            case "Sticker needs verification":
                return "Sticker muss noch gepr\u00fcft werden";
            case "Writing completed, but the content could not be read back. Verify with another tap; it will not write again.":
                return "Das Schreiben ist abgeschlossen, aber der Inhalt konnte nicht zur\u00fcckgelesen werden. Halte den Sticker erneut zum Pr\u00fcfen an das Ger\u00e4t; es wird nicht erneut geschrieben.";
            case "The connection was interrupted. The sticker may already be written. Verify with another tap, without writing again.":
                return "Die Verbindung wurde unterbrochen. Der Sticker kann bereits beschrieben sein. Halte ihn erneut zum Pr\u00fcfen an das Ger\u00e4t, ohne erneut zu schreiben.";
            case "Verify only":
                return "Nur pr\u00fcfen";
            case "Close":
                return "Schlie\u00dfen";
            case "The content does not match. This check did not write anything. Choose Write NFC again to deliberately start a new write.":
                return "Der Inhalt stimmt nicht \u00fcberein. Bei dieser Pr\u00fcfung wurde nichts geschrieben. W\u00e4hle bewusst erneut NFC schreiben, um einen neuen Schreibvorgang zu starten.";
            case "This is a different sticker or its content changed. Nothing was replaced. Start again.":
                return "Dies ist ein anderer Sticker oder sein Inhalt hat sich ge\u00e4ndert. Es wurde nichts ersetzt. Beginne erneut.";
            case "Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.":
                return "Verwende einen gew\u00f6hnlichen, bereits f\u00fcr NDEF formatierten Typ-2-Sticker, zum Beispiel einen NTAG213.";
            case "This sticker is read-only. Use a writable sticker.":
                return "Dieser Sticker ist schreibgesch\u00fctzt. Verwende einen beschreibbaren Sticker.";
            // Exact-match key with a typographic apostrophe, as in the other helpers.
            case "The complete link does not fit in this sticker\u2019s available space.":
                return "Der vollst\u00e4ndige Link passt nicht in den verf\u00fcgbaren Speicher dieses Stickers.";
            case "Write verification did not finish. The sticker may have changed. Read it again or restart writing to check its content.":
                return "Die Schreibpr\u00fcfung wurde nicht abgeschlossen. Der Sticker kann ver\u00e4ndert worden sein. Lies ihn erneut oder starte den Schreibvorgang erneut, um den Inhalt zu pr\u00fcfen.";
            case "Writing was cancelled.":
                return "Der Schreibvorgang wurde abgebrochen.";
            case "The sticker could not be read completely. Keep it still and try again.":
                return "Der Sticker konnte nicht vollst\u00e4ndig gelesen werden. Halte ihn ruhig und versuche es erneut.";
            case "The NFC check timed out. Choose Write NFC to start again.":
                return "Die NFC-Pr\u00fcfung hat das Zeitlimit erreicht. W\u00e4hle NFC schreiben, um erneut zu beginnen.";
            case "Done":
                return "Fertig";
            case "NFC verified":
                return "NFC gepr\u00fcft";
            case "NFC sticker":
                return "NFC-Sticker";
            // The translated template keeps {kind} and {url} intact for confirmation to fill.
            case "Write this existing {kind} link to your sticker:\n\n{url}":
                return "Diesen vorhandenen {kind}-Link auf deinen Sticker schreiben:\n\n{url}";
            // Falls back to the English key, which is also what a null or unknown language gets
            // from get.
            default:
                return key;
        }
    }

    /**
     * Builds the localized prompt for writing an existing link. kind picks one of four fixed
     * product labels, get supplies the template in the given language, and both placeholders are
     * then filled. The template comes back in English when language is null or unrecognised. For
     * example, confirmation("de", "share", "abc") takes the "de" template, puts the share label
     * wrapped in U+2066 and U+2069 where {kind} was, and puts "abc", wrapped the same way, after
     * the two line breaks.
     */
    static String confirmation(String language, String kind, String url) {
        String product;
        // kind is compared with the literal on the left of equals, so a null kind is allowed and
        // simply matches none of the named cases. The comparison is exact and case-sensitive, so
        // "Share" does not select this branch.
        if ("share".equals(kind)) {
            product = "Brimlo Share";
        } else if ("home".equals(kind)) {
            product = "Brimlo Home";
        } else if ("emergency".equals(kind)) {
            product = "Brimlo Emergency";
        } else {
            // Every unrecognised kind, null included, ends up here and gets this label rather than
            // an error.
            product = "Brimlo Private";
        }
        // Product name and URL are wrapped in left-to-right isolates so they render correctly inside right-to-left text.
        String message = get(language, "Write this existing {kind} link to your sticker:\n\n{url}")
                .replace("{kind}", "\u2066" + product + "\u2069")
                .replace("{url}", "\u2066" + url + "\u2069");
        // Both tokens are filled by this point. String.replace substitutes every occurrence, and
        // {kind} is replaced before {url}. A url that itself contains the text "{kind}" therefore
        // stays literal, because that token was already consumed. If a template lacked a token,
        // the matching value would simply be absent from the result.
        return message;
    }
}
