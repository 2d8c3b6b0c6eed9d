/*
 * Tests CommandEmulator through main, with stdin, stdout and stderr swapped for in-memory streams,
 * and through instances built from a configuration file or from configuration bytes. Expected
 * output is built from the two page markers and band, then compared byte for byte with what the
 * emulator prints or returns.
 */
package com.starmicronics.commandemulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class CommandEmulatorTest {

	private static final byte[] PAGE_START = {0x1b, '*', 'r', 'A'};
	private static final byte[] PAGE_END   = {0x1b, '*', 'r', 'B'};

	/** Runs main with the given stdin; returns what it wrote to stdout and stderr. */
	private static byte[] runMain(String input, String... args) {
		// The current streams are saved so the finally block can put them back even when main
		// throws; otherwise later tests would read from and print into these buffers.
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(captured, true));
		System.setErr(new PrintStream(captured, true));
		try {
			CommandEmulator.main(args);
		}
		finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return captured.toByteArray();
	}

	/** The 8 raster rows of width bytes that one text line becomes. */
	private static void band(ByteArrayOutputStream raster, int width, String text) {
		for (int i = 0; i < 8; ++i) {
			raster.write('b');
			// The width goes low byte first, then high byte. For 72 that is 72 and 0; for 300 it
			// would be 44 and 1.
			raster.write(width % 256);
			raster.write(width / 256);
			raster.writeBytes(text.getBytes());
			// Zero bytes pad the text to the full width, so Hello in a 72-byte row gets 67 zeros.
			raster.writeBytes(new byte[width - text.length()]);
		}
	}

	@Test
	public void versionPrintsItsLine() {
		assertEquals("CommandEmulator: version 20061106\n", new String(runMain("", "-version")));
	}

	@Test
	public void mainTurnsLinesAndCutIntoRaster() {
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.writeBytes(PAGE_START);
		band(expected, 72, "Hello");
		band(expected, 72, "World");
		expected.writeBytes(PAGE_END);
		// The CR before the LF adds nothing to the row, and PAGE_END appears only after the
		// trailing ESC d 2 sequence.
		assertArrayEquals(expected.toByteArray(), runMain("Hello\r\nWorld\n\033d2"));
	}

	@Test
	public void configurationFileSetsRowWidth() throws Exception {
		File config = new File("target/width48.xml");
		// Only 72mm in the default configuration changes to 48mm, and the rows shrink to 48 bytes.
		// The target directory must already exist for this write.
		Files.writeString(config.toPath(), CommandEmulator.DEFAULT_CONFIG.replace("72mm", "48mm"));
		CommandEmulator emulator = new CommandEmulator(config.getPath());
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.writeBytes(PAGE_START);
		band(expected, 48, "Hi");
		assertArrayEquals(expected.toByteArray(), emulator.emulate("Hi\n".getBytes(), 3));
		emulator.dispose();
	}

	@Test
	public void missingConfigurationFileFails() {
		String output = new String(runMain("", "target/no-such-config.xml"));
		assertTrue(output, output.startsWith("CommandEmulator: failure"));
	}

	@Test
	public void emulateAfterDisposeFails() throws Exception {
		CommandEmulator emulator =
		    new CommandEmulator("XMLConfigurationSet", CommandEmulator.DEFAULT_CONFIG.getBytes());
		emulator.dispose();
		try {
			emulator.emulate("A\n".getBytes(), 2);
			fail("emulate after dispose");
		}
		catch (Exception e) {
			assertEquals("This instance has already been disposed", e.getMessage());
		}
	}

	@Test
	public void lineSplitOverTwoCallsCompletesOnTheSecond() throws Exception {
		CommandEmulator emulator =
		    new CommandEmulator("XMLConfigurationSet", CommandEmulator.DEFAULT_CONFIG.getBytes());
		// No line has ended yet, so emulate returns null rather than an empty array.
		assertNull(emulator.emulate("Hel".getBytes(), 3));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.writeBytes(PAGE_START);
		band(expected, 72, "Hello");
		// The held Hel joins lo to form one Hello band. XYZ has no newline after it, so it is not
		// in this result.
		assertArrayEquals(expected.toByteArray(), emulator.emulate("lo\nXYZ".getBytes(), 3));
		emulator.dispose();
	}
}
