// Stand-in for Mojang's DefaultVertexFormat: the vertex formats the code names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {
    }

    /** POSITION_TEX */
    public static final VertexFormat f_85817_ = new VertexFormat();
}
