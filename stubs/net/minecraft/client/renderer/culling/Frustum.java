// Stand-in for Minecraft's Frustum: the camera's view volume.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
