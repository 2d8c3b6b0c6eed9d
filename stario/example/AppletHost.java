import com.starmicronics.stario.StarIOPortApplet;

/**
 * Does the part of the applet's host (a browser or applet viewer) and no more: creates
 * StarIOPortApplet, calls init(), then println() with each argument, then destroy(). Run it
 * with Java's single-file launcher, as the README shows.
 */
public class AppletHost
{
    /**
     * Each argument goes to one println call, in order. With no arguments only init and destroy
     * run.
     */
    public static void main(String[] args)
    {
        StarIOPortApplet applet = new StarIOPortApplet();
        applet.init();
        for (String line : args)
            applet.println(line);
        applet.destroy();
    }
}
