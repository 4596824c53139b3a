/*
 * Follows the theme finale from the server's packet to the client's state and rendered frame
 * output, and checks that /alexreport delivers a report to the host's receiver with any IP address
 * in the description replaced.
 */
package com.example.alexhorror;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.dev.SinglePlayerHost;
import org.junit.jupiter.api.Test;

/** What the server sends the client, handled there, and the client's own /alexreport. */
class ClientPacketsTest extends HostTest {
    @Test
    void themeFinaleWarmsThenTurnsOnTheClientsRedFilter() {
        // The finale is started by the director's themerain test under rain. About 30 ticks later
        // the client must already have warmed up and received the packet.
        String out = type("/tp 0 65 0", "/weather rain", "tick 5", "/alexdirector test themerain", "tick 30");
        assertTrue(out.contains("[ThemeFinale] client warm") && out.contains("[packet] ThemeFinalePacket -> client"), out);
        out = type("tick 1200");
        assertTrue(out.contains("[ThemeFinale] client setActive false -> true"));
        assertTrue(out.contains("[frame] fog colour: 0.32 0.10 0.10") && out.contains("[frame] fog: 2.0 to 40.0, sphere"), out);
        assertTrue(out.contains("[frame] camera turned") && out.contains("[frame] drew entity_cutout alexhorror:textures/entity/alex.png"), out);
        // Stopping the host while the finale is still running must restore the two blocks at 0 65
        // 7 and 0 66 7. A new host is started for the tests that follow.
        host.stop(); // left while the fire burns: the land is given back
        assertTrue(host.level().m_46859_(new BlockPos(0, 65, 7)) && host.level().m_46859_(new BlockPos(0, 66, 7)));
        host = SinglePlayerHost.start();
    }

    @Test
    void reportReachesTheReceiverWithAddressesTakenOut() {
        // "wait 2" gives the send time to finish before the output and the receiver's stored
        // reports are checked.
        String out = type("/alexreport the sign knew my ip 192.168.1.20", "wait 2");
        assertTrue(out.contains("Sending the report...") && out.contains("Report sent to the developer. Thanks!"), out);
        assertTrue(SinglePlayerHost.reportReceiver().reports().stream()
                .anyMatch(r -> r.get("description").getAsString().equals("the sign knew my ip [ip]")));
    }
}
