// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common;

public final class SoundAction {
    private SoundAction() {
    }

    public static SoundAction get(String name) {
        return new SoundAction();
    }
}
