/*
 * Decides when a humanoid pet entity may appear near a player in the overworld, and spawns it out
 * of the player's sight. canTrigger checks game mode, a per-player cooldown kept in persistent
 * NBT, distance from the respawn point, any earlier instance, nearby trees and hidden ground.
 * trigger runs spawn and, only on success, raises the visit count and schedules the next allowed
 * time. spawn ranks hidden spots 9–12 blocks away, keeps the first that gives a full path to the
 * player, dresses the entity in a look drawn from the player's pets and adds it.
 */
package com.example.alexhorror;

import com.example.alexhorror.entity.HumanoidPetEntity;
import com.example.alexhorror.entity.HumanoidPetLook;
import com.example.alexhorror.pet.ReturnedPets;
import com.example.alexhorror.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HumanoidPetController {
    /**
     * Distances are in blocks and DAY is in ticks; the tree search and the hidden-spot scan both
     * share the radius of 12.
     */
    private static final String DATA = "alexhorror_humanoid_pet"; private static final long DAY = 24000L; private static final double MIN_DISTANCE = 9, MAX_DISTANCE = 12; private static final int SPOT_TRIES = 12, TREE_RADIUS = 12; private static final double HOME_RADIUS = 48, OLD_ONE_RANGE = 150, PET_SEARCH_RANGE = 128; private HumanoidPetController() {}
    /**
     * The checks run from cheap to costly, so the tree search and the spot scan run only when
     * everything else passes. The first call seeds NextAt to one day ahead, so a new player never
     * qualifies on that first check.
     */
    public static boolean canTrigger(ServerPlayer p) { if (!(p.m_9236_() instanceof ServerLevel l) || l.m_46472_() != Level.f_46428_ || p.m_7500_() || p.m_5833_() || l.m_46467_() < nextAt(p, l.m_46467_()) || p.m_20069_() || p.m_20159_() || nearHome(p) || oldOneNearby(l, p)) return false; return !TreePeekPlacementHelper.findNearbyVanillaTreeBases(l, p.m_20183_(), TREE_RADIUS, 1, 3, 4).isEmpty() && !hiddenSpots(l, p).isEmpty(); }
    /**
     * Count 2, for example, sets NextAt six days after the current time. A failed spawn leaves
     * both the count and the schedule untouched.
     */
    public static ControllerResult trigger(ServerPlayer p) { ControllerResult r = spawn(p); if (r.success) { CompoundTag tag = state(p); int count = tag.m_128451_("Count") + 1; tag.m_128405_("Count", count); tag.m_128356_("NextAt", p.m_9236_().m_46467_() + gapAfter(count, p.m_217043_().m_188503_(8))); } return r; }
    /**
     * Each failure returns its own reason code, and no state is written on any of these paths.
     */
    public static ControllerResult spawn(ServerPlayer p) { ServerLevel l = p.m_284548_(); List<Spot> spots = hiddenSpots(l, p); if (spots.isEmpty()) return ControllerResult.failure("NO_HIDDEN_SPOT"); HumanoidPetEntity e = placeWithPath(l, p, spots); if (e == null) return ControllerResult.failure("NO_PATH_FROM_" + spots.size() + "_HIDDEN_SPOTS"); e.setLook(chooseLook(p, p.m_217043_())); e.hunt(p); if (!l.m_7967_(e)) return ControllerResult.failure("SPAWN_ADD_FAILED"); e.m_8032_(); AlexHorrorMod.LOGGER.info("[HumanoidPet] {} for {} at {}", e.skin(), p.m_36316_().getName(), e.m_20183_()); return ControllerResult.success(); }
    /**
     * From the fourth visit on, randomExtra is 0–7, so the gap is 14–21 days. Count 4 with
     * randomExtra 5 gives 19 × 24000 = 456000 ticks.
     */
    static long gapAfter(int count, int randomExtra) { return switch (count) { case 1 -> 3 * DAY; case 2 -> 6 * DAY; case 3 -> 10 * DAY; default -> (14 + Math.min(randomExtra, 7)) * DAY; }; }
    /**
     * Reading has a side effect: it stores the seeded value so later calls see the same time.
     */
    private static long nextAt(ServerPlayer p, long now) { CompoundTag tag = state(p); if (!tag.m_128441_("NextAt")) tag.m_128356_("NextAt", now + DAY); return tag.m_128454_("NextAt"); }
    /**
     * Each nested tag is put back after lookup, so writes to a freshly created tag are kept in the
     * player's data.
     */
    private static CompoundTag state(ServerPlayer p) { CompoundTag root = p.getPersistentData().m_128469_("PlayerPersisted"); p.getPersistentData().m_128365_("PlayerPersisted", root); CompoundTag tag = root.m_128469_(DATA); root.m_128365_(DATA, tag); return tag; }
    /**
     * The home check applies only when the respawn point is in the player's current dimension.
     */
    private static boolean nearHome(ServerPlayer p) { BlockPos b = p.m_8961_(); return b != null && p.m_8963_() == p.m_9236_().m_46472_() && b.m_203195_(p.m_20182_(), HOME_RADIUS); }
    /**
     * Any humanoid pet within 150 blocks that came for this player's UUID blocks a new one.
     */
    private static boolean oldOneNearby(ServerLevel l, ServerPlayer p) { return !l.m_6443_(HumanoidPetEntity.class, p.m_20191_().m_82400_(OLD_ONE_RANGE), e -> p.m_20148_().equals(e.cameFor())).isEmpty(); }
    // Three rolls in four pick from owned pets: named living, named dead, unnamed living, unnamed dead; otherwise a default look.
    static HumanoidPetLook chooseLook(ServerPlayer p, RandomSource r) { List<HumanoidPetLook> alive = new ArrayList<>(), named = new ArrayList<>(), deadNamed = new ArrayList<>(), deadUnnamed = new ArrayList<>(); for (Animal a : p.m_9236_().m_6443_(Animal.class, p.m_20191_().m_82400_(PET_SEARCH_RANGE), e -> ownedBy(e, p))) { String name = a.m_8077_() ? a.m_7770_().getString() : null; HumanoidPetLook look = HumanoidPetLook.ofPet(EntityType.m_20613_(a.m_6095_()).toString(), a.m_20240_(new CompoundTag()), name); if (look != null) (name == null ? alive : named).add(look); } for (ReturnedPets.DeadPet d : ReturnedPets.deadPets(p)) { HumanoidPetLook look = HumanoidPetLook.ofPet(d.type(), d.look(), d.name()); if (look != null) (d.name() == null ? deadUnnamed : deadNamed).add(look); } if (r.m_188503_(4) != 0) for (List<HumanoidPetLook> list : List.of(named, deadNamed, alive, deadUnnamed)) if (!list.isEmpty()) return list.get(r.m_188503_(list.size())); int roll = r.m_188503_(100); if (roll < 80) return HumanoidPetLook.dog(); if (roll < 95) return HumanoidPetLook.cat(r.m_188503_(HumanoidPetLook.CAT_BREEDS.size())); return HumanoidPetLook.horse(r.m_188503_(HumanoidPetLook.HORSE_COLOURS.size())); }
    /**
     * Tamable animals use their owner check, and horses compare the stored owner UUID.
     */
    private static boolean ownedBy(Animal a, ServerPlayer p) { return a instanceof TamableAnimal t ? t.m_21830_(p) : a instanceof AbstractHorse h && p.m_20148_().equals(h.m_21805_()); }
    /**
     * A higher score means the spot lies closer to the player's facing direction.
     */
    private record Spot(BlockPos feet, double score) {}
    /**
     * The scan covers 72 headings × 4 distances = 288 columns. Score is the dot product of the
     * flat look vector with the heading (−1 to 1) plus up to 0.3 of jitter, sorted descending so
     * spots ahead rank first.
     */
    private static List<Spot> hiddenSpots(ServerLevel l, ServerPlayer p) { Vec3 eye = p.m_146892_(), look = p.m_20154_().m_82542_(1, 0, 1).m_82541_(); RandomSource r = p.m_217043_(); List<Spot> out = new ArrayList<>(); for (int deg = 0; deg < 360; deg += 5) { double a = Math.toRadians(deg); Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a)); for (double d = MIN_DISTANCE; d <= MAX_DISTANCE; d++) { BlockPos feet = standable(l, Mth.m_14107_(p.m_20185_() + dir.f_82479_ * d), p.m_146904_(), Mth.m_14107_(p.m_20189_() + dir.f_82481_ * d)); if (feet != null && hiddenFrom(l, p, eye, feet)) out.add(new Spot(feet, look.m_82526_(dir) + r.m_188500_() * .3)); } } out.sort(Comparator.comparingDouble(Spot::score).reversed()); return out; }
    /**
     * One entity is moved between candidates, facing the player (atan2 in degrees minus 90). Only
     * a path that reaches the player counts, and null means none of the top twelve did.
     */
    @Nullable private static HumanoidPetEntity placeWithPath(ServerLevel l, ServerPlayer p, List<Spot> spots) { HumanoidPetEntity e = ModEntities.HUMANOID_PET.get().m_20615_(l); if (e == null) return null; for (Spot s : spots.subList(0, Math.min(SPOT_TRIES, spots.size()))) { double x = s.feet.m_123341_() + .5, z = s.feet.m_123343_() + .5; float yaw = (float) (Mth.m_14136_(p.m_20189_() - z, p.m_20185_() - x) * (180F / (float) Math.PI)) - 90; e.m_7678_(x, s.feet.m_123342_(), z, yaw, 0); e.m_5616_(yaw); e.f_20883_ = yaw; e.m_6853_(true); Path path = e.m_21573_().m_6570_(p, 0); if (path != null && path.m_77403_()) return e; } return null; }
    /**
     * Searches from three above to three below the player's feet, so the highest match wins. An
     * unloaded position abandons the whole column.
     */
    @Nullable private static BlockPos standable(ServerLevel l, int x, int y, int z) { for (int dy = 3; dy >= -3; dy--) { BlockPos feet = new BlockPos(x, y + dy, z); if (!l.m_46749_(feet)) return null; BlockPos below = feet.m_7495_(); if (l.m_8055_(below).m_60783_(l, below, Direction.UP) && isOpen(l, feet) && isOpen(l, feet.m_7494_()) && isOpen(l, feet.m_6630_(2))) return feet; } return null; }
    /**
     * Open means no collision shape and no fluid.
     */
    private static boolean isOpen(ServerLevel l, BlockPos p) { return l.m_8055_(p).m_60812_(l, p).m_83281_() && l.m_6425_(p).m_76178_(); }
    /**
     * Rays go from the eye to 0.8, 1.5 and 2.2 blocks above the spot's floor. Any unobstructed ray
     * makes the spot visible.
     */
    private static boolean hiddenFrom(ServerLevel l, ServerPlayer p, Vec3 eye, BlockPos feet) { Vec3 target = Vec3.m_82539_(feet); for (double h : new double[]{.3, 1, 1.7}) { ClipContext c = new ClipContext(eye, target.m_82520_(0, h, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p); if (l.m_45547_(c).m_6662_() == HitResult.Type.MISS) return false; } return true; }
}
