package com.starmicronics.stario;

/**
 * Printer status that StarIOPort's native status methods fill in.
 */
public class StarPrinterStatus
{
    /**
     * Set by the native code when the printer reports that it is offline.
     */
    public boolean offline;

    /**
     * The offline messages of the test driver print this text, and tests match it exactly.
     */
    public String toString()
    {
        return "StarPrinterStatus: offline = " + offline;
    }
}
