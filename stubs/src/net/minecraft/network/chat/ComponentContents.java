// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.chat;

/** What a component says: a literal text or a translation key (TranslatableContents). */
public interface ComponentContents {
    /** The text as it reads. */
    String resolve();

    record Literal(String text) implements ComponentContents {
        @Override
        public String resolve() { return text; }
    }
}
