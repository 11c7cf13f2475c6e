// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.chat.contents;

import java.util.Arrays;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A translation key with its fallback and arguments; reads as the language's text, else the fallback, else the key. */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    @Override
    public String resolve() {
        String template = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        if (args.length == 0 || template.indexOf('%') < 0) return template;
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++) texts[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            return String.format(template, texts);
        } catch (java.util.IllegalFormatException e) {
            return template;
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && key.equals(t.key)
                && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() { return key.hashCode(); }
}
