package com.starmicronics.stario;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the printer stand-in, target/printer, with its device at a link, and reads its paper.
 */
class Printer implements AutoCloseable
{
    final String link;
    private final File paper;
    private final Process process;

    Printer(String link, boolean offline) throws Exception
    {
        this.link = link;
        paper = new File(link + ".paper");
        // Stale paper and device link from an earlier run are removed so the wait and reads below
        // see only this process's files.
        paper.delete();
        new File(link).delete();
        List<String> command = new ArrayList<>(List.of("target/printer", link, paper.getPath()));
        if (offline)
            command.add("offline");
        process = new ProcessBuilder(command).inheritIO().start();
        // Waits at most 250 × 20 ms = 5 s for the link, then continues even if it never appeared.
        for (int i = 0; i < 250 && !new File(link).exists(); ++i)
            Thread.sleep(20);
    }

    /**
     * What stands on the paper, once it is the expected text or after five seconds.
     */
    String paper(String expected) throws Exception
    {
        // Polls at most 251 times, about 5 s, returning whatever text is there last; readAllBytes
        // throws if the paper file does not exist yet.
        for (int i = 0; ; ++i)
        {
            // ISO-8859-1 maps each byte to one char, so control bytes such as ESC compare
            // one-to-one with the expected string.
            String text = new String(Files.readAllBytes(paper.toPath()), StandardCharsets.ISO_8859_1);
            if (text.equals(expected) || i == 250)
                return text;
            Thread.sleep(20);
        }
    }

    public void close() throws Exception
    {
        // Waiting for exit lets a later Printer reuse the same link.
        process.destroy();
        process.waitFor();
    }
}
