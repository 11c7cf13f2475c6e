// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.fml;

/** The loader's record of one mod. */
public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }
}
