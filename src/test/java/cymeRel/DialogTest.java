/*
 * Drives Dialog directly while the loop is held, covering text paging at spaces, five-line wide
 * panels and the choice prompt's flash. A key of 0 is sent before each key, as when no key is held
 * between presses.
 */
package cymeRel;

import static cymeRel.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class DialogTest {
    @BeforeClass
    public static void atTheMainMenu() {
        holdAtMainMenu();
    }

    @Test
    public void longTextIsPagedAtTheLastSpaceThatFits() {
        Dialog dialog = new Dialog();
        // 240 px wide: lines of at most 22 glyphs of 9 px
        dialog.setText("aaaaa bbbbb ccccc ddddd eeeee fffff gggg hhhh");
        // After setText, text holds only the words left over for the next page; the first page
        // ends at the last space that fits.
        assertEquals("gggg hhhh", dialog.text);
        dialog.handleKey(0);
        dialog.handleKey('5');
        // Five turns the page: the rest is shown and nothing is left, so text is empty.
        assertEquals("", dialog.text);
        dialog.handleKey(0);
        Scene before = screen().scene;
        dialog.handleKey('5');
        // Five on the last page closes the dialog: text becomes null and the canvas moves to
        // another scene.
        assertNull(dialog.text);
        assertNotSame(before, screen().scene);
    }

    @Test
    public void aWidePanelShowsFiveLinesAndPagesTheRest() {
        Dialog dialog = new Dialog();
        dialog.setWide(true);
        dialog.setText("aaaaaaaaaa bbbbbbbbbb cccccccccc dddddddddd eeeeeeeeee ffffffffff gggggggggg"
                + " hhhhhhhhhh iiiiiiiiii jjjjjjjjjj kkkkkkkkkk llllllllll mmmmmmmmmm");
        // With ten-glyph words two fit a 22-glyph line (21 glyphs) and three do not (32), so five
        // lines take ten words and the last three wait for the next page.
        assertEquals("kkkkkkkkkk llllllllll mmmmmmmmmm", dialog.text);
        dialog.handleKey(0);
        dialog.handleKey('5');
        assertEquals("", dialog.text);
    }

    @Test
    public void aChoiceFlashesSixStepsThenOnlyThePromptActs() {
        Dialog dialog = new Dialog();
        Scene before = screen().scene;
        // Kind 7 with two options makes a choice prompt; '6' moves the choice to 1, and '1' picks
        // option 0 and starts the flash.
        dialog.show(7, " ", new String[] {"", ""});
        dialog.handleKey(0);
        dialog.handleKey('6');
        assertEquals(1, dialog.selected);
        dialog.handleKey(0);
        dialog.handleKey('1');
        assertEquals(0, dialog.selected);
        assertTrue(dialog.flashing);
        // Six 60 ms steps end the flash; for kind 7 the dialog then stays visible and the canvas
        // keeps its scene.
        for (int i = 0; i < 6; i++) {
            dialog.update(60);
        }
        assertFalse(dialog.flashing);
        assertTrue(dialog.visible);
        assertSame(before, screen().scene);
    }
}
