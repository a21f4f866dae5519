/* Stand-in for Blaze3D (Minecraft 1.20.1) (not the game's code): only the members Weltenor uses. */
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.VertexFormatElement.Type;
import com.mojang.blaze3d.vertex.VertexFormatElement.Usage;

public class DefaultVertexFormat {
    /** Position 3 floats, color 4 bytes, UV0 2 floats, UV2 (light) 2 shorts, normal 3 bytes, 1 padding byte: 32 bytes. */
    public static final VertexFormat f_85811_ = new VertexFormat(ImmutableList.of(
            new VertexFormatElement(Type.FLOAT, Usage.POSITION, 3),
            new VertexFormatElement(Type.UBYTE, Usage.COLOR, 4),
            new VertexFormatElement(Type.FLOAT, Usage.UV, 2),
            new VertexFormatElement(Type.SHORT, Usage.UV, 2),
            new VertexFormatElement(Type.BYTE, Usage.NORMAL, 3),
            new VertexFormatElement(Type.BYTE, Usage.PADDING, 1)));
}
