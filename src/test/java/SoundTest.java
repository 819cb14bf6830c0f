/*
 * Checks music and vibration by counting what reaches the output: StubSynthesizer.notes rises with
 * each note played, and HandsetDevice counts vibration requests. The tests run in name order and
 * each one hands the game on to the next. The first runs on the title screen and ends on the main
 * menu, and the second ends inside the options menu. The third returns to the main menu, and the
 * last starts a match from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Music and vibration, heard through the synthesizer and vibrator stand-ins of stubs/. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest extends Phone
{
    // Waits for notes past the count given
    static boolean notesAfter(int count) throws InterruptedException
    {
        // Polls up to 40 times at 50 ms intervals, so it gives up after about 2 s with no new
        // note.
        for (int k = 0; k < 40 && StubSynthesizer.notes <= count; k++)
        {
            Thread.sleep(50);
        }
        return StubSynthesizer.notes > count;
    }

    @Test
    public void a_titleTrackPlaysAtStart() throws Exception
    {
        assertTrue(notesAfter(0));
        assertEquals(0, canvas.currentTrack);
        toMainMenu();
    }

    @Test
    public void b_menuTrackStopsWithSoundOffAndStartsWithSoundOn() throws Exception
    {
        assertEquals(5, canvas.currentTrack);
        // Passing the current count checks that the menu track is still producing notes.
        assertTrue(notesAfter(StubSynthesizer.notes));
        open(2);
        key(SELECT);
        // After sound is switched off, 300 ms lets the last notes arrive; no note in the next 700
        // ms means the music stopped.
        Thread.sleep(300);
        int heard = StubSynthesizer.notes;
        Thread.sleep(700);
        assertEquals(heard, StubSynthesizer.notes);
        key(SELECT);
        assertTrue(notesAfter(heard));
    }

    @Test
    public void c_vibrationOnBuzzesWhileSoundIsOff() throws Exception
    {
        // The cursor is still on item 0 from the last test, so this turns sound off. open(1) then
        // turns vibration off, and the SELECT after it turns vibration back on, which buzzes once
        // for 333 ms.
        key(SELECT);
        open(1);
        int buzzes = HandsetDevice.buzzes;
        key(SELECT);
        assertEquals(buzzes + 1, HandsetDevice.buzzes);
        assertEquals(333, HandsetDevice.lastDuration);
        open(0);
        key(SOFT_RIGHT);
        assertTrue(waitNode(0));
    }

    @Test
    public void d_aPointPlaysATrackAndALostPointBuzzesOnlyWithVibrationOn() throws Exception
    {
        open(1);
        // Main menu entry 1, then its item 3, starts a match.
        open(3);
        MenuScreen match = waitMatch();
        int heard = StubSynthesizer.notes;
        int buzzes = HandsetDevice.buzzes;
        synchronized (canvas)
        {
            // A point for side 0 plays a track; a point for side 1 is a lost point, which buzzes.
            match.scorePoint(0);
            match.scorePoint(1);
        }
        assertTrue(notesAfter(heard));
        Thread.sleep(200);
        assertEquals(buzzes + 1, HandsetDevice.buzzes);
        // Slot 8 is the vibration setting (record byte 8 was 0 while it was off), so with 0 here a
        // further lost point must not buzz.
        canvas.saveData[8] = 0;
        synchronized (canvas)
        {
            match.scorePoint(1);
        }
        Thread.sleep(300);
        assertEquals(buzzes + 1, HandsetDevice.buzzes);
    }
}
