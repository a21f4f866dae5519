/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    public final List<Particle> particles = new ArrayList<>();

    /** createParticle: every particle type makes a plain particle here. */
    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double velocityX, double velocityY,
                              double velocityZ) {
        Particle particle = new Particle(x, y, z);
        particles.add(particle);
        return particle;
    }
}
