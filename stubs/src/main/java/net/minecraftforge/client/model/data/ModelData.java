/* Stand-in for Forge 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
