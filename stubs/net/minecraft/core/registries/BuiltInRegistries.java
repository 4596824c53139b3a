// Stand-in for Minecraft's BuiltInRegistries: the game registries the code names, backed by Forge's registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    /** SOUND_EVENT */
    public static final Registry<SoundEvent> f_256894_ = forge("sound_event", ForgeRegistries.SOUND_EVENTS);
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = forge("entity_type", ForgeRegistries.ENTITY_TYPES);

    /** BLOCK: the vanilla blocks of Blocks, by name */
    public static final Registry<net.minecraft.world.level.block.Block> f_256975_ = new Registry<>(Registries.f_256747_) {
        // Unlike Minecraft's block registry, which gives its default air block for an unknown id,
        // this stub returns null; it finds vanilla blocks by matching each public Blocks field's
        // toString to the id.
        @Override
        public net.minecraft.world.level.block.Block m_7745_(ResourceLocation id) {
            if (super.m_7745_(id) != null) return super.m_7745_(id); // other mods' blocks
            for (java.lang.reflect.Field f : net.minecraft.world.level.block.Blocks.class.getFields()) {
                try {
                    if (f.get(null) instanceof net.minecraft.world.level.block.Block b && b.toString().equals(id.toString())) return b;
                } catch (IllegalAccessException ignored) { }
            }
            return null;
        }

        @Override
        public ResourceLocation m_7981_(net.minecraft.world.level.block.Block block) { return block == null ? null : new ResourceLocation(block.toString()); }
    };

    private static <T> Registry<T> forge(String name, IForgeRegistry<T> registry) {
        return new Registry<T>(ResourceKey.m_135788_(new ResourceLocation(name))) {
            @Override
            public T m_7745_(ResourceLocation id) { return registry.getValue(id); }

            @Override
            public ResourceLocation m_7981_(T value) { return registry.getKey(value); }
        };
    }
}
