package com.welnorex.divinity.client;

import net.minecraft.resources.ResourceLocation;

/**
 * How much of the world's other sound the player hears while the Behemoth
 * is crying.
 */
public final class BehemothHearing {

    /** Volume multiplier for other sounds; one by default. */
    static volatile float hearing = 1.0f;

    private BehemothHearing() {
    }

    /** The volume the rest of the world's sound is heard at (0-1). */
    public static float hearing() {
        // Volatile, so a value written on one thread is seen by any other thread that reads it.
        return hearing;
    }

    /** Whether a sound is one of the Behemoth's own. */
    public static boolean ownSound(ResourceLocation sound) {
        // The path must begin with "behemoth." including the dot, and the namespace must be this
        // mod's.
        return sound.getNamespace().equals("divinity") && sound.getPath().startsWith("behemoth.");
    }
}
