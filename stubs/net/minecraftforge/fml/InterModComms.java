// Stand-in for Forge's InterModComms: queues messages for mods that are loaded.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class InterModComms {
    public record IMCMessage(String modId, String method, Supplier<?> messageSupplier) {
    }

    /**
     * Nothing here reads this queue; Forge hands it out through getMessages.
     */
    private static final List<IMCMessage> QUEUE = new CopyOnWriteArrayList<>();

    /** Queues a message for modId; false when that mod is not loaded. */
    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        if (!ModList.get().isLoaded(modId)) {
            return false;
        }
        QUEUE.add(new IMCMessage(modId, method, thing));
        return true;
    }

}
