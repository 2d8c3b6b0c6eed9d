package com.starmicronics.stario;

/**
 * Version driver for starIOPortJ. Displays the version string.
 */
public final class Version
{
    /**
     * @param a_arguments Not used.
     */
    public static void main(String[] a_arguments)
    {
        // Prints a fixed version string; no arguments are read.
        System.out.println("com.starmicronics.stario - version July 5th, 2005");
    }
}
