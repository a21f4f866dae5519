/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.world.entity;

public class Entity {
    public boolean f_19811_;
    public boolean glowing;
    public String customName;
    private double x;
    private double y;
    private double z;

    /**
     * Stores coordinates only; the game also moves the bounding box.
     */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public boolean m_8077_() {
        return customName != null;
    }
}
