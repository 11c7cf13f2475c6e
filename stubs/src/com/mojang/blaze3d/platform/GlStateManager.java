// Stand-in for the host's type, written from the mod's callers; not the real host.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _bindTexture(int texture) {
    }

    public static int _getTexLevelParameter(int target, int level, int name) {
        return 0;
    }

    public static int glGenFramebuffers() {
        return 0;
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
    }

    /**
     * Always returns 0 here, unlike OpenGL, which reports a status such as
     * GL_FRAMEBUFFER_COMPLETE.
     */
    public static int glCheckFramebufferStatus(int target) {
        return 0;
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {
    }

    public enum SourceFactor {
        ONE,
        SRC_ALPHA,
        ZERO
    }

    public enum DestFactor {
        ONE,
        ONE_MINUS_SRC_COLOR,
        ZERO
    }
}
