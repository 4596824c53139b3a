// Stand-in for Mojang's BufferBuilder: takes no vertices (nothing is drawn).
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    public BufferBuilder(int capacity) {
    }
}
