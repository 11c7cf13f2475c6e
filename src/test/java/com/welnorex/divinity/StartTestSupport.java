package com.welnorex.divinity;

/** Starts the mod once through the launcher, as the loader would; the registries are global. */
public final class StartTestSupport {
    private static boolean started;

    private StartTestSupport() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            launcher.Launcher.main(new String[] {"server"});
            started = true;
        }
    }
}
