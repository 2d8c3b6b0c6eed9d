package com.starmicronics.stario;

/**
Unit test driver for StarIOPort.  This program writes a text string multiple times
and then cuts the paper.
 */
public class TestStarIOPort
{
    // Program entry point
    public static void main(String[] args)
    {
        // Arguments are port name, settings and line count; the count must parse as an int or a
        // NumberFormatException is printed.
        System.out.println("com.starmicronics.stario.TestStarIOPort");

        StarIOPort port = null;

        // Expects port name, port settings and output line count
        if (args.length != 3)
        {
            System.out.println("usage: java com.starmicronics.stario.TestStarIOPort portName portSettings outputLineCount");
            return;
        }

        try
        {
            byte[] textLine = {'S','t','a','r','I','O','P','o','r','t','\n'};

            // Open named printer port
            port = new StarIOPort(args[0], args[1]); // Throws StarIOPortException
            // The checked block opens before any output, so an offline printer stops the run
            // before printing.
            StarPrinterStatus status = port.beginCheckedBlock();
            if (status.offline)
            {
                System.out.println("Printer offline, output aborted.");
                System.out.println(status.toString());
                return;
            }

            int count = Integer.parseInt(args[2]);
            for (int i = 0; i < count; i++)
            {
                int bytesWritten = port.writePort(textLine); // Throws StarIOPortException
                // A short write stops the run, since the remaining bytes would be lost.
                if (bytesWritten != textLine.length)
                {
                    System.out.println("Could not send all data, output aborted.");
                    return;
                }
            }

            // Paper cut command (ESC d 2)
            byte[] partialCutWithFeeding = {
                  0x1b, 0x64, 0x32
                };
            int bytesWritten = port.writePort(partialCutWithFeeding); // Throws StarIOPortException
            if (bytesWritten != partialCutWithFeeding.length)
            {
                System.out.println("Could not send all data, output aborted.");
                return;
            }

            // Closing the checked block reports whether the printer stayed online through the
            // whole output.
            status = port.endCheckedBlock();
            if (status.offline)
            {
                System.out.println("Printer offline, output failed.");
                System.out.println(status.toString());
                return;
            }

            System.out.print("Output succeeded.");
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }

        finally
        {
            // Always releases the shared native port, even after early returns or exceptions.
            if (port != null)
                port.dispose();
        }
    }
}
