package com.example.alexhorror;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import javax.annotation.Nullable;

/** Reads a player's skin from their game profile: the signed "textures" property and its model. */
public final class PlayerSkinProfile {
    private PlayerSkinProfile() {
    }

    @Nullable
    public static Property extractTexturesProperty(GameProfile profile) {
        if (profile == null) {
            return null;
        }
        // Only the first "textures" property is used; null when there is none.
        Iterator<Property> textures = profile.getProperties().get("textures").iterator();
        return textures.hasNext() ? textures.next() : null;
    }

    /**
     * True for the slim (Alex) arm model: as the skin's metadata says when the profile has textures,
     * otherwise as the default skin for the UUID (odd hash: Alex).
     */
    public static boolean isSlimModel(GameProfile profile) {
        if (profile == null) {
            return false;
        }
        Property textures = extractTexturesProperty(profile);
        if (textures != null && textures.getValue() != null) {
            try {
                String json = new String(Base64.getDecoder().decode(textures.getValue()), StandardCharsets.UTF_8);
                // The value is Base64-encoded JSON. A missing "textures" object or bad JSON throws
                // and lands in the catch.
                JsonObject skin = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures").getAsJsonObject("SKIN");
                if (skin != null) {
                    JsonObject metadata = skin.getAsJsonObject("metadata");
                    JsonElement model = metadata == null ? null : metadata.get("model");
                    // A SKIN entry with no model metadata counts as the wide model; the UUID
                    // fallback is not used then.
                    return model != null && "slim".equals(model.getAsString());
                }
            } catch (RuntimeException e) {
                // A parse failure is only logged at debug level, and the UUID rule below decides.
                AlexHorrorMod.LOGGER.debug("Unreadable skin textures for {}: {}", profile.getName(), e.toString());
            }
        }
        // Also reached when the JSON has no SKIN entry. A profile with no id is never slim.
        return profile.getId() != null && (profile.getId().hashCode() & 1) == 1;
    }
}
