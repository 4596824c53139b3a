package com.example.alexhorror.integration;

import com.example.alexhorror.AlexHorrorMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The single point of contact with the optional Goat Man mod, reached only through the registry and
 * reflection. If Goat Man is absent, or is present but does not have the members looked up here,
 * {@link #create} returns {@code null}.
 */
public final class GoatManBridge {
    /**
     * Compared against registry keys in is(), so an entity counts as Goat Man only under exactly
     * this namespace and path.
     */
    private static final ResourceLocation ID = new ResourceLocation("goat_man", "goat_man");

    /** Ticks Goat Man is kept around after being held. */
    private static final int LINGER_TICKS = 6_000;

    /**
     * Set on the first lookup attempt, whether it succeeds or fails; the lookup is never retried
     * for the rest of the run.
     */
    private static boolean looked;

    /** Null if the reflective lookup failed. */
    @Nullable private static Field currentRoll;
    /**
     * The value of the static CHASE constant on the Roll class, read once during lookup and
     * written into currentRoll by setOn.
     */
    @Nullable private static Object chaseRoll;
    @Nullable private static Field isFleeing;
    @Nullable private static Field hasSpawned;
    @Nullable private static Field stunnedTicks;
    @Nullable private static Field ticksTillRemove;
    @Nullable private static Method exitCreepMode;

    private GoatManBridge() {}

    /** The real Goat Man, or {@code null} if he is not installed or not usable. */
    @Nullable
    public static Mob create(ServerLevel level) {
        // When the mod is absent, returns without touching the registry or reflection.
        if (!ModList.get().isLoaded("goat_man")) {
            return null;
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ID);
        // The entity is created before the lookup so that its runtime class is the one inspected
        // for fields.
        Entity created = type == null ? null : type.m_20615_(level);
        if (created instanceof Mob goatMan) {
            // If the lookup fails, the freshly created entity is dropped and the caller gets null.
            return lookUp(created.getClass()) ? goatMan : null;
        }

        return null;
    }

    public static boolean is(Entity entity) {
        // Matches by registry key alone, so no Goat Man class is loaded; always false when the mod
        // is absent.
        return ID.equals(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()));
    }

    public static void spawned(ServerLevel level, Mob goatMan) {
        // The spawn call comes first and hasSpawned is set after it.
        goatMan.m_6518_(level, level.m_6436_(goatMan.m_20183_()), MobSpawnType.TRIGGERED, null, null);

        set(hasSpawned, goatMan, true);
    }

    /**
     * LINGER_TICKS is 6000 ticks, which is 300 seconds at 20 ticks per second.
     */
    public static void hold(Mob goatMan) {
        // Keep him stunned and extend how long he stays before being removed.
        set(stunnedTicks, goatMan, 2);
        set(ticksTillRemove, goatMan, LINGER_TICKS);

        // Each set and call is skipped or logged on its own, so one missing member does not stop
        // the others.
        call(exitCreepMode, goatMan);
    }

    public static void setOn(Mob goatMan, ServerPlayer player) {
        // Clear stun and fleeing, switch him to the chase roll and aim him at the player.
        set(stunnedTicks, goatMan, 0);
        set(isFleeing, goatMan, false);
        set(currentRoll, goatMan, chaseRoll);
        // The stun, fleeing and roll fields are written before the method call and before
        // targeting the player.
        call(exitCreepMode, goatMan);
        goatMan.m_6710_(player);
        goatMan.m_21561_(true);
    }

    private static boolean lookUp(Class<?> entity) {
        if (looked) {
            // After the first attempt, the answer rests on currentRoll alone, even if a different
            // class is passed.
            return currentRoll != null;
        }
        looked = true;

        try {
            // Loaded without initialising and through the entity's own class loader; reading CHASE
            // below still triggers initialisation.
            Class<?> roll = Class.forName("de.cadentem.goat_man.entities.goals.Roll", false, entity.getClassLoader());

            // getField finds public fields only, including inherited ones.
            Field rollField = entity.getField("currentRoll");
            chaseRoll = roll.getField("CHASE").get(null);
            isFleeing = entity.getField("isFleeing");
            hasSpawned = entity.getField("hasSpawned");
            stunnedTicks = entity.getField("stunnedTicks");
            exitCreepMode = entity.getMethod("exitCreepMode");

            // getDeclaredField also sees non-public fields, but only those declared on this exact
            // class, so setAccessible is needed before writing.
            ticksTillRemove = entity.getDeclaredField("ticksTillRemove");
            ticksTillRemove.setAccessible(true);

            currentRoll = rollField; // committed last: it marks the whole lookup as successful
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            AlexHorrorMod.LOGGER.warn("[GoatMan] Goat Man is installed but not as this mod knows him; using a chicken instead", e);
            // currentRoll being null is the only failure marker that later calls check.
            currentRoll = null;
            return false;
        }
    }

    private static void set(@Nullable Field field, Object target, Object value) {
        // A null field makes every setter a no-op, so holding or releasing after a failed lookup
        // changes nothing.
        if (field == null) return;

        try {
            // Boxed values are unboxed into primitive fields; a type mismatch throws
            // IllegalArgumentException, which is caught below.
            field.set(target, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            AlexHorrorMod.LOGGER.debug("[GoatMan] could not set {}", field.getName(), e);
        }
    }

    private static void call(@Nullable Method method, Object target) {
        if (method == null) return;

        try {
            method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException e) {
            AlexHorrorMod.LOGGER.debug("[GoatMan] could not call {}", method.getName(), e);
        }
    }
}
