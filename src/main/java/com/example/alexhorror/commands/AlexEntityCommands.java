/*
 * Builds the Brigadier command trees that spawn and test Alex entities, and holds the handlers
 * that run them. Each builder method starts from an AlexCommandRegistration helper (public, admin,
 * or admin with an optional player target) and wires `executes` lambdas to a private handler. Each
 * handler receives the command source and any parsed argument, and returns 1 on success or 0 on
 * failure as the command's result. The two Herobrine handlers share nearbyHerobrine to find a
 * target before delegating to HerobrineBridge. The spawn and test handlers create AlexEntity
 * instances directly, place them, and add them to the level.
 */
package com.example.alexhorror.commands;

import com.example.alexhorror.AlexThrowController;
import com.example.alexhorror.ControllerResult;
import com.example.alexhorror.HorrorSummonController;
import com.example.alexhorror.entity.AlexEntity;
import com.example.alexhorror.integration.HerobrineBridge;
import com.example.alexhorror.registry.ModEntities;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class AlexEntityCommands {
    /**
     * Chooses what spawnAlex puts in the main hand: FLINT gives flint and steel, EGG gives
     * Items.f_42608_, and DEFAULT has no switch case, so the entity keeps whatever equipment it
     * was created with.
     */
    private enum Variant { DEFAULT, FLINT, EGG }

    private AlexEntityCommands() {
    }

    /**
     * The bare `/spawnalex` spawns DEFAULT, while the `flint` and `egg` literals pick the other
     * variants; this is the only builder here that starts from publicCommand rather than an admin
     * helper.
     */
    static LiteralArgumentBuilder<CommandSourceStack> spawnCommand() {
        return AlexCommandRegistration.publicCommand("spawnalex")
                .executes(ctx -> spawnAlex(ctx.getSource(), Variant.DEFAULT))
                .then(Commands.literal("flint").executes(ctx -> spawnAlex(ctx.getSource(), Variant.FLINT)))
                .then(Commands.literal("egg").executes(ctx -> spawnAlex(ctx.getSource(), Variant.EGG)));
    }

    static LiteralArgumentBuilder<CommandSourceStack> summonHorrorCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("alexsummonhorror", AlexEntityCommands::summonHorror);
    }

    /**
     * The radius is 64 when omitted and is limited to 4..128 by the argument parser, so
     * summonHerobrineAlex never receives a value outside that range from this command.
     */
    static LiteralArgumentBuilder<CommandSourceStack> poppyCommand() {
        return AlexCommandRegistration.adminCommand("alexpoppy")
                .executes(ctx -> summonHerobrineAlex(ctx.getSource(), 64))
                .then(Commands.argument("radius", IntegerArgumentType.integer(4, 128))
                        .executes(ctx -> summonHerobrineAlex(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"))));
    }

    /**
     * Uses the same radius default and bounds as poppyCommand, but runs summonStalkerAlex.
     */
    static LiteralArgumentBuilder<CommandSourceStack> stalkerCommand() {
        return AlexCommandRegistration.adminCommand("alexstalker")
                .executes(ctx -> summonStalkerAlex(ctx.getSource(), 64))
                .then(Commands.argument("radius", IntegerArgumentType.integer(4, 128))
                        .executes(ctx -> summonStalkerAlex(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"))));
    }

    static LiteralArgumentBuilder<CommandSourceStack> alexThrowCommand() {
        return AlexCommandRegistration.adminPlayerTargetCommand("testalexthrow", AlexEntityCommands::testAlexThrow);
    }

    /**
     * When resolvePlayerTarget yields null, this returns 0 without adding its own message; a
     * failed controller result is turned into the reply and return value by failControllerResult.
     */
    private static int testAlexThrow(CommandSourceStack source, @javax.annotation.Nullable ServerPlayer explicitTarget) {
        ServerPlayer player = AlexCommandRegistration.resolvePlayerTarget(source, explicitTarget);
        if (player == null) return 0;

        ControllerResult result = AlexThrowController.forceTrigger(player);
        if (!result.success) {
            return AlexCommandRegistration.failControllerResult(source, "Alex's throw failed", result);
        }
        // Passing true to sendSuccess also broadcasts the feedback to other operators.
        source.sendSuccess(() -> Component.literal("Alex is ahead of you, holding something in the air."), true);
        return 1;
    }

    static LiteralArgumentBuilder<CommandSourceStack> darkAlexCommand() {
        return AlexCommandRegistration.adminCommand("testdarkalex")
                .executes(ctx -> testDarkAlex(ctx.getSource()));
    }

    static LiteralArgumentBuilder<CommandSourceStack> alexCompareCommand() {
        return AlexCommandRegistration.adminCommand("testalexcompare")
                .executes(ctx -> testAlexCompare(ctx.getSource()));
    }

    /**
     * Spawns at the source's exact position with the source's yaw and a pitch of 0; if `create`
     * returns null, the command returns 0 with no feedback.
     */
    private static int spawnAlex(CommandSourceStack source, Variant variant) {
        Vec3 pos = source.getPosition();
        ServerLevel level = source.getLevel();
        AlexEntity entity = ModEntities.ALEX.get().create(level);
        if (entity == null) return 0;
        entity.moveTo(pos.x, pos.y, pos.z, source.getRotation().y, 0.0F);
        // The tag is added before addFreshEntity, so it is already present when the entity joins
        // the level.
        entity.addTag("burning_base_spawn");
        switch (variant) {
            case FLINT -> entity.setItemSlot(EquipmentSlot.MAINHAND, Items.FLINT_AND_STEEL.getDefaultInstance());
            case EGG -> entity.setItemSlot(EquipmentSlot.MAINHAND, Items.f_42608_.getDefaultInstance());
        }
        level.addFreshEntity(entity);
        return 1;
    }

    /**
     * The target is chosen in order: the explicit player, then the executing player, then a random
     * online player. For example, with 3 players online, `nextInt(3)` picks index 0, 1 or 2. With
     * nobody online it returns 0, and no chat feedback is sent on any path.
     */
    private static int summonHorror(CommandSourceStack source, @javax.annotation.Nullable ServerPlayer explicitTarget) {
        ServerLevel serverLevel = source.getLevel();
        ServerPlayer target;
        if (explicitTarget != null) {
            target = explicitTarget;
        } else if (source.getEntity() instanceof ServerPlayer self) {
            target = self;
        } else {
            var list = serverLevel.getServer().getPlayerList().getPlayers();
            if (list.isEmpty()) {
                return 0;
            }
            target = list.get(serverLevel.random.nextInt(list.size()));
        }
        ControllerResult result = HorrorSummonController.trigger(serverLevel, target);
        return result.success ? 1 : 0;
    }

    /**
     * Checks run in order: mod present, a Herobrine within the radius, spawn succeeded. Each
     * failure sends its own message and returns 0, and success sends no message. The `true`
     * argument is passed to summonPoppyAlex unchanged.
     */
    private static int summonHerobrineAlex(CommandSourceStack source, int radius) {
        ServerLevel level = source.getLevel();
        if (!HerobrineBridge.isHerobrineModPresent()) {
            source.sendFailure(Component.literal("Herobrine mod not loaded"));
            return 0;
        }

        Entity target = nearbyHerobrine(source, level, radius);
        if (target == null) {
            source.sendFailure(Component.literal("No Herobrine nearby"));
            return 0;
        }

        boolean spawned = HerobrineBridge.summonPoppyAlex(level, target, true);
        if (!spawned) {
            source.sendFailure(Component.literal("Failed to spawn Alex"));
            return 0;
        }
        return 1;
    }

    /**
     * Runs the same three checks as summonHerobrineAlex but calls summonStalkerAlex, and reports
     * success to the source.
     */
    private static int summonStalkerAlex(CommandSourceStack source, int radius) {
        ServerLevel level = source.getLevel();
        if (!HerobrineBridge.isHerobrineModPresent()) {
            source.sendFailure(Component.literal("Herobrine mod not loaded"));
            return 0;
        }

        Entity herobrine = nearbyHerobrine(source, level, radius);
        if (herobrine == null) {
            source.sendFailure(Component.literal("No Herobrine nearby"));
            return 0;
        }

        boolean spawned = HerobrineBridge.summonStalkerAlex(level, herobrine);
        if (!spawned) {
            source.sendFailure(Component.literal("Failed to spawn Stalker Alex"));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Stalker Alex spawned! She's watching you..."), true);
        return 1;
    }

    @Nullable
    private static Entity nearbyHerobrine(CommandSourceStack source, ServerLevel level, int radius) {
        Vec3 pos = source.getPosition();
        AABB box = new AABB(pos, pos).inflate(radius);
        return level.getEntities((Entity) null, box, entity -> HerobrineBridge.isHerobrine(entity))
                .stream()
                .findFirst()
                .orElse(null);
    }

    private static int testDarkAlex(CommandSourceStack source) {
        // Returns 0 whenever requirePlayer yields null.
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) return 0;

        ServerLevel level = player.serverLevel();
        AlexEntity alex = ModEntities.ALEX.get().create(level);
        if (alex == null) {
            source.sendFailure(Component.literal("Failed to create Alex entity"));
            return 0;
        }

        // Only the x and z parts of the unit look vector are used, so pitch shortens the offset.
        // For example, looking 60° down leaves a horizontal part of 0.5, giving 1.25 blocks
        // instead of 2.5.
        Vec3 look = player.getLookAngle().normalize();
        double spawnDist = 2.5;
        double x = player.getX() + look.x * spawnDist;
        double z = player.getZ() + look.z * spawnDist;
        // Heightmap lookup ignores the query's y and returns the highest motion-blocking block in
        // that column, skipping leaves. A player underground therefore gets Alex placed on the
        // surface above.
        BlockPos top = level.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(x, player.getY(), z)
        );

        // Uses the raw x and z rather than block centers. Copying the player's yaw makes Alex face
        // the same way as the player.
        alex.moveTo(x, top.getY(), z, player.getYRot(), 0.0F);
        alex.setDarkVariant(true);
        // Disabling AI and zeroing motion keep the entity still for inspection.
        alex.setNoAi(true);
        alex.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(alex);
        source.sendSuccess(() -> Component.literal("Spawned static Dark Alex for texture verification."), true);
        return 1;
    }

    private static int testAlexCompare(CommandSourceStack source) {
        ServerPlayer player = AlexCommandRegistration.requirePlayer(source);
        if (player == null) return 0;

        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle().normalize();
        // Horizontal vector perpendicular to the look direction
        Vec3 right = new Vec3(-look.z, 0.0, look.x).normalize();
        // The base point is 3 blocks along the full 3D look vector, but only its x and z are used,
        // so pitch also shortens this offset.
        Vec3 base = player.position().add(look.scale(3.0));
        double side = 1.6;

        // NORMAL goes to base + right·1.6 and DARK to base − right·1.6. For a look of (0,0,1),
        // right is (−1,0,0), so NORMAL lands at base.x − 1.6.
        BlockPos leftTop = level.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(base.x + right.x * side, player.getY(), base.z + right.z * side)
        );
        BlockPos rightTop = level.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(base.x - right.x * side, player.getY(), base.z - right.z * side)
        );

        // Both entities are created before either is placed, so if one creation fails, neither is
        // added to the level.
        AlexEntity normal = ModEntities.ALEX.get().create(level);
        AlexEntity dark = ModEntities.ALEX.get().create(level);
        if (normal == null || dark == null) {
            source.sendFailure(Component.literal("Failed to create Alex entities"));
            return 0;
        }

        // Adding 0.5 centers each entity on its block column, unlike the raw coordinates used by
        // testDarkAlex.
        normal.moveTo(leftTop.getX() + 0.5, leftTop.getY(), leftTop.getZ() + 0.5, player.getYRot(), 0.0F);
        normal.setNoAi(true);
        normal.setDeltaMovement(Vec3.ZERO);
        normal.setCustomName(Component.literal("NORMAL"));
        normal.setCustomNameVisible(true);

        dark.moveTo(rightTop.getX() + 0.5, rightTop.getY(), rightTop.getZ() + 0.5, player.getYRot(), 0.0F);
        dark.setDarkVariant(true);
        dark.setNoAi(true);
        dark.setDeltaMovement(Vec3.ZERO);
        dark.setCustomName(Component.literal("DARK"));
        dark.setCustomNameVisible(true);

        // Both are added only after naming and freezing, so they enter the level fully configured.
        level.addFreshEntity(normal);
        level.addFreshEntity(dark);
        source.sendSuccess(() -> Component.literal("Spawned NORMAL and DARK Alex side-by-side."), true);
        return 1;
    }
}
