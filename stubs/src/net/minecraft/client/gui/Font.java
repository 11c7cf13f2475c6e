// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /**
     * Widths are zero and split gives no lines, unlike Minecraft's Font, which measures glyphs.
     */
    public int width(String text) {
        return 0;
    }

    public int width(FormattedText text) {
        return 0;
    }

    public int width(FormattedCharSequence text) {
        return 0;
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return List.of();
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return text;
    }

    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                                     Matrix4f pose, MultiBufferSource buffer, int packedLight) {
    }
}
