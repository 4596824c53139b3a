// Stand-in for Mojang's RenderTarget: a framebuffer's size and id (nothing is drawn).
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    /** frameBufferId */
    public int f_83920_;

    protected RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) { }
    /** destroyBuffers */
    public void m_83930_() { }
    /** unbindWrite */
    public void m_83970_() { }
    /** blitToScreen */
    public void m_83938_(int width, int height) { }
}
