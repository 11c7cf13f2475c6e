// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util;

/** Text laid out for drawing; plain. */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = new FormattedCharSequence() {
    };
}
