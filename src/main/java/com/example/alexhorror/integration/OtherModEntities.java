package com.example.alexhorror.integration;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Creates and recognises the entities of other mods by their registry names, so that no bridge
 * links against another mod's classes.
 */
public final class OtherModEntities {
    private OtherModEntities() {}

    public static boolean isRegistered(String id) {
        // The id must be a valid resource location, otherwise constructing it throws.
        return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id)) != null;
    }

    public static boolean is(Entity entity, String id) {
        // Compares registry names, so the other mod's entity class is never referenced.
        return new ResourceLocation(id).equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
    }

    /**
     * Spawns the entity registered under {@code id} standing at pos, facing {@code facing} (a mob
     * also targets it), or returns null if no such entity type is registered.
     */
    @Nullable
    public static Entity spawn(ServerLevel level, String id, BlockPos pos, @Nullable LivingEntity facing) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) {
            return null;
        }
        // Block centre, so the entity is not spawned on a block edge.
        double x = pos.m_123341_() + 0.5D;
        double z = pos.m_123343_() + 0.5D;
        // Yaw is 0 when there is no one to face. Otherwise it uses the same atan2 conversion as
        // the bridges, where a target along +z gives yaw 0.
        float yaw = facing == null ? 0.0F
                : (float) Math.toDegrees(Math.atan2(facing.m_20189_() - z, facing.m_20185_() - x)) - 90.0F;
        entity.m_7678_(x, pos.m_123342_(), z, yaw, 0.0F);
        // Only a Mob gets a target; any other entity is just turned to face.
        if (entity instanceof Mob mob && facing != null) {
            mob.m_6710_(facing);
        }
        // Null when the level refuses the entity.
        return level.m_7967_(entity) ? entity : null;
    }

    /** The first free block above the ground at x, z. */
    public static BlockPos ground(ServerLevel level, int x, int z) {
        // Leaves are ignored by this heightmap, so the spot can lie under a tree canopy rather
        // than on top of it.
        return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /** Removes each of these entities (null ids are skipped) that is still in one of the server's levels. */
    public static void discard(MinecraftServer server, Collection<UUID> ids) {
        // Every level is searched because the caller does not know the entity's level. An id found
        // in none is simply skipped.
        for (ServerLevel level : server.m_129785_()) {
            for (UUID id : ids) {
                Entity entity = id == null ? null : level.m_8791_(id);
                if (entity != null) {
                    entity.m_146870_();
                }
            }
        }
    }
}
