// Stand-in for Minecraft's User: the signed-in account.
package net.minecraft.client;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    /** getUuid (offline id) */
    public String m_92545_() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""); }
}
