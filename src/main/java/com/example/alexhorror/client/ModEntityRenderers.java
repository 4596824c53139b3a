/*
 * Registers, on the mod bus and on the client only, the renderer that draws each of the mod's
 * entity types. Most types get a FigureRenderer, a player-shaped renderer given a slim flag for
 * its model and a function that picks the texture per entity. The named figures use a fixed
 * texture, fake players use the default Steve or slim Alex skin, and humanoid pets use a path
 * built from their skin and eye state. The chicken and cat types use the game's own renderers.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.AlexHorrorMod;
import com.example.alexhorror.client.render.AlexRenderer;
import com.example.alexhorror.client.render.FigureRenderer;
import com.example.alexhorror.entity.CaveFindAlexEntity;
import com.example.alexhorror.entity.DeformedAlexEntity;
import com.example.alexhorror.entity.FakePlayerEntity;
import com.example.alexhorror.entity.HerobrineEntity;
import com.example.alexhorror.entity.HumanoidPetEntity;
import com.example.alexhorror.entity.NullEntity;
import com.example.alexhorror.entity.WeepingAngelAlexEntity;
import com.example.alexhorror.registry.ModEntities;

import net.minecraft.client.renderer.entity.CatRenderer;
import net.minecraft.client.renderer.entity.ChickenRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The client's renderer for each of the mod's entities. */
@Mod.EventBusSubscriber(modid = AlexHorrorMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModEntityRenderers {
    /**
     * Built through texture(): "alex" becomes MODID:textures/entity/alex.png, and the others
     * follow the same pattern.
     */
    private static final ResourceLocation ALEX = texture("alex");
    private static final ResourceLocation NULL = texture("null");
    private static final ResourceLocation DEFORMED_ALEX = texture("deformed_alex");
    private static final ResourceLocation HEROBRINE = texture("herobrine");
    private static final ResourceLocation WEEPING_ANGEL_ALEX = texture("weeping_angel_alex");
    /**
     * No namespace is given, so these two resolve in the default minecraft namespace, that is the
     * game's own player skins.
     */
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation SLIM_ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

    private ModEntityRenderers() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.ALEX.get(), AlexRenderer::new);
        // The boolean picks the slim player model. It is true for cave-find, deformed and
        // weeping-angel Alex, and false for Null, Herobrine, both fake-player types and the
        // humanoid pet.
        event.registerEntityRenderer(ModEntities.NULL.get(), ctx -> new FigureRenderer<NullEntity>(ctx, false, e -> NULL));
        event.registerEntityRenderer(ModEntities.CAVE_FIND_ALEX.get(), ctx -> new FigureRenderer<CaveFindAlexEntity>(ctx, true, e -> ALEX));
        event.registerEntityRenderer(ModEntities.DEFORMED_ALEX.get(), ctx -> new FigureRenderer<DeformedAlexEntity>(ctx, true, e -> DEFORMED_ALEX));
        event.registerEntityRenderer(ModEntities.HEROBRINE.get(), ctx -> new FigureRenderer<HerobrineEntity>(ctx, false, e -> HEROBRINE));
        event.registerEntityRenderer(ModEntities.WEEPING_ANGEL_ALEX.get(), ctx -> new FigureRenderer<WeepingAngelAlexEntity>(ctx, true, e -> WEEPING_ANGEL_ALEX));
        // Both fake-player types use the wide model (false), while defaultSkin picks the texture
        // from the entity's own slim flag.
        event.registerEntityRenderer(ModEntities.FAKE_PLAYER.get(), ctx -> new FigureRenderer<FakePlayerEntity>(ctx, false, ModEntityRenderers::defaultSkin));
        event.registerEntityRenderer(ModEntities.FAKE_PLAYER_MINER.get(), ctx -> new FigureRenderer<FakePlayerEntity>(ctx, false, ModEntityRenderers::defaultSkin));
        // The texture function runs on each m_5478_ call in FigureRenderer, so a pet's eye reveal
        // changes its texture without any new registration.
        event.registerEntityRenderer(ModEntities.HUMANOID_PET.get(), ctx -> new FigureRenderer<HumanoidPetEntity>(ctx, false, ModEntityRenderers::petTexture));
        event.registerEntityRenderer(ModEntities.STARING_CHICKEN.get(), ChickenRenderer::new);
        event.registerEntityRenderer(ModEntities.WHITE_EYE_CAT.get(), CatRenderer::new);
    }

    /**
     * The name may hold a subfolder, as petTexture uses; the .png extension is always added.
     */
    private static ResourceLocation texture(String name) {
        return new ResourceLocation(AlexHorrorMod.MODID, "textures/entity/" + name + ".png");
    }

    /** The default skin of the copied player's model; their own skin comes with the textures property. */
    private static ResourceLocation defaultSkin(FakePlayerEntity entity) {
        // isSlim true gives the slim Alex texture, false the wide Steve texture.
        return entity.isSlim() ? SLIM_ALEX : STEVE;
    }

    private static ResourceLocation petTexture(HumanoidPetEntity entity) {
        // Example: skin() "a" with white eyes revealed gives
        // MODID:textures/entity/humanoid_pet/a_white_eyes.png; without the reveal it gives
        // .../humanoid_pet/a.png.
        return texture("humanoid_pet/" + entity.skin() + (entity.hasWhiteEyesRevealed() ? "_white_eyes" : ""));
    }
}
