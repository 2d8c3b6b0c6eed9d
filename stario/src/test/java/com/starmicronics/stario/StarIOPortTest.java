/*
 * Tests StarIOPort and the programs built on it against a separate printer process, which Printer
 * starts for each test at a device link and reads back through its paper file. output captures
 * System.out while a program runs. assertFails runs a PortCall, a lambda type that may throw the
 * checked StarIOPortException, and requires that exception with a given failure code.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StarIOPortTest
{
    private static String output(Runnable program)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try
        {
            program.run();
        }
        finally
        {
            System.setOut(out);
        }
        return captured.toString();
    }

    private interface PortCall
    {
        void run() throws StarIOPortException;
    }

    private static void assertFails(int failure, PortCall call)
    {
        try
        {
            call.run();
            fail("no StarIOPortException");
        }
        catch (StarIOPortException e)
        {
            // The failure code is compared, not the message.
            assertEquals(failure, e.getFailure());
        }
    }

    @Test
    public void versionPrintsItsLine()
    {
        assertEquals("com.starmicronics.stario - version July 5th, 2005\n",
                     output(() -> Version.main(new String[0])));
    }

    @Test
    public void testStarIOPortPrintsOnOnlinePrinter() throws Exception
    {
        try (Printer printer = new Printer("target/online", false))
        {
            // The arguments are the device link, an empty second argument and 3. The paper must
            // then hold StarIOPort three times followed by the trailing sequence.
            String out = output(() -> TestStarIOPort.main(new String[] {printer.link, "", "3"}));
            assertTrue(out, out.endsWith("Output succeeded."));
            String expected = "StarIOPort\nStarIOPort\nStarIOPort\n\033d2";
            assertEquals(expected, printer.paper(expected));
        }
    }

    @Test
    public void testStarIOPortAbortsOnOfflinePrinter() throws Exception
    {
        try (Printer printer = new Printer("target/offline", true))
        {
            String out = output(() -> TestStarIOPort.main(new String[] {printer.link, "", "3"}));
            assertTrue(out, out.contains("Printer offline, output aborted.\nStarPrinterStatus: offline = true"));
            assertEquals("", printer.paper(""));
        }
    }

    @Test
    public void appletPrintsItsLinesOnUsbPrinter() throws Exception
    {
        try (Printer printer = new Printer(System.getenv("STARIO_USB"), false))
        {
            StarIOPortApplet applet = new StarIOPortApplet();
            applet.init();
            applet.println("one");
            applet.println("two");
            assertEquals("one\ntwo\n", printer.paper("one\ntwo\n"));
        }
    }

    @Test
    public void equalNamesShareOneNativePort() throws Exception
    {
        try (Printer printer = new Printer("target/shared", false))
        {
            // new String makes each name a separate object, so the shared native port follows from
            // equal contents, not from the same reference.
            StarIOPort first = new StarIOPort(new String(printer.link), new String(""));
            StarIOPort second = new StarIOPort(new String(printer.link), new String(""));
            assertEquals(first.m_nativePort, second.m_nativePort);
            assertFails(StarIOPortException.STAR_ERROR_DIFF_SETTINGS,
                        () -> new StarIOPort(new String(printer.link), "9600"));
            // The refused instance must not give up a share of the open port when it is collected.
            System.gc();
            // gc and runFinalization give the refused instance a chance to be finalized before the
            // shared port is used again.
            System.runFinalization();
            first.dispose();
            // first is refused after its dispose while second still writes, so disposing one
            // sharer leaves the native port open for the other.
            assertFails(StarIOPortException.STAR_ERROR_NOT_OPEN, () -> first.writePort("lost\n".getBytes()));
            second.writePort("kept\n".getBytes());
            assertEquals("kept\n", printer.paper("kept\n"));
            second.dispose();
        }
    }

    @Test
    public void missingDeviceIsNotOpen()
    {
        assertFails(StarIOPortException.STAR_ERROR_NOT_OPEN, () -> new StarIOPort("target/no-such-device", ""));
    }

    @Test
    public void statusByteIsReadAndStatusAndResetSucceed() throws Exception
    {
        try (Printer printer = new Printer("target/status", true))
        {
            StarIOPort port = new StarIOPort(printer.link, "");
            assertEquals(3, port.writePort(new byte[] {0x1b, 0x06, 0x01}));
            byte[] status = new byte[4];
            assertEquals(1, port.readPort(status));
            assertArrayEquals(new byte[] {0x08, 0, 0, 0}, status);
            port.dispose();
        }
        try (Printer printer = new Printer("target/status", false))
        {
            StarIOPort port = new StarIOPort(printer.link, "");
            assertFalse(port.retreiveStatus().offline);
            port.resetDevice();
            port.dispose();
        }
    }
}
