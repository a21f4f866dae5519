package io.weltenor.client.render;

import java.util.concurrent.CompletableFuture;

/**
 * Mixin-implemented hook for submitting a render chunk's upload work to the scheduler.
 */
public interface ChunkUploadQueueAccess {
    /**
     * Returns a future for the submitted upload work.
     */
    CompletableFuture<Void> weltenor$submitUpload(Runnable upload);
}
