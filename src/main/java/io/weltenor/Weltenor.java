/*
 * Declares the mod's entry class, registered under the weltenor mod identifier.
 */
package io.weltenor;

import net.minecraftforge.fml.common.Mod;

@Mod(Weltenor.MOD_ID)
public final class Weltenor {
    public static final String MOD_ID = "weltenor";

    public Weltenor() {
    }
}
