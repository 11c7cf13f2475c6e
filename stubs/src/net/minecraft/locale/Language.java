// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.locale;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** The current language; holds no translations here, so every key reads as its default. */
public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() { return INSTANCE; }

    public String getOrDefault(String key, String defaultValue) { return defaultValue; }

    public boolean has(String key) { return false; }

    public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.EMPTY; }
}
