// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A chat text: a literal text or a translation key, with a style and appended parts. Keeps its text or key. */
public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** A mutable copy with the same contents, style and parts. */
    default MutableComponent copy() {
        MutableComponent out = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(out::append);
        return out;
    }

    default MutableComponent plainCopy() {
        return new MutableComponent(getContents());
    }

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.EMPTY;
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new ComponentContents.Literal(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }
}
