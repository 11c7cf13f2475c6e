package com.welnorex.divinity.client;

import com.welnorex.divinity.faith.FaithLevel;

import net.minecraft.network.chat.Component;

/** What {@link FaithPanel} draws on: text, filled and framed rectangles, and faith icons. */
public interface FaithCanvas {
    /** Pixel width of {@code text}. */
    int width(Component text);

    /** Fills the rectangle from ({@code x0}, {@code y0}) to ({@code x1}, {@code y1}). */
    void fill(int x0, int y0, int x1, int y1, int argb);

    /** A one-pixel frame just inside the rectangle. */
    void frame(int x0, int y0, int x1, int y1, int argb);

    /** The badge of {@code level}, {@code size} pixels square; nothing for a level without one. */
    void icon(FaithLevel level, int x, int y, int size, float alpha);

    void text(Component text, int x, int y, int argb, boolean shadow);
}
