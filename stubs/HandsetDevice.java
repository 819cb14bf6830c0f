import org.microemu.device.j2se.J2SEDevice;

/**
 * Stand-in for the handset's vibrator: MicroEmulator's phone ignores Display.vibrate, so this
 * device (named by handset/device.xml) prints and counts each request that reaches it.
 */
public class HandsetDevice extends J2SEDevice
{
    public static int buzzes;

    public static int lastDuration;

    public boolean vibrate(int duration)
    {
        System.out.println("vibrate " + duration + " ms");
        if (duration > 0)
        {
            buzzes++;
        }
        lastDuration = duration;
        return true;
    }
}
