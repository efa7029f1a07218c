/*
 * Picks each of the five languages, from the last to the first, and checks that the language
 * prefix and the menu texts are reloaded. It also collects the main menu's first entry and the
 * first line of a help page into sets, so five distinct values in each show that every language
 * brought its own texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

// Options, Language, each of the five in turn: the menus follow the chosen language.
public class LanguageTest extends MidletHarness {
    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void eachLanguageChangesTheMenuTexts() throws Exception {
        String[] prefixes = {"/en_", "/es_", "/fr_", "/de_", "/it_"};
        Set<String> newGame = new HashSet<String>();
        Set<String> helpPage = new HashSet<String>();
        for (int lang = 4; lang >= 0; lang--) {
            choose(text(2));
            choose(text(16));
            assertEquals(10, canvas.currentScreen);
            assertEquals(5, canvas.optionLists.length);
            // lang DOWN presses select entry lang, which matches prefixes[lang].
            for (int i = 0; i < lang; i++) {
                press(DOWN);
            }
            press(SOFT_RIGHT);
            // back on the options screen, in the new language
            assertEquals(1, canvas.currentScreen);
            assertEquals(prefixes[lang], canvas.langPrefix);
            assertArrayEquals(texts(12), canvas.optionLists[0]);
            press(SOFT_LEFT);
            assertEquals(0, canvas.currentScreen);
            assertEquals(text(1), canvas.optionLists[0][0]);
            newGame.add(text(1));
            // the help pages follow too
            choose(text(3));
            press(FIRE);
            helpPage.add(canvas.optionLists[0][0]);
            // Two left soft keys leave the help page and the help screen, returning to the main
            // menu for the next pass.
            press(SOFT_LEFT, SOFT_LEFT);
        }
        assertEquals(5, newGame.size());
        assertEquals(5, helpPage.size());
    }
}
