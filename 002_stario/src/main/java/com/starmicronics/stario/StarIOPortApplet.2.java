package com.starmicronics.stario;

import java.applet.Applet;
import java.awt.Color;

/**
* StarIOPortApplet class. Exercise native printer driver from an Applet.
*/
public class StarIOPortApplet extends Applet
{
    private StarIOPort port;

    public void init()
    {
        setBackground(Color.white);

        try
        {
            // Open named printer port
            port = new StarIOPort("usb", "");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void println(String string)
    {
        try
        {
            // Encode the line with the platform default charset
            String s = string + '\n';
            // Bytes use the platform default charset, so non-ASCII output depends on the host.
            byte[] b = s.getBytes();

            // If init failed, port is null and the exception is caught and printed here.
            port.writePort(b); // Throws StarIOPortException
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
