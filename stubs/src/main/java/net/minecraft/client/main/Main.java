/* Stand-in for Minecraft 1.20.1's client start (not the game's code): opens the hidden window, enters a small level,
   renders the frames given on the command line and prints a summary. */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.LoaderAgent;

import org.spongepowered.asm.mixin.MixinEnvironment;

public class Main {
    public static void main(String[] args) throws Exception {
        // Reads only a frame count, default 120, from the first argument; Minecraft's entry point
        // parses named launch options such as the user and game directory.
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 120;
        Minecraft minecraft = new Minecraft(854, 480);
        minecraft.reloadResources();
        minecraft.setLevel(smallLevel(minecraft));
        minecraft.f_91063_.m_109153_().setPosition(16.0D, 20.0D, 16.0D);
        // Runs a fixed number of ticks and then exits, where Minecraft loops until the window
        // closes.
        for (int frame = 0; frame < frames; frame++) {
            minecraft.runTick(true);
        }
        if (args.length > 2 && args[1].equals("--video-settings")) {
            // Opens the screen over no parent and draws it for 600 ms, past its fade-in and its rows' entrance.
            minecraft.m_91152_(new VideoSettingsScreen(null, minecraft.f_91066_));
            for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; ) minecraft.runTick(true);
            ImageIO.write(minecraft.screenImage, "png", new File(args[2]));
            System.out.println("Video settings screen saved: " + args[2]);
        }
        MixinEnvironment.getCurrentEnvironment().audit();
        Set<String> listed = listedMixins();
        int listedCount = listed.size();
        listed.retainAll(LoaderAgent.appliedMixins());
        System.out.println("Mixins applied: " + listed.size() + " of " + listedCount + " listed");
        System.out.println("Frames rendered: " + frames);
        System.out.println("World entry ramp active: " + Class.forName("io.weltenor.client.WorldEntryController").getMethod("active").invoke(null));
        if (Boolean.getBoolean("weltenor.metrics")) {
            System.out.println("Metrics: " + Class.forName("io.weltenor.client.metrics.WeltenorMetrics").getMethod("snapshot").invoke(null));
        }
        System.exit(0);
    }

    /** Two by two sections of ground: stone, dirt and grass, with a glass wall and a stained glass pool. */
    static ClientLevel smallLevel(Minecraft minecraft) {
        ClientLevel level = new ClientLevel(minecraft.levelRenderer, 2, 1, 2);
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                for (int y = 0; y < 7; y++) {
                    BlockState state = (y < 4 ? Blocks.STONE : y < 6 ? Blocks.DIRT : Blocks.GRASS_BLOCK).m_49966_();
                    if (y == 6 && x >= 20 && x < 26 && z >= 20 && z < 26) {
                        state = Blocks.STAINED_GLASS.m_49966_();
                    }
                    level.m_46597_(new BlockPos(x, y, z), state);
                }
                if (x == 8) {
                    level.m_46597_(new BlockPos(x, 7, z), Blocks.GLASS.m_49966_());
                }
            }
        }
        return level;
    }

    /** The mixin classes the mod's config lists, common and client. */
    static Set<String> listedMixins() throws Exception {
        Set<String> names = new HashSet<>();
        try (InputStreamReader reader = new InputStreamReader(
                ClassLoader.getSystemResourceAsStream("weltenor.mixins.json"), StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            for (String list : new String[] {"mixins", "client"}) {
                for (JsonElement name : config.getAsJsonArray(list)) {
                    names.add(config.get("package").getAsString() + "." + name.getAsString());
                }
            }
        }
        return names;
    }
}
