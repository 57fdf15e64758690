// Stand-in for the 1.7.10/1.12.2 Framebuffer: a real GL framebuffer with a colour texture and depth.
package net.minecraft.client.shader;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL30.*;

public class Framebuffer {
    public final int framebufferWidth;
    public final int framebufferHeight;
    public final int framebufferObject;

    public Framebuffer(int width, int height, boolean useDepth) {
        framebufferWidth = width;
        framebufferHeight = height;
        framebufferObject = glGenFramebuffers();
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferObject);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture, 0);
        if (useDepth) {
            int depth = glGenRenderbuffers();
            glBindRenderbuffer(GL_RENDERBUFFER, depth);
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, width, height);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_STENCIL_ATTACHMENT, GL_RENDERBUFFER, depth);
        }
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    public void bindFramebuffer(boolean setViewport) {
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferObject);
        if (setViewport) {
            glViewport(0, 0, framebufferWidth, framebufferHeight);
        }
    }

    public void unbindFramebuffer() {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * Does nothing here; the game's Framebuffer keeps these values as its clear colour.
     */
    public void setFramebufferColor(float red, float green, float blue, float alpha) {
    }
}
