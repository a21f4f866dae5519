/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final Map<Class<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** getRenderer: one plain renderer per entity class. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Built on demand, unlike Minecraft's per-type registered renderers.
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.getClass(), type -> new EntityRenderer<>());
    }

    /** shouldRender. */
    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return m_114382_(entity).m_5523_(entity, frustum, cameraX, cameraY, cameraZ);
    }
}
