/*
 * Drives the running game with key presses through the options, help and about menus, and calls
 * the command script interpreter directly. Each menu test begins and ends on the main menu (node
 * 0). JUnit runs the tests in name order, so each test starts where the one before it left the
 * game. Each option is checked three ways at once: by its item label, by the track playing and by
 * the bytes in the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, help and about; and the command script's if / else / end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone
{
    @BeforeClass
    public static void startOnTheMainMenu() throws Exception
    {
        toMainMenu();
    }

    @Test
    public void a_optionsToggleRelabelAndAreSaved() throws Exception
    {
        // Entry 2 of the main menu is node 3, the options; track 5 plays there while sound is on.
        open(2);
        assertTrue(waitNode(3));
        assertEquals(5, canvas.currentTrack);
        // Item 0 toggles sound: off stops the music (track -1) and at once writes 0 to byte 7 of
        // the record.
        key(SELECT);
        assertEquals("Sound Off", canvas.itemLabels[0]);
        assertEquals(-1, canvas.currentTrack);
        assertEquals(0, record()[7]);
        key(SELECT);
        assertEquals("Sound On", canvas.itemLabels[0]);
        assertEquals(5, canvas.currentTrack);
        // open selects as well as moving the cursor, so this already switches vibration off; the
        // SELECT after it turns vibration back on, leaving it as it was.
        open(1);
        assertEquals("Vibration Off", canvas.itemLabels[1]);
        assertEquals(0, record()[8]);
        key(SELECT);
        assertEquals("Vibration On", canvas.itemLabels[1]);
        assertEquals(1, record()[8]);
        open(2);
        // Item 2 opens the language menu, node 8; the right soft key climbs back one level at a
        // time, from 8 to 3 to 0.
        assertTrue(waitNode(8));
        key(SOFT_RIGHT);
        assertTrue(waitNode(3));
        key(SOFT_RIGHT);
        assertTrue(waitNode(0));
    }

    @Test
    public void b_helpScrollsAndAboutShowsTheGame() throws Exception
    {
        open(3);
        assertTrue(waitNode(4));
        assertEquals(1, canvas.boardMode);
        // More than six rows are needed for there to be something to scroll; DOWN moves the text
        // by one (scrollY -1) and UP returns it to 0.
        assertTrue(canvas.rowCount > 6);
        key(DOWN);
        assertEquals(-1, canvas.scrollY);
        key(UP);
        assertEquals(0, canvas.scrollY);
        // Help is left with SELECT, not with the right soft key.
        key(SELECT);
        assertTrue(waitNode(0));
        open(4);
        assertTrue(waitNode(6));
        assertEquals(2, canvas.boardMode);
        key(SOFT_RIGHT);
        assertTrue(waitNode(0));
    }

    @Test
    public void c_scriptIfElseEndNest()
    {
        // if 7 == 1 { if 8 == 5 { 30 = 1 } else { 30 = 2 } } else { 30 = 3 }
        int[] script = {40, 0x10000701, 0x10000805, 0x80001E01, 0x20000000, 0x80001E02, 0x30000000,
            0x20000000, 0x80001E03, 0x30000000, -1};
        // Slots 7 and 8 are the script's inputs; the lock keeps other code that locks the canvas
        // from running between these writes and the checks.
        synchronized (canvas)
        {
            canvas.saveData[7] = 1;
            canvas.saveData[8] = 1;
            // With 7 == 1 and 8 == 1 the outer test passes and the inner one fails, so the inner
            // else sets 30 to 2.
            assertEquals(0, canvas.runCommands(40, script));
            assertEquals(2, canvas.saveData[30]);
            canvas.saveData[7] = 0;
            // With 7 == 0 the outer else runs and the nested block is skipped, giving 30 = 3.
            canvas.runCommands(40, script);
            assertEquals(3, canvas.saveData[30]);
            assertEquals(6, canvas.runCommands(41, script));
            // Puts slot 7 back to 1 for the code that runs after this test.
            canvas.saveData[7] = 1;
        }
    }
}
