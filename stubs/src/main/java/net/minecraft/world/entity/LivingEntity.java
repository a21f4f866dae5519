/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    public float health = 20.0F;

    public boolean m_21224_() {
        return health <= 0.0F;
    }
}
