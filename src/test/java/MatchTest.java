/*
 * Drives the match through the helpers of Phone. The tests run in name order and share one running
 * game: a leaves a quick match open for b and c, and d and e start from the main menu that c
 * returns to. Where a test needs exact positions, it holds the canvas lock, clears the key state
 * and calls update or scorePoint directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quick match, the match and pausing. Holding the canvas's lock stops its
 * loop at the next frame, so a test can step the match itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends Phone
{
    @BeforeClass
    public static void startOnTheMainMenu() throws Exception
    {
        toMainMenu();
    }

    @Test
    public void a_quickMatchCyclesSettingsAndStartsAgainstARandomOpponent() throws Exception
    {
        // The second main-menu row opens the quick-match node, with its cursor on row 3, Start.
        open(1);
        assertTrue(waitNode(2));
        assertEquals(3, canvas.cursor);
        open(0);
        assertEquals("Skill High", canvas.itemLabels[0]);
        // Skill wraps from High to Low, as its cycle goes back to 0 after 2.
        key(SELECT);
        assertEquals("Skill Low", canvas.itemLabels[0]);
        open(1);
        assertEquals("Games 3", canvas.itemLabels[1]);
        open(2);
        assertEquals(2, canvas.saveData[3]);
        open(3);
        // The quick match stores 2 in saveData[33] and picks an opponent among characters 1 to 7.
        assertTrue(waitMatch() != null);
        assertEquals(0x80000005, canvas.currentNode);
        assertEquals(2, canvas.saveData[33]);
        assertTrue(canvas.saveData[6] >= 1 && canvas.saveData[6] <= 7);
    }

    @Test
    public void b_serveMoveReturnAndMiss() throws Exception
    {
        MenuScreen match = canvas.screen;
        assertTrue(match.serving);
        key(SELECT);
        assertFalse(match.serving);
        assertTrue(match.ballDY < 0);
        // Key code -2 is expected to hold left, so x[0] drops below the centre 1408.
        canvas.keyPressed(-2);
        Thread.sleep(300);
        canvas.keyReleased(-2);
        assertTrue(match.x[0] < 88 << 4);
        synchronized (canvas)
        {
            // Clearing the keys makes hit aim at the middle and keeps update from seeing a fresh
            // key.
            canvas.justPressedKeys = 0;
            canvas.pressedKeys = 0;
            match.ballX = match.x[0];
            // + binds before <<, so the ball starts at 174 px, 2 px past the player's hit line,
            // moving down; update moves it 5 px at speed 80 to past 7, still inside the 8 px
            // window.
            match.ballY = match.hitLine(0) + 2 << 4;
            match.ballDY = match.ballSpeed;
            match.update();
            assertTrue(match.ballDY < 0);
            // The ball is now reach + 8 px to the side, out of reach, so it flies past and scores
            // for the opponent within the 20 frames.
            match.ballX = match.x[0] + (match.reach[0] + 8 << 4);
            match.ballY = match.hitLine(0) + 2 << 4;
            match.ballDY = match.ballSpeed;
            for (int k = 0; k < 20 && !match.serving; k++)
            {
                match.update();
            }
            assertEquals(1, match.points[1]);
        }
    }

    @Test
    public void c_tennisCountingAndTheMatchEnd() throws Exception
    {
        MenuScreen match = canvas.screen;
        synchronized (canvas)
        {
            // Clears the point left over from b and makes two games win the match.
            match.points[1] = 0;
            canvas.saveData[2] = 2;
            for (int k = 0; k < 3; k++)
            {
                match.scorePoint(0);
                match.scorePoint(1);
            }
            // Three points each read 40-40; advantage and deuce follow before the player takes the
            // game two points clear.
            assertEquals("0-0   40-40", label(match.scoreLabel));
            match.scorePoint(0);
            assertEquals("0-0   AD-40", label(match.scoreLabel));
            match.scorePoint(1);
            match.scorePoint(0);
            assertEquals(0, match.games[0]);
            match.scorePoint(0);
            assertEquals("1-0   0-0", label(match.scoreLabel));
            // One game has been played, so the opponent serves.
            assertEquals(1, match.server);
            for (int k = 0; k < 4; k++)
            {
                match.scorePoint(1);
            }
            assertEquals(0, match.endTimer);
            for (int k = 0; k < 4; k++)
            {
                match.scorePoint(0);
            }
            // The player reaches two games first, so saveData[32] is 0 and the end countdown runs;
            // it returns the game to node 0 once the lock is released.
            assertEquals(0, canvas.saveData[32]);
            assertTrue(match.endTimer > 0);
        }
        assertTrue(waitNode(0));
        assertEquals(0, canvas.saveData[33]);
    }

    @Test
    public void d_pauseResumesOrLeavesTheMatch() throws Exception
    {
        open(1);
        open(3);
        MenuScreen match = waitMatch();
        key(SOFT_RIGHT);
        assertTrue(match.paused);
        key(SELECT);
        assertFalse(match.paused);
        // Pausing the canvas pauses the match as well.
        canvas.pauseGame();
        assertTrue(match.paused);
        key(SOFT_RIGHT);
        assertTrue(waitNode(0));
        // Leaving from the pause records 2.
        assertEquals(2, canvas.saveData[32]);
    }

    @Test
    public void e_thePhonePausesAndResumesTheMidlet() throws Exception
    {
        CTmidlet midlet = CTmidlet.instance;
        GameCanvas running = midlet.canvas;
        midlet.pauseApp();
        assertTrue(midlet.paused);
        midlet.startApp();
        assertFalse(midlet.paused);
        // Resuming keeps the same canvas, still shown on the display.
        assertSame(running, midlet.canvas);
        assertSame(running, Display.getDisplay(midlet).getCurrent());
        key(DOWN);
        assertEquals(2, canvas.cursor);
    }
}
