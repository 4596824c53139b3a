/*
 * Once per client tick, in the END phase, sends the server two facts over ModNetwork.CHANNEL: a
 * music-state packet every 60 counted ticks, and a perspective packet only when the first-person
 * flag differs from the last one sent. The static tick counter and last flag carry over from tick
 * to tick. The flag goes back to null while mc.f_91074_ is null, so the first counted tick after
 * that always resends the perspective.
 */
package com.example.alexhorror.client;

import com.example.alexhorror.network.ClientMusicStatePacket;
import com.example.alexhorror.network.ClientPerspectivePacket;
import com.example.alexhorror.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tells the server whether vanilla music plays here (often enough that the
 * server's copy never goes stale) and whether the camera is first person.
 */
@Mod.EventBusSubscriber(modid = "alexhorror", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientStateReporter {
    /**
     * Counted ticks are END-phase ticks with mc.f_91074_ set, so at 20 ticks per second a report
     * goes out about every three seconds.
     */
    private static final int MUSIC_REPORT_INTERVAL_TICKS = 60;
    /**
     * Never reset, so the 60-tick cadence runs on across sessions instead of restarting.
     */
    private static int ticks;
    /**
     * Boxed so that null can mean nothing has been sent since mc.f_91074_ was last null.
     */
    private static Boolean lastFirstPerson;

    private ClientStateReporter() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (mc.f_91074_ == null) {
            lastFirstPerson = null;
            return;
        }
        // Post-increment: the first counted tick (ticks 0) reports at once, then ticks 60, 120 and
        // so on.
        if (ticks++ % MUSIC_REPORT_INTERVAL_TICKS == 0) {
            ModNetwork.CHANNEL.sendToServer(new ClientMusicStatePacket(mc.m_91397_().m_120187_(mc.m_91107_())));
        }
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        // Boxing lets equals take null: with lastFirstPerson null the comparison is false, so the
        // packet is sent.
        if (!Boolean.valueOf(firstPerson).equals(lastFirstPerson)) {
            lastFirstPerson = firstPerson;
            ModNetwork.CHANNEL.sendToServer(new ClientPerspectivePacket(firstPerson));
        }
    }
}
