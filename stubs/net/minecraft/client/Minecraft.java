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

public class Minecraft {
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
