// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common;

public class SoundActions {
    public static final SoundAction BUCKET_FILL = SoundAction.get("bucket_fill");
    public static final SoundAction BUCKET_EMPTY = SoundAction.get("bucket_empty");
}
