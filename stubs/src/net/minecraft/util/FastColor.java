// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    /** Colours packed as 0xAARRGGBB; behaves for real. */
    public static final class ARGB32 {
        private ARGB32() {
        }

        public static int color(int alpha, int red, int green, int blue) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        public static int colorFromFloat(float alpha, float red, float green, float blue) {
            return color(Mth.floor(alpha * 255.0F), Mth.floor(red * 255.0F), Mth.floor(green * 255.0F), Mth.floor(blue * 255.0F));
        }
    }
}
