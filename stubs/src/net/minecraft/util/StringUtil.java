// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** Drops the characters chat does not allow: section signs, control characters and DEL. */
    public static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray())
            if (c != '\u00a7' && c >= ' ' && c != 127) sb.append(c);
        return sb.toString();
    }
}
