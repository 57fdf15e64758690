// Stand-in for the Minecraft client singleton. One class serves the modern (Mojang names) and the
// 1.7.10/1.12.2 (SRG names) callers; the launchers fill the fields their loader's game would have.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.shader.Framebuffer;

public class Minecraft {
    private static Minecraft instance;

    /** The modern LocalPlayer, or the 1.12.2 EntityPlayerSP (both games name the field player). */
    public Object player;
    public ClientLevel level;
    public Screen screen;
    private final Window window = new Window();

    public GuiScreen field_71462_r;
    public File field_71412_D = new File(System.getProperty("user.dir", "."));
    public EntityPlayerSP thePlayer;
    public WorldClient theWorld;
    public WorldClient world;
    public Framebuffer framebufferMc;
    public FontRenderer fontRenderer = new FontRenderer();
    public int displayWidth;
    public int displayHeight;

    public static Minecraft getMinecraft() {
        return getInstance();
    }

    public RenderItem getRenderItem() {
        return RenderItem.getInstance();
    }

    public Framebuffer getFramebuffer() {
        return framebufferMc;
    }

    /**
     * Gives a new manager on each call, as getResourceManager does, while the game returns the one
     * it keeps.
     */
    public TextureManager getTextureManager() {
        return new TextureManager();
    }

    public IResourceManager getResourceManager() {
        return new IResourceManager();
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * Only sets and inits the new screen; the game also calls removed on the old one first.
     */
    public void setScreen(Screen next) {
        this.screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public void func_147108_a(GuiScreen next) {
        this.field_71462_r = next;
        if (next != null) {
            next.func_146280_a(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
