// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.nbt;

/** The empty tag. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() { return TAG_END; }

    @Override
    public EndTag copy() { return this; }

    @Override
    public String getAsString() { return ""; }

    @Override
    public String toString() { return "END"; }
}
