/*
 * Drives the game's MIDlet lifecycle: the first start builds the canvas, a resume after a pause
 * shows it again in full-screen mode, and destroy ends the game; the static instance exposes the
 * running MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet
{
    GameCanvas canvas;
    boolean paused;
    public static CTmidlet instance;
    
    public CTmidlet()
    {
        instance = this;
        paused = false;
    }
    
    public void startApp()
    {
        // Resuming after pauseApp reuses the existing canvas
        if(paused)
        {
            Display.getDisplay(instance).setCurrent(canvas);
            canvas.setFullScreenMode(true);
            paused = false;
        } else
        {
            canvas = new GameCanvas(this, Display.getDisplay(this));
        }
    }
    
    public void pauseApp()
    {
        paused = true;
    }
    
    public void destroyApp(boolean flag)
    {
        if(canvas != null)
        {
            canvas.exitGame();
            canvas = null;
            // This runs only while a canvas exists, so a second destroyApp call does nothing.
            notifyDestroyed();
        }
    }
}
