/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

/** The video options; m_92169_ saves them. Vanilla's enum-valued ones other than particles hold their names as strings. */
public class Options {
    /** Vanilla's options.txt in the game directory; the stand-in's game directory is run/, as in Forge's dev runs. */
    private final File optionsFile = new File("run", "options.txt");
    private final Map<String, OptionInstance<?>> saved = new LinkedHashMap<>();
    private final OptionInstance<Boolean> fullscreen = bool("options.fullscreen", false);
    /**
     * Capped at 4 here; vanilla's maximum depends on the window size.
     */
    private final OptionInstance<Integer> guiScale = ints("options.guiScale", 0, 4, 0);
    /**
     * Vanilla steps this in tens; here any integer from 10 to 260 can be picked.
     */
    private final OptionInstance<Integer> framerateLimit = ints("options.framerateLimit", 10, 260, 120);
    private final OptionInstance<Boolean> enableVsync = bool("options.vsync", true);
    private final OptionInstance<String> graphicsMode = names("options.graphics", "fancy", "fast", "fancy", "fabulous");
    private final OptionInstance<Boolean> ambientOcclusion = bool("options.ao", true);
    /**
     * Vanilla's maximum drops to 16 on a 32-bit or low-memory system.
     */
    private final OptionInstance<Integer> renderDistance = ints("options.renderDistance", 2, 32, 12);
    private final OptionInstance<Integer> simulationDistance = ints("options.simulationDistance", 5, 32, 12);
    private final OptionInstance<String> prioritizeChunkUpdates = names("options.prioritizeChunkUpdates", "none",
        "none", "player_affected", "nearby");
    private final OptionInstance<Integer> biomeBlendRadius = ints("options.biomeBlendRadius", 0, 7, 2);
    /**
     * A unit range here; vanilla's scaling runs from 0.5 to 5.0 in quarter steps.
     */
    private final OptionInstance<Double> entityDistanceScaling = unit("options.entityDistanceScaling", 1.0D);
    private final OptionInstance<Double> gamma = unit("options.gamma", 0.5D);
    private final OptionInstance<Integer> mipmapLevels = ints("options.mipmapLevels", 0, 4, 4);
    private final OptionInstance<String> cloudStatus = names("options.renderClouds", "fancy", "off", "fast", "fancy");
    private final OptionInstance<ParticleStatus> particles = option("options.particles",
        new OptionInstance.Enum<>(List.of(ParticleStatus.values())), ParticleStatus.ALL);
    private final OptionInstance<Boolean> entityShadows = bool("options.entityShadows", true);
    private final OptionInstance<Boolean> bobView = bool("options.viewBobbing", true);
    private final OptionInstance<Double> fovEffectScale = unit("options.fovEffectScale", 1.0D);
    private final OptionInstance<Double> screenEffectScale = unit("options.screenEffectScale", 1.0D);
    private final OptionInstance<Double> glintSpeed = unit("options.glintSpeed", 0.5D);
    private final OptionInstance<Double> glintStrength = unit("options.glintStrength", 0.75D);
    private final OptionInstance<String> attackIndicator = names("options.attackIndicator", "crosshair", "off",
        "crosshair", "hotbar");
    private final OptionInstance<Boolean> showAutosaveIndicator = bool("options.autosaveIndicator", true);

    public static Component m_231921_(Component caption, Component value) {
        return Component.m_237110_("options.generic_value", caption, value);
    }

    private <T> OptionInstance<T> option(String key, OptionInstance.ValueSet<T> values, T initial) {
        // Vanilla words many values, such as Auto for GUI scale 0 and Unlimited for a 260 frame
        // limit; here they show as plain numbers.
        OptionInstance<T> option = new OptionInstance<>(key, OptionInstance.m_231498_(), (caption, value) -> m_231921_(caption,
            value instanceof Boolean on ? Component.m_237115_(on ? "options.on" : "options.off")
                : Component.m_237113_(value instanceof Double d ? Math.round(d * 100) + "%" : String.valueOf(value))),
            values, initial, value -> { });
        // Named after the caption key; vanilla's options.txt uses other names for several, such as
        // maxFps, enableVsync and bobView.
        saved.put(key.substring("options.".length()), option);
        return option;
    }

    private OptionInstance<Boolean> bool(String key, boolean initial) {
        return option(key, OptionInstance.BOOLEAN_VALUES, initial);
    }

    private OptionInstance<Integer> ints(String key, int min, int max, int initial) {
        return option(key, new OptionInstance.IntRange(min, max), initial);
    }

    private OptionInstance<Double> unit(String key, double initial) {
        return option(key, OptionInstance.UnitDouble.INSTANCE, initial);
    }

    private OptionInstance<String> names(String key, String initial, String... names) {
        return option(key, new OptionInstance.Enum<>(List.of(names)), initial);
    }

    /** Writes options.txt, one name:value line per option. */
    public void m_92169_() {
        StringBuilder text = new StringBuilder();
        saved.forEach((name, option) -> text.append(name).append(':').append(option.m_231551_()).append('\n'));
        try {
            Files.createDirectories(optionsFile.toPath().getParent());
            Files.writeString(optionsFile.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OptionInstance<Boolean> m_231829_() { return fullscreen; }
    public OptionInstance<Integer> m_231928_() { return guiScale; }
    public OptionInstance<Integer> m_232035_() { return framerateLimit; }
    public OptionInstance<Boolean> m_231817_() { return enableVsync; }
    public OptionInstance<String> m_232060_() { return graphicsMode; }
    public OptionInstance<Boolean> m_232070_() { return ambientOcclusion; }
    public OptionInstance<Integer> m_231984_() { return renderDistance; }
    public OptionInstance<Integer> m_232001_() { return simulationDistance; }
    public OptionInstance<String> m_232080_() { return prioritizeChunkUpdates; }
    public OptionInstance<Integer> m_232121_() { return biomeBlendRadius; }
    public OptionInstance<Double> m_232018_() { return entityDistanceScaling; }
    public OptionInstance<Double> m_231927_() { return gamma; }
    public OptionInstance<Integer> m_232119_() { return mipmapLevels; }
    public OptionInstance<String> m_232050_() { return cloudStatus; }
    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
    public OptionInstance<Boolean> m_231818_() { return entityShadows; }
    public OptionInstance<Boolean> m_231830_() { return bobView; }
    public OptionInstance<Double> m_231925_() { return fovEffectScale; }
    public OptionInstance<Double> m_231924_() { return screenEffectScale; }
    public OptionInstance<Double> m_267782_() { return glintSpeed; }
    public OptionInstance<Double> m_267805_() { return glintStrength; }
    public OptionInstance<String> m_232120_() { return attackIndicator; }
    public OptionInstance<Boolean> m_231834_() { return showAutosaveIndicator; }
}
