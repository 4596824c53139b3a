package com.example.alexhorror.sign;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The short name friends would call a player by: the first real word of the account name
 * ("xX_JakeTheSnake99" -> "jake", "Steve_1234" -> "steve"). When another online player would get the
 * same short name, the full account name is used instead.
 */
final class Nicknames {

    private static final int MIN_LENGTH = 3;

    private Nicknames() {
    }

    static String nameFor(MinecraftServer server, UUID playerId, String accountName) {
        String nickname = shortName(accountName);
        // When the short name equals the account name, there is nothing to disambiguate, so the
        // clash check is skipped.
        if (server != null && !nickname.equals(accountName)) {
            for (ServerPlayer other : server.m_6846_().m_11314_()) {
                if (!other.m_20148_().equals(playerId)
                        && shortName(other.m_36316_().getName()).equalsIgnoreCase(nickname)) {
                    return accountName;
                }
            }
        }
        return nickname;
    }

    private static String shortName(String accountName) {
        if (accountName == null) {
            return "";
        }
        // Splits on non-letter runs and at lower-to-upper case changes. "xX_JakeTheSnake99" gives
        // x, X, Jake, The, Snake, and the first word of 3+ letters wins.
        for (String word : accountName.split("[^A-Za-z]+|(?<=[a-z])(?=[A-Z])")) {
            if (word.length() >= MIN_LENGTH) {
                return word.toLowerCase(Locale.ROOT);
            }
        }
        // With no word of 3 letters, the whole account name is used. A null name gives "".
        return accountName;
    }
}
