/*
 * Follows a first start from the title screen to the main menu, then exits. The class does no menu
 * navigation before its tests, so the first test finds the game still on the title (state 3) with
 * the title track (0) playing. The tests depend on name order: b picks German on the language menu
 * that a reached and returns to English through the options. c expects the main menu, and d must
 * run last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the language menu and the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone
{
    @Test
    public void a_titleThenLoadingThenLanguageMenuOnFirstStart() throws Exception
    {
        assertEquals(3, canvas.state);
        assertNotNull(canvas.tileImages);
        Thread.sleep(300);
        assertEquals(0, canvas.currentTrack);
        key('#');
        assertEquals(1, canvas.screenState);
        assertNotNull(canvas.loadingImage);
        key('#');
        assertTrue(waitNode(8));
        // On a first start the cursor rests on English, item 1.
        assertEquals(1, canvas.cursor);
        assertEquals("English", canvas.itemLabels[1]);
    }

    @Test
    public void b_languageChangesEveryTextAndIsSaved() throws Exception
    {
        // Item 2 picks German: every label changes, and byte 9 of the record stores 2, the
        // language's index.
        key(DOWN);
        key(SELECT);
        assertTrue(waitNode(0));
        assertEquals("Turnier", canvas.itemLabels[0]);
        assertEquals(2, record()[9]);
        assertEquals(1, record()[10]);
        open(2);
        // Options (main entry 2), then its item 2, reopens the language menu with the cursor on
        // the language in use. Reached this way, the language menu returns to the options (node 3)
        // instead of the main menu.
        open(2);
        assertTrue(waitNode(8));
        assertEquals(2, canvas.cursor);
        key(UP);
        key(SELECT);
        assertTrue(waitNode(3));
        assertEquals("Sound On", canvas.itemLabels[0]);
        key(SOFT_RIGHT);
        assertTrue(waitNode(0));
    }

    @Test
    public void c_mainMenuOpensEachEntryAndRightSoftGoesBack() throws Exception
    {
        // Main entries 0 to 4 lead to these nodes; after going back, the cursor stays on the entry
        // that was left.
        int[] nodes = {1, 2, 3, 4, 6};
        for (int k = 0; k < nodes.length; k++)
        {
            open(k);
            assertTrue(waitNode(nodes[k]));
            key(SOFT_RIGHT);
            assertTrue(waitNode(0));
            assertEquals(k, canvas.cursor);
        }
    }

    @Test
    public void d_rightSoftOnTheMainMenuEndsTheMidlet() throws Exception
    {
        // The right soft key here stops the game and drops the MIDlet's canvas.
        key(SOFT_RIGHT);
        Thread.sleep(300);
        assertTrue(canvas.stopped);
        assertNull(CTmidlet.instance.canvas);
    }
}
