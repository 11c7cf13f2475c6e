// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.chat;

import java.util.List;

/** A piece of text. */
public interface FormattedText {
    FormattedText EMPTY = () -> "";

    /** The plain text. */
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return () -> {
            StringBuilder sb = new StringBuilder();
            for (FormattedText part : parts) sb.append(part.getString());
            return sb.toString();
        };
    }
}
