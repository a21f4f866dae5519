/* Stand-in for Forge 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraftforge.fml.loading;

import java.util.Set;

public class LoadingModList {
    private static LoadingModList INSTANCE;
    private final Set<String> modIds;

    private LoadingModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    public static void set(Set<String> modIds) {
        INSTANCE = new LoadingModList(Set.copyOf(modIds));
    }

    public Object getModFileById(String modId) {
        return modIds.contains(modId) ? modId : null;
    }
}
