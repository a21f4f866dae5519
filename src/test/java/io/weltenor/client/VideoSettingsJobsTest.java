package io.weltenor.client;

import static org.junit.jupiter.api.Assertions.*;

import io.weltenor.client.gui.WeltenorVideoOptionsList;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** VideoSettingsScreen opened through Minecraft.setScreen, drawn by runTick, used through its input calls. */
class VideoSettingsJobsTest {
    static Minecraft game() {
        // Reuses the running game so the tests share one instance.
        return Minecraft.m_91087_() != null ? Minecraft.m_91087_() : new Minecraft(854, 480);
    }

    /** Frames until the eased scroll position stops moving. */
    static double settle(Minecraft game, WeltenorVideoOptionsList list) {
        // Returns the first scroll position that a whole frame leaves unchanged.
        double before;
        do {
            before = list.m_93517_();
            game.runTick(false);
        } while (list.m_93517_() != before);
        return before;
    }

    static void click(Screen screen, AbstractWidget widget, double along) {
        // Clicks 5 pixels below the widget's top, at the given fraction of its width. The screen
        // must report the click as handled.
        assertTrue(screen.m_6375_(widget.m_252754_() + widget.m_5711_() * along, widget.m_252907_() + 5, 0));
    }

    @Test
    void screenBuildsSectionsDrawsScrollsAndDoneSavesAndReturns() throws Exception {
        Minecraft game = game();
        Screen parent = new Screen(Component.m_237113_("Options")) { };
        game.m_91152_(new VideoSettingsScreen(parent, game.f_91066_));
        Screen screen = game.screen;
        assertEquals(game.m_91268_().m_85441_(), screen.f_96543_);
        screen.m_6574_(game, 854, 480); // the window resized to the size checked below
        WeltenorVideoOptionsList list = (WeltenorVideoOptionsList) screen.m_6702_().get(0);
        // Sections have no widgets; the wide resolution slider and the glint strength row hold one.
        assertEquals(List.of(0, 1, 2, 2, 0, 2, 2, 2, 2, 0, 2, 2, 0, 2, 2, 1, 0, 2),
            list.m_6702_().stream().map(entry -> entry.m_6702_().size()).toList());
        assertEquals(1, screen.f_169369_.size());
        AbstractWidget done = (AbstractWidget) screen.f_169369_.get(0);
        assertEquals("Done", done.m_6035_().getString());

        // No monitor: the slider reads as unavailable and a click changes nothing.
        AbstractWidget resolution = (AbstractWidget) list.m_6702_().get(1).m_6702_().get(0);
        game.runTick(false);
        click(screen, resolution, 0.9);
        assertEquals("Setting unavailable", resolution.m_6035_().getString());
        assertEquals(Optional.empty(), game.m_91268_().m_85436_());

        // The wheel's target is clamped to the range: one notch back from past the end lands 38 pixels short of it.
        assertTrue(screen.m_6050_(427, 240, -100));
        assertTrue(screen.m_6050_(427, 240, 1));
        assertEquals(list.m_93518_() - 38, settle(game, list));
        // The maximum scroll is over 38, so the result above is not simply clamped at 0.
        assertTrue(list.m_93518_() > 38);
        // The panel is drawn (its inside differs from outside) and the list's rows where they are laid out.
        AbstractWidget glint = (AbstractWidget) list.m_6702_().get(15).m_6702_().get(0);
        assertNotEquals(game.screenImage.getRGB(100, 240), game.screenImage.getRGB(130, 240));
        assertEquals(0xFF4F5560, game.screenImage.getRGB(glint.m_252754_() + 2, glint.m_252907_() + 2));
        click(screen, glint, 0.25);
        // Deleted first, so the line read below can only come from Done saving.
        Files.deleteIfExists(Path.of("run/options.txt"));
        click(screen, done, 0.5);
        assertSame(parent, game.screen);
        assertEquals(game.m_91268_().m_85441_(), parent.f_96543_);
        // The glint click at a quarter of the slider's width stored 0.25.
        assertTrue(Files.readAllLines(Path.of("run/options.txt")).contains("glintStrength:0.25"));
        game.m_91152_(null);
    }

    @Test
    void aRowThatKeyboardFocusScrolledIntoViewStaysThere() {
        Minecraft game = game();
        game.m_91152_(new VideoSettingsScreen(null, game.f_91066_));
        game.screen.m_6574_(game, 854, 480);
        WeltenorVideoOptionsList list = (WeltenorVideoOptionsList) game.screen.m_6702_().get(0);
        // Row 17 is the last row. Settling must not ease the scroll away from where focus put it.
        list.m_7522_(list.m_6702_().get(17));
        double focused = list.m_93517_();
        assertTrue(focused > 0);
        assertEquals(focused, settle(game, list));
        game.m_91152_(null);
    }

    @Test
    void rowWidthAndScrollbarFollowTheScreenWidth() {
        Minecraft game = game();
        // Width, row width (width - 42 within 260..570), scrollbar x (9 right of the rows, at least 8 from the edge).
        for (int[] c : new int[][] {{854, 570, 721}, {500, 458, 488}, {280, 260, 272}}) {
            WeltenorVideoOptionsList list = new WeltenorVideoOptionsList(game, game.f_91066_, c[0], 480, 54, 434,
                Util.m_137550_());
            // Twenty rows make the list taller than its height, so it can scroll.
            for (int i = 0; i < 20; i++) list.addPair(game.f_91066_.m_231829_(), null);
            assertEquals(c[1], list.m_5759_());
            // One pixel left of the scrollbar a drag does nothing; at the scrollbar's x it scrolls
            // the list.
            list.m_6375_(c[2] - 1, 100, 0);
            assertFalse(list.m_7979_(c[2] - 1, 130, 0, 0, 30));
            list.m_6375_(c[2], 100, 0);
            assertTrue(list.m_7979_(c[2], 130, 0, 0, 30));
            assertTrue(list.m_93517_() > 0);
        }
    }

    @Test
    void fadeInReachesFullAfter230Ms() throws Exception {
        Minecraft game = game();
        Screen screen = new VideoSettingsScreen(null, game.f_91066_);
        screen.m_6575_(game, 854, 480);
        header(screen); // warms the drawing up, so that the first frame below comes early in the fade
        screen.m_6575_(game, 854, 480);
        // Taken right after the second init, so the 230 ms count from it.
        long opened = Util.m_137550_();
        int[] start = header(screen);
        Thread.sleep(Math.max(0, opened + 230 - Util.m_137550_()));
        int[] full = header(screen);
        Thread.sleep(150);
        // Unchanged 150 ms later, so the fade was complete at 230 ms. The first frame differs from
        // it, so the fade had started below full.
        assertArrayEquals(full, header(screen));
        assertFalse(Arrays.equals(start, full));
    }

    /** The screen's top 50 rows (panel top, title, subtitle and divider; the list starts at 54). */
    static int[] header(Screen screen) {
        BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_RGB);
        screen.m_88315_(new GuiGraphics(image), 0, 0, 1.0F);
        return image.getRGB(0, 0, 854, 50, null, 0, 854);
    }
}
