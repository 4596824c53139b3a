package com.example.alexhorror.entity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * How a humanoid pet looks: the skin of the animal it copies ("wolf", "cat_&lt;breed&gt;" or
 * "horse_&lt;colour&gt;"), its collar colour (a dye id) and the pet's name, if it had one.
 */
public record HumanoidPetLook(String skin, int collar, @Nullable String name) {
    /** The vanilla cat breeds, as named in a cat's saved "variant". */
    public static final List<String> CAT_BREEDS = List.of("tabby", "black", "red", "siamese", "british_shorthair",
            "calico", "persian", "ragdoll", "white", "jellie", "all_black");
    /** The vanilla horse colours, in the order of the low byte of a horse's saved "Variant". */
    public static final List<String> HORSE_COLOURS = List.of("white", "creamy", "chestnut", "brown", "black", "gray", "darkbrown");
    /** Red, a tamed animal's first collar. */
    static final int DEFAULT_COLLAR = 14;

    public static HumanoidPetLook dog() {
        return new HumanoidPetLook("wolf", DEFAULT_COLLAR, null);
    }

    public static HumanoidPetLook cat(int breed) {
        // breed must be 0 to 10; List.get throws IndexOutOfBoundsException otherwise.
        return new HumanoidPetLook("cat_" + CAT_BREEDS.get(breed), DEFAULT_COLLAR, null);
    }

    public static HumanoidPetLook horse(int colour) {
        // colour must be 0 to 6, the indices of HORSE_COLOURS.
        return new HumanoidPetLook("horse_" + HORSE_COLOURS.get(colour), DEFAULT_COLLAR, null);
    }

    /**
     * The look of a pet from its entity type id and saved data; null for an animal that is not a
     * wolf, cat or horse.
     */
    @Nullable
    public static HumanoidPetLook ofPet(String type, CompoundTag data, @Nullable String name) {
        // A pet saved without a collar gets red.
        int collar = data.m_128441_("CollarColor") ? data.m_128451_("CollarColor") : DEFAULT_COLLAR;
        return switch (type) {
            case "minecraft:wolf" -> new HumanoidPetLook("wolf", collar, name);
            case "minecraft:cat" -> {
                String variant = data.m_128461_("variant");
                // Drops a namespace: "minecraft:black" gives "black". With no colon, indexOf gives
                // -1 and the whole string is kept.
                String breed = variant.substring(variant.indexOf(':') + 1);
                // An unknown or empty breed falls back to the first entry, tabby.
                yield new HumanoidPetLook("cat_" + (CAT_BREEDS.contains(breed) ? breed : CAT_BREEDS.get(0)), collar, name);
            }
            case "minecraft:horse" -> {
                // Takes the low byte, then wraps it by the list size: 0x0103 gives 3 (brown), and
                // 9 gives 2 (chestnut). The mask keeps the value non-negative.
                int colour = (data.m_128451_("Variant") & 0xFF) % HORSE_COLOURS.size();
                yield new HumanoidPetLook("horse_" + HORSE_COLOURS.get(colour), collar, name);
            }
            default -> null;
        };
    }

    /** The animal it copies: "wolf", "cat" or "horse". */
    public String kind() {
        // Tested by prefix, so any other skin counts as wolf.
        if (skin.startsWith("cat")) return "cat";
        if (skin.startsWith("horse")) return "horse";
        return "wolf";
    }
}
