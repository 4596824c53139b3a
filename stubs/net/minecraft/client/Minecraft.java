// Stand-in for Minecraft's client: the single-player client's level, player, screen and render objects (nothing is drawn).
package net.minecraft.client;

import java.io.File;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Keeps one fixed client instance whose getters return fixed render, texture and sound objects;
 * unlike the game, isPaused is always false, isSameThread always true and frame time always 0.
 */
public class Minecraft {
    /** options */
    public final net.minecraft.client.Options f_91066_ = new net.minecraft.client.Options();
    /** keyboardHandler */
    public final net.minecraft.client.KeyboardHandler f_91068_ = new net.minecraft.client.KeyboardHandler();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final net.minecraft.client.sounds.MusicManager musicManager = new net.minecraft.client.sounds.MusicManager();
    private net.minecraft.world.entity.Entity cameraEntity;
    /** getSoundManager */
    public net.minecraft.client.sounds.SoundManager m_91106_() { return soundManager; }
    /** getMusicManager */
    public net.minecraft.client.sounds.MusicManager m_91397_() { return musicManager; }
    /** getSituationalMusic */
    public net.minecraft.sounds.Music m_91107_() { return new net.minecraft.sounds.Music(); }
    /** getCameraEntity: the player unless another entity was set */
    public net.minecraft.world.entity.Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
    /** setCameraEntity */
    public void m_91118_(net.minecraft.world.entity.Entity entity) { cameraEntity = entity; }
    /** getFrameTime */
    public float m_91296_() { return 0.0F; }
    /** execute: the host's client thread is whoever calls, so the task runs now */
    public void execute(Runnable task) { synchronized (this) { task.run(); } }
    /** setScreen: Forge's Opening event may open another screen in its place */
    public void m_91152_(Screen screen) {
        // Unlike the game, closing to null with no level leaves no screen instead of the title
        // screen, and the old screen gets no removed call.
        if (screen != null) {
            net.minecraftforge.client.event.ScreenEvent.Opening opening = new net.minecraftforge.client.event.ScreenEvent.Opening(f_91080_, screen);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(opening);
            screen = opening.getNewScreen();
        }
        f_91080_ = screen;
        if (screen != null) {
            net.minecraft.server.dev.Console.print("screen", "opens " + screen.getClass().getSimpleName());
            // Init always uses a fixed 854 by 480 size, not the window's scaled size.
            screen.m_6575_(this, 854, 480);
        }
    }
    private static final Minecraft INSTANCE = new Minecraft();
    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** gameDirectory */
    public final File f_91069_ = FMLPaths.GAMEDIR.get().toFile();
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget(854, 480, true, f_91002_);
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager() { };
    private final EntityModelSet entityModels = new EntityModelSet();
    private final User user = new User("Dev");

    /** getInstance */
    public static Minecraft m_91087_() { return INSTANCE; }
    /** getMainRenderTarget */
    public com.mojang.blaze3d.pipeline.RenderTarget m_91385_() { return mainRenderTarget; }
    /** getTextureManager */
    public TextureManager m_91097_() { return textureManager; }
    /** getResourceManager */
    public ResourceManager m_91098_() { return resourceManager; }
    /** getEntityModels */
    public EntityModelSet m_167973_() { return entityModels; }
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    /** getWindow */
    public com.mojang.blaze3d.platform.Window m_91268_() { return window; }
    /** isPaused */
    public boolean m_91104_() { return false; }
    /** isSameThread */
    public boolean m_18695_() { return true; }
    /** getUser */
    public User m_91094_() { return user; }
}
