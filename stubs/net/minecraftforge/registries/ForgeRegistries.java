// Stand-in for Forge's ForgeRegistries: the registries the mod names.
package net.minecraftforge.registries;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>(new ResourceLocation("sound_event"), SoundEvent::m_11660_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(new ResourceLocation("entity_type"),
            type -> ResourceLocation.m_135820_(type.getName()));
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(new ResourceLocation("item"), item -> new ResourceLocation(item.name()));

    /** Every registry, in the order the host posts their RegisterEvents. */
    public static List<IForgeRegistry<?>> all() {
        return List.of(SOUND_EVENTS, ENTITY_TYPES, ITEMS);
    }
}
