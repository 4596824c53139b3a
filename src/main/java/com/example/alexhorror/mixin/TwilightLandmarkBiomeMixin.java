/*
 * Redirects the biome lookup inside Twilight Forest's pickLandmarkForChunk through a wrapper that
 * either returns the real result or substitutes a fallback.
 */
package com.example.alexhorror.mixin;

import com.example.alexhorror.AlexHorrorMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Twilight Forest's landmark placer can ask for a biome before the chunk has
 * any, which throws. In that case a fixed fallback biome is returned instead;
 * any other exception is rethrown.
 */
@Mixin(targets = "twilightforest.util.LegacyLandmarkPlacements", remap = false)
public class TwilightLandmarkBiomeMixin {
    /**
     * Set on the first fallback so that the warning is logged at most once while this class is
     * loaded.
     */
    private static boolean logged;

    @Redirect(
        method = "pickLandmarkForChunk", remap = false,
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/WorldGenLevel;m_204166_(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;",
            remap = false
        )
    )
    private static Holder<Biome> alexhorror$biomeIfReady(WorldGenLevel world, BlockPos pos) {
        try {
            return world.m_204166_(pos);
        } catch (IllegalStateException ex) {
            // Compares the exact message text; a null or different message fails the match and is
            // rethrown.
            if (!"Asking for biomes before we have biomes".equals(ex.getMessage())) {
                throw ex;
            }
            if (!logged) {
                logged = true;
                AlexHorrorMod.LOGGER.warn("Twilight Forest asked for biomes before the chunk had any; the portal trip continues");
            }
            // Looks up the biome registry through the level's registry access and returns the
            // holder for the fixed key Biomes.f_48202_.
            return world.m_9598_().m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48202_);
        }
    }
}
