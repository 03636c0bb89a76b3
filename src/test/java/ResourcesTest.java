/*
 * Checks, after Phone.start() brings Main up, that the game's files load: each listed sprite sheet
 * gets a cached image for every palette byte it is given, and each language file's tables have the
 * expected length, the listed texts non-empty and a few fixed values. Both tests read the static
 * caches and arrays that Main and SpriteRenderer fill, so Phone.start() runs first in each.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The files the game loads: palette variants of the sheets, and the five languages' tables. */
public class ResourcesTest {
    /**
     * Shorthand for Main.textOffset, so plain indices below it and tb + n offsets can share one
     * index space in needed.
     */
    static final int tb = Main.textOffset;

    @Test
    public void everySheetDecodesWithEveryPaletteTheGameAsksFor() throws Exception {
        Phone.start();
        int[] sheets = {7, 8, 12, 13, 22, 23, 29, 54, 59};
        // Parallel to sheets: palettes[s] lists the palette bytes asked for sheets[s], so sheet 22
        // gets {15}.
        byte[][] palettes = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {15}, {12}, {14}, {14}, {17}};
        for (int s = 0; s < sheets.length; s++) {
            // Slot 0 holds -1 and the listed palettes follow, so sheet 7 gets {-1, 0, 1, 2} and
            // four cache slots are checked.
            byte[] variants = new byte[palettes[s].length + 1];
            variants[0] = -1;
            System.arraycopy(palettes[s], 0, variants, 1, palettes[s].length);
            // Requested id and palette bytes are set before the flush; the assertions then expect
            // imageCache[sheet][v] filled for each variant position v.
            SpriteRenderer.setRequestedIds(new short[] {(short) sheets[s]});
            SpriteRenderer.setPaletteBytes(sheets[s], variants);
            SpriteRenderer.flushImageCache();
            for (int v = 0; v < variants.length; v++)
                assertNotNull("sheet " + sheets[s] + " palette " + variants[v], SpriteRenderer.imageCache[sheets[s]][v]);
        }
    }

    /**
     * needed[t] lists, for language table t, the text indices that must be non-empty.
     */
    static final int[][] needed = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 26, 27, 28, 29,
         tb + 0, tb + 1, tb + 2, tb + 3, tb + 5, tb + 6, tb + 7, tb + 8, tb + 9, tb + 10, tb + 11, tb + 12,
         tb + 13, tb + 17, tb + 18, tb + 19, tb + 21, tb + 22, tb + 23, tb + 24, tb + 32, tb + 33, tb + 35,
         tb + 36, tb + 37, tb + 38, tb + 39, tb + 40, tb + 41, tb + 43, tb + 58, tb + 59, tb + 60, tb + 78,
         tb + 79, tb + 80, tb + 81, tb + 82, tb + 83, tb + 84, tb + 85, tb + 86, tb + 87, tb + 88, tb + 89,
         tb + 90, tb + 91, tb + 92, tb + 93, tb + 94, tb + 95, tb + 96, tb + 97, tb + 112, tb + 113,
         tb + 115, tb + 121},
        {5, 15, 24, 25, tb + 0, tb + 1, tb + 7, tb + 8, tb + 9, tb + 14, tb + 15, tb + 16, tb + 17,
         tb + 21, tb + 22, tb + 23, tb + 24, tb + 25, tb + 26, tb + 27, tb + 28, tb + 42, tb + 43, tb + 44,
         tb + 45, tb + 46, tb + 47, tb + 48, tb + 49, tb + 50, tb + 51, tb + 52, tb + 53, tb + 54, tb + 55,
         tb + 56, tb + 57, tb + 61, tb + 63, tb + 64, tb + 65, tb + 66, tb + 67, tb + 68, tb + 69, tb + 70,
         tb + 74, tb + 75, tb + 76, tb + 98, tb + 99, tb + 100, tb + 101, tb + 102, tb + 103, tb + 104,
         tb + 105, tb + 106, tb + 107, tb + 108, tb + 109, tb + 110, tb + 111, tb + 114, tb + 136,
         tb + 137, tb + 138, tb + 139, tb + 140, tb + 141, tb + 142, tb + 143},
        {5, tb + 7, tb + 8, tb + 9, tb + 14, tb + 15, tb + 17, tb + 21, tb + 22, tb + 23, tb + 24, tb + 25,
         tb + 27, tb + 28, tb + 42, tb + 43, tb + 75, tb + 76, tb + 105, tb + 114, tb + 122, tb + 123,
         tb + 124, tb + 125, tb + 126, tb + 127, tb + 128, tb + 129, tb + 130, tb + 131, tb + 132, tb + 133}
    };

    @Test
    public void everyLanguageFillsEveryTextItsTablesShow() throws Exception {
        Phone.start();
        for (int language = 0; language < Main.languageFiles.length; language++) {
            for (int table = 0; table < needed.length; table++) {
                String[] texts = Main.Load1DStringArray(Main.languageFiles[language], table);
                // Each table holds exactly tb + 144 strings, which keeps every index in needed in
                // range.
                assertEquals(tb + 144, texts.length);
                for (int i = 0; i < needed[table].length; i++)
                    assertTrue(Main.languageFiles[language] + " table " + table + " text " + needed[table][i],
                            texts[needed[table][i]].length() > 0);
                // Index 5 is a single space, which still passes the non-empty check in tables 1
                // and 2.
                assertEquals(" ", texts[5]);
                assertTrue(texts[tb + 7].endsWith(" "));
            }
            // Table 0 entry 3 is the same in every language file, while table 2 entry tb + 45 is
            // empty in all of them.
            assertEquals("Deutsch", Main.Load1DStringArray(Main.languageFiles[language], 0)[3]);
            assertEquals("", Main.Load1DStringArray(Main.languageFiles[language], 2)[tb + 45]);
        }
    }
}
