/* Stand-in for Forge 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

public class PartEntity<T extends Entity> extends Entity {
}
