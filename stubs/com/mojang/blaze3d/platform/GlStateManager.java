// Stand-in for Mojang's GlStateManager: no GL context, calls do nothing and report no error.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static int _getError() { return 0; }

    public static void _glBindFramebuffer(int target, int framebuffer) { }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) { }
}
