import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in this JVM (MicroEmulator's Headless with the handset of stubs/)
 * and drives it with key presses, as a player would.
 */
public class Phone
{
    static final int UP = -1;
    static final int DOWN = -6;
    static final int SELECT = -20;
    static final int SOFT_RIGHT = -22;

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        // --usesystemclassloader loads the MIDlet with the tests' own loader, so
        // GameCanvas.instance here is the one the game sets; --rms memory keeps records in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "handset/device.xml", "CTmidlet"});
        canvas = GameCanvas.instance;
    }

    static void key(int code) throws InterruptedException
    {
        canvas.keyPressed(code);
        // The pauses let the game's thread take each press before the next one.
        Thread.sleep(80);
        canvas.keyReleased(code);
        Thread.sleep(250);
    }

    // Waits until the menus show node n
    static boolean waitNode(int n) throws InterruptedException
    {
        for (int k = 0; k < 200; k++)
        {
            // The node must carry the top bit too, so node 5 shows as 0x80000005. This gives up
            // after about 10 s (200 × 50 ms).
            if (canvas.state == 1 && canvas.screenReady && canvas.currentNode == (n | 0x80000000))
            {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static boolean waitState(int state) throws InterruptedException
    {
        for (int k = 0; k < 200 && canvas.state != state; k++)
        {
            Thread.sleep(50);
        }
        return canvas.state == state;
    }

    // Title, loading screen (any key skips them), then English on the language menu
    static void toMainMenu() throws InterruptedException
    {
        for (int n = 0; n < 20 && canvas.state == 3; n++)
        {
            key('#');
        }
        waitNode(8);
        key(SELECT);
        waitNode(0);
    }

    // Waits for the match to be past the versus screen
    static MenuScreen waitMatch() throws InterruptedException
    {
        waitState(2);
        for (int k = 0; k < 100 && !canvas.inputReady; k++)
        {
            Thread.sleep(50);
        }
        return canvas.screen;
    }

    // What the record store holds, as the next start reads it
    static byte[] record()
    {
        byte[] data = new byte[36];
        canvas.loadRecord(data);
        return data;
    }

    static String label(int id)
    {
        return canvas.labelText[canvas.slotLabel[id]];
    }

    // Opens the entry at index k of the menu shown
    static void open(int k) throws InterruptedException
    {
        // At most 10 DOWN presses; SELECT comes even if the cursor never reached k.
        for (int n = 0; n < 10 && canvas.cursor != k; n++)
        {
            key(DOWN);
        }
        key(SELECT);
    }
}
