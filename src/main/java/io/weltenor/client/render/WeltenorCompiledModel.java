/*
 * Stores one model's quads in a single flat array plus eight offsets, and exposes each of seven
 * buckets as a read-only list view over its slice; the views are built once in the constructor, so
 * lookups allocate nothing.
 */
package io.weltenor.client.render;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

/**
 * Per-state compiled block model: the quads getQuads produces for each face, captured
 * once. Read-only after compilation.
 */
public final class WeltenorCompiledModel {
    private static final int FACE_BUCKETS = 7; // six directions + null (unculled)

    private final BakedQuad[] quads;
    /**
     * Length 8; bucket b covers offsets[b] inclusive to offsets[b+1] exclusive, so offsets
     * 0,1,1,3,3,3,3,4 give one quad in bucket 0, two in bucket 2 and one unculled.
     */
    private final int[] offsets;
    private final List<BakedQuad>[] views;

    public WeltenorCompiledModel(BakedQuad[] quads, int[] offsets) {
        this.quads = quads;
        this.offsets = offsets;
        this.views = new List[FACE_BUCKETS];
        for (int bucket = 0; bucket < FACE_BUCKETS; bucket++) {
            views[bucket] = new QuadView(quads, offsets[bucket], offsets[bucket + 1]);
        }
    }

    public List<BakedQuad> face(Direction direction) {
        // Indexes by the direction's own index, the same one used when the buckets were filled.
        return views[direction.m_122411_()];
    }

    public List<BakedQuad> unculled() {
        return views[FACE_BUCKETS - 1];
    }

    public int quadCount() {
        return quads.length;
    }

    private static final class QuadView extends AbstractList<BakedQuad> implements RandomAccess {
        private final BakedQuad[] quads;
        private final int start;
        private final int size;

        private QuadView(BakedQuad[] quads, int start, int end) {
            this.quads = quads;
            this.start = start;
            this.size = end - start;
        }

        @Override
        public BakedQuad get(int index) {
            // Bounds are checked against the slice rather than the whole array, so a view never
            // reads a neighbouring bucket.
            if (index < 0 || index >= size) {
                throw new IndexOutOfBoundsException(index);
            }
            return quads[start + index];
        }

        @Override
        public int size() {
            return size;
        }
    }
}
