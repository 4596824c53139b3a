/*
 * Stands in for a player as a mob. setPlayerData writes the name, id, slim flag and the two skin
 * strings into five synced entries, and the save and load pair writes them to NBT under matching
 * keys and feeds them back through setPlayerData on load. The inCave flag, set by setInCave or
 * restored from the tag, turns off the stroll goal, so the copy holds still while its look goals
 * keep running. Every entry starts as "" or false, so a copy that was never given a player has a
 * blank name, id and skin.
 */
package com.example.alexhorror.entity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A fake copy of a player: it wears their name, skin (the textures property of their profile) and gear,
 * wanders about on the surface and looks at players who come near. In a cave it stays where it is.
 */
public class FakePlayerEntity extends PathfinderMob {
    /**
     * These five accessors hold the synced copy of the mimicked player; strings are never null
     * here, because every setter below maps null to "".
     */
    private static final EntityDataAccessor<String> PLAYER_NAME = SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> PLAYER_UUID = SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> SLIM = SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> SKIN_VALUE = SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> SKIN_SIGNATURE = SynchedEntityData.m_135353_(FakePlayerEntity.class, EntityDataSerializers.f_135030_);

    /**
     * This is a plain field saved under "InCave". The stroll goal reads it each time it asks
     * whether it may start.
     */
    private boolean inCave;

    public FakePlayerEntity(EntityType<? extends FakePlayerEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.25D);
    }

    @Override
    protected void m_8097_() {
        // super runs first so the base entries exist before these five; each starts as "" or false
        // until setPlayerData is called.
        super.m_8097_();
        this.f_19804_.m_135372_(PLAYER_NAME, "");
        this.f_19804_.m_135372_(PLAYER_UUID, "");
        this.f_19804_.m_135372_(SLIM, false);
        this.f_19804_.m_135372_(SKIN_VALUE, "");
        this.f_19804_.m_135372_(SKIN_SIGNATURE, "");
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Priority 5, below floating: the stroll only starts while inCave is false, so a cave copy
        // stays put but still turns to look at players.
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 1.0D) {
            @Override
            public boolean m_8036_() {
                return !FakePlayerEntity.this.inCave && super.m_8036_();
            }
        });
        // Turns toward a player within 8 blocks; at priority 6 it ranks after the stroll.
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    /** Takes on a player's name, id and skin. */
    public void setPlayerData(String name, UUID uuid, boolean slim, String skinValue, String skinSignature) {
        // A null name, id or skin string is stored as "", so neither the synced values nor the
        // saved tag ever hold null.
        this.f_19804_.m_135381_(PLAYER_NAME, name == null ? "" : name);
        this.f_19804_.m_135381_(PLAYER_UUID, uuid == null ? "" : uuid.toString());
        this.f_19804_.m_135381_(SLIM, slim);
        this.f_19804_.m_135381_(SKIN_VALUE, skinValue == null ? "" : skinValue);
        this.f_19804_.m_135381_(SKIN_SIGNATURE, skinSignature == null ? "" : skinSignature);
        // Only a non-blank name is set and shown above the copy; a null or blank name leaves the
        // displayed name as it was.
        if (name != null && !name.isBlank()) {
            this.m_6593_(Component.m_237113_(name));
            this.m_20340_(true);
        }
    }

    /** In a cave it keeps still instead of wandering. */
    public void setInCave(boolean inCave) {
        this.inCave = inCave;
        // This also cuts off a walk that was already under way. Setting the flag to false only
        // lets the stroll goal start again.
        if (inCave) this.m_21573_().m_26573_();
    }

    public boolean isSlim() { return this.f_19804_.m_135370_(SLIM); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("PlayerName", this.f_19804_.m_135370_(PLAYER_NAME));
        tag.m_128359_("PlayerUUID", this.f_19804_.m_135370_(PLAYER_UUID));
        tag.m_128379_("Slim", isSlim());
        tag.m_128359_("SkinValue", this.f_19804_.m_135370_(SKIN_VALUE));
        tag.m_128359_("SkinSignature", this.f_19804_.m_135370_(SKIN_SIGNATURE));
        tag.m_128379_("InCave", this.inCave);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The id is saved as its string form or as "". On load, "" comes back as null and any
        // other value goes through UUID.fromString, which throws on a malformed string.
        String id = tag.m_128461_("PlayerUUID");
        // Loading goes through setPlayerData, so a non-blank saved name is set and shown again.
        setPlayerData(tag.m_128461_("PlayerName"), id.isEmpty() ? null : UUID.fromString(id), tag.m_128471_("Slim"),
                tag.m_128461_("SkinValue"), tag.m_128461_("SkinSignature"));
        // The flag is set directly rather than through setInCave, so loading leaves the current
        // path alone.
        this.inCave = tag.m_128471_("InCave");
    }
}
