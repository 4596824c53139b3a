// Stand-in for Minecraft's HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
    /**
     * Keeps nothing, unlike Minecraft's.
     */
    public <T> HoverEvent(Action<T> action, T value) {
    }

    public static class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>();
    }
}
