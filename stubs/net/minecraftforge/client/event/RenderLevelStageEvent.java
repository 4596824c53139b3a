// Stand-in for Forge's RenderLevelStageEvent: a stage of the level render.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final float partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, float partialTick, Camera camera) {
        this.stage = stage;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }

    public float getPartialTick() { return partialTick; }

    public Camera getCamera() { return camera; }

    /**
     * Only three stages exist here; Forge defines more, such as after particles and after
     * translucent blocks.
     */
    public static class Stage {
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_WEATHER = new Stage("after_weather");
        public static final Stage AFTER_LEVEL = new Stage("after_level");
        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        @Override
        public String toString() { return name; }
    }
}
