package com.welnorex.divinity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/** Starts the mod once through the launcher, as the loader would; the registries are global. */
public final class StartTestSupport {
    private static String output;

    private StartTestSupport() {
    }

    /** Starts the mod if it has not started yet; gives what the launcher printed. */
    public static synchronized String start() throws Exception {
        if (output == null) {
            PrintStream console = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    printed.write(b);
                }
            }, true));
            try {
                launcher.Launcher.main(new String[] {"server"});
            } finally {
                System.setOut(console);
            }
            output = printed.toString();
        }
        return output;
    }
}
