/*
 * Plays a tournament through the menus, then calls enterLevel directly to check how a tournament
 * ends. finish forces a result by scoring points for one side under the canvas lock until the
 * match's endTimer is set, then waits for the result screen, node 7. Slot 19 holds the round,
 * slots 11 to 17 the order of opponents and slot 6 the current opponent. Slot 22 stays 1 while a
 * tournament is in progress and is saved. The tests run in name order: b continues the tournament
 * a left, and c reuses its state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tournament, and the step that enterLevel takes after each of its matches. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest extends Phone
{
    @BeforeClass
    public static void startOnTheMainMenu() throws Exception
    {
        toMainMenu();
    }

    // Ends the running match: side 0 wins it, side 1 wins it
    static void finish(int side) throws InterruptedException
    {
        MenuScreen match = waitMatch();
        synchronized (canvas)
        {
            // endTimer stays 0 while the match is undecided, so points keep being scored until one
            // side has won.
            while (match.endTimer == 0)
            {
                match.scorePoint(side);
            }
        }
        assertTrue(waitNode(7));
    }

    @Test
    public void a_newTournamentPlaysRoundAfterRound() throws Exception
    {
        // Main entry 0 is the tournament menu, node 1; its item 0 starts a new tournament, which
        // is played on node 5.
        open(0);
        assertTrue(waitNode(1));
        key(SELECT);
        assertTrue(waitMatch() != null);
        assertEquals(0x80000005, canvas.currentNode);
        int seen = 0;
        // Each slot sets the bit of its value, and 0xFE is bits 1 to 7. So the seven slots hold 1
        // to 7 once each, for example 3,1,7,2,6,5,4.
        for (int k = 11; k < 18; k++)
        {
            seen |= 1 << canvas.saveData[k];
        }
        assertEquals(0xFE, seen);
        // Round 0 faces the opponent in slot 11; after a win, round 1 faces the one in slot 12.
        assertEquals(canvas.saveData[11], canvas.saveData[6]);
        finish(0);
        assertEquals(1, canvas.saveData[19]);
        assertEquals(1, canvas.saveData[22]);
        assertEquals(canvas.saveData[12], canvas.saveData[6]);
        key(SELECT);
        // Losing in round 1 keeps the round at 1 and leaves the tournament saved as in progress,
        // with byte 22 of the record still 1.
        finish(1);
        assertEquals(1, canvas.saveData[19]);
        assertEquals(1, record()[22]);
        key(SOFT_RIGHT);
        assertTrue(waitNode(0));
    }

    @Test
    public void b_continueResumesTheTournamentInProgress() throws Exception
    {
        open(0);
        assertTrue(waitNode(1));
        open(1);
        assertTrue(waitMatch() != null);
        // Item 1 of the tournament menu continues: the round 1 match is replayed, with slot 33 at
        // 3 while it runs.
        assertEquals(3, canvas.saveData[33]);
        assertEquals(1, canvas.saveData[19]);
        // Two presses leave the match and then the tournament menu; slot 33 returns to 0, but the
        // tournament stays in progress.
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertTrue(waitNode(0));
        assertEquals(0, canvas.saveData[33]);
        assertEquals(1, canvas.saveData[22]);
    }

    @Test
    public void c_enterLevelEndsTheTournamentOnALossInRoundOneOrTheFinalWon() throws Exception
    {
        synchronized (canvas)
        {
            // Slot 32 at 1 marks the match as lost; a loss in round 0 ends the tournament, setting
            // slot 22 to 0.
            canvas.saveData[33] = 3;
            canvas.saveData[32] = 1;
            canvas.saveData[19] = 0;
            canvas.enterLevel();
            assertEquals(0, canvas.saveData[22]);
            // A win (0) in round 6, the final, also ends the tournament, stores the round in
            // lastRound and jumps to result node 7.
            canvas.saveData[32] = 0;
            canvas.saveData[19] = 6;
            canvas.enterLevel();
            assertEquals(0, canvas.saveData[22]);
            assertEquals(6, canvas.lastRound);
            assertEquals(0x80000007, canvas.currentNode);
        }
        // enterLevel only sets the node; the menus show it later, and SELECT on it returns to the
        // main menu.
        assertTrue(waitNode(7));
        key(SELECT);
        assertTrue(waitNode(0));
    }
}
