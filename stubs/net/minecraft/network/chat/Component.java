// Stand-in for Minecraft's Component: chat text.
package net.minecraft.network.chat;

public interface Component {
    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    static MutableComponent literal(String text) { return m_237113_(text); }

    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(Translations.get(key)); }

    /** empty */
    static MutableComponent m_237119_() { return new MutableComponent(""); }

    String getString();


    /** Translation keys read from the mod's lang file. */
    final class Translations {
        private static java.util.Map<String, String> map;

        static synchronized String get(String key) {
            if (map == null) {
                map = new java.util.HashMap<>();
                // Resolves keys now, from this mod's en_us file only; Minecraft resolves
                // translatable text in the current language when shown.
                try (java.io.InputStream in = Component.class.getResourceAsStream("/assets/alexhorror/lang/en_us.json")) {
                    if (in != null) {
                        com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                        o.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
                    }
                } catch (java.io.IOException ignored) {
                }
            }
            return map.getOrDefault(key, key);
        }
    }
}
