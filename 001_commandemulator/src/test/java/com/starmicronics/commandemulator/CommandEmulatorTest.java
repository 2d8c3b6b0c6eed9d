package com.starmicronics.commandemulator;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CommandEmulatorTest {

	private static String runMain(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			CommandEmulator.main(args);
		}
		finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	public void versionPrintsItsLine() {
		assertEquals("CommandEmulator: version 20061106\n", runMain("-version"));
	}
}
