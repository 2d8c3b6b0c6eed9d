package com.starmicronics.stario;

import java.applet.Applet;
import java.awt.Color;

/**
* StarIOPortApplet class. Exercise native printer driver from an Applet.
*/
public class StarIOPortApplet extends Applet {

	private StarIOPort port;

	public void init() {
		setBackground(Color.white);

		try {
			// If this constructor throws, port stays null and every later println fails inside its
			// catch.
			port = new StarIOPort("usb", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroy() {
		// Gives up the port when the host leaves the page, so later users can claim it.
		if (port != null)
			port.dispose();
	}

	public void println(String s) {
		try {
			// A null argument is written as "null"; bytes use the platform default charset.
			port.writePort((s + '\n').getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
