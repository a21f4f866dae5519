/*
 * Builds a scrolling list of option rows that fade and slide in one after another, and eases its
 * scroll position over time. Callers add rows through addSection, addWide and addPair, and each
 * add takes the next entrySerial, which staggers that row's entrance in entranceProgress. The
 * wheel, drag and click handlers only adjust targetScroll, and m_88315_ moves the real position
 * part of the way toward it each frame before drawing the rows. Option rows reposition and resize
 * their widgets on every draw, so the widths given when rows are added are overwritten.
 */
package io.weltenor.client.gui;

import java.util.Collections;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class WeltenorVideoOptionsList extends ContainerObjectSelectionList<WeltenorVideoOptionsList.Entry> {
    /**
     * Option rows draw their card from top + 2 with height - 4 inside this row height.
     */
    private static final int ITEM_HEIGHT = 31;
    private static final int MAX_ROW_WIDTH = 570;

    private final Options options;
    /**
     * Shared start time for every row's entrance, offset per row by its serial.
     */
    private final long openedAt;
    private double targetScroll;
    private double easedScroll;
    private long lastRender = Util.m_137550_();
    /**
     * The value before increment becomes the new row's serial, so the first row added gets 0.
     */
    private int entrySerial;

    public WeltenorVideoOptionsList(Minecraft minecraft, Options options, int width, int height, int top, int bottom,
            long openedAt) {
        super(minecraft, width, height, top, bottom, ITEM_HEIGHT);
        this.options = options;
        this.openedAt = openedAt;
        this.f_93394_ = false;
        this.m_93488_(false);
        this.m_93496_(false);
        this.m_93471_(false);
    }

    public void addSection(Component title, Component subtitle) {
        m_7085_(new SectionEntry(f_93386_, title, subtitle, openedAt, entrySerial++));
    }

    public void addWide(OptionInstance<?> option) {
        // A wide row holds a single widget, so OptionEntry gets null for the right slot.
        m_7085_(new OptionEntry(f_93386_, openedAt, entrySerial++,
                option.m_231507_(options, 0, 0, 300), null));
    }

    public void addPair(OptionInstance<?> left, OptionInstance<?> right) {
        // left must not be null: it is dereferenced here, and its widget later goes into List.of,
        // which rejects null.
        AbstractWidget leftWidget = left.m_231507_(options, 0, 0, 150);
        // A null right option gives a one-widget row drawn across the full inner width, like
        // addWide.
        AbstractWidget rightWidget = right == null ? null : right.m_231507_(options, 0, 0, 150);
        m_7085_(new OptionEntry(f_93386_, openedAt, entrySerial++, leftWidget, rightWidget));
    }

    @Override
    public int m_5759_() {
        // Width 854 gives min(570, 812) = 570, and width 250 gives 260 even though that is wider
        // than the list.
        return Math.max(260, Math.min(MAX_ROW_WIDTH, f_93388_ - 42));
    }

    @Override
    protected int m_5756_() {
        // Puts the scrollbar 9 past the centred row's right edge but at least 8 inside the list:
        // width 854 gives min(846, 427 + 285 + 9) = 721.
        return Math.min(f_93388_ - 8, f_93388_ / 2 + m_5759_() / 2 + 9);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!m_5953_(mouseX, mouseY)) {
            return false;
        }

        // Each wheel step moves only the target, by 38 per unit of delta in the opposite
        // direction, clamped to 0..m_93518_(); the visible position follows over the next frames.
        targetScroll = Mth.m_14008_(targetScroll - delta * 38.0D, 0.0D, m_93518_());
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        boolean handled = super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        if (handled) {
            // A drag handled by the base list sets the position directly, so the target is synced
            // to it and easing does not pull the list back.
            targetScroll = m_93517_();
        }
        return handled;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Syncing before the base handles the click stops a pending wheel target from continuing
        // to scroll after the press.
        targetScroll = m_93517_();
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        // With a gap of 16, response is 1 - 0.002^0.016 ≈ 0.095, so about a tenth of the remaining
        // distance is covered each frame.
        float dt = Mth.m_14036_(now - lastRender, 1.0F, 48.0F);
        lastRender = now;
        double response = 1.0D - Math.pow(0.002D, dt / 1000.0D);
        double current = m_93517_();
        // A position that moved since the last frame without easing (the base list scrolling a
        // keyboard-focused row into view) becomes the target, so easing does not pull it back.
        if (current != easedScroll) {
            targetScroll = current;
        }

        // Ease the scroll position towards the target each frame
        if (Math.abs(targetScroll - current) > 0.05D) {
            m_93410_(current + (targetScroll - current) * response);
        } else {
            // Within 0.05 of the target the position snaps to it, so the ease ends instead of
            // creeping on.
            m_93410_(targetScroll);
        }
        // Reading the value back after setting it captures any clamping, so next frame's check
        // flags only moves made elsewhere.
        easedScroll = m_93517_();

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public abstract static class Entry extends ContainerObjectSelectionList.Entry<Entry> {
    }

    /**
     * A header row with an accent bar, a title and a subtitle; it returns empty listener and
     * narration lists.
     */
    private static final class SectionEntry extends Entry {
        private final Minecraft minecraft;
        private final Component title;
        private final Component subtitle;
        private final long openedAt;
        private final int serial;

        private SectionEntry(Minecraft minecraft, Component title, Component subtitle, long openedAt, int serial) {
            this.minecraft = minecraft;
            this.title = title;
            this.subtitle = subtitle;
            this.openedAt = openedAt;
            this.serial = serial;
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            float entrance = WeltenorVideoOptionsList.entranceProgress(openedAt, serial);
            // The slide drops from 7 to 0 as the eased entrance reaches 1, while alphas rise from
            // 70 to 220 for the bar, 150 to 255 for the title and 115 to 235 for the subtitle.
            int slide = Math.round((1.0F - WeltenorGuiStyle.easeOutCubic(entrance)) * 7.0F);
            int y = top + 2 + slide;
            int alpha = 70 + Math.round(entrance * 150);
            graphics.m_280509_(left + 2, y + 3, left + 5, y + 23,
                    WeltenorGuiStyle.withAlpha(0xFF6ED7FF, alpha));
            graphics.m_280614_(minecraft.f_91062_, title, left + 11, y + 3,
                    WeltenorGuiStyle.withAlpha(0xFFF2F7FA, 150 + Math.round(entrance * 105)), false);
            graphics.m_280614_(minecraft.f_91062_, subtitle, left + 11, y + 15,
                    WeltenorGuiStyle.withAlpha(0xFF9EACB8, 115 + Math.round(entrance * 120)), false);
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return Collections.emptyList();
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return Collections.emptyList();
        }
    }

    /**
     * A row of one or two option widgets whose slots keep separate hover and press progress, so
     * each slot animates on its own.
     */
    private static final class OptionEntry extends Entry {
        private final Minecraft minecraft;
        private final AbstractWidget leftWidget;
        private final AbstractWidget rightWidget;
        private final List<AbstractWidget> children;
        private final long openedAt;
        private final int serial;
        private float leftHover;
        private float rightHover;
        private float leftPress;
        private float rightPress;
        private long lastFrame = Util.m_137550_();

        private OptionEntry(Minecraft minecraft, long openedAt, int serial, AbstractWidget leftWidget,
                AbstractWidget rightWidget) {
            this.minecraft = minecraft;
            this.leftWidget = leftWidget;
            this.rightWidget = rightWidget;
            // The same list serves as both input children and narration entries.
            this.children = rightWidget == null ? List.of(leftWidget) : List.of(leftWidget, rightWidget);
            this.openedAt = openedAt;
            this.serial = serial;
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            long now = Util.m_137550_();
            float dt = Mth.m_14036_(now - lastFrame, 1.0F, 48.0F);
            lastFrame = now;
            float response = 1.0F - (float) Math.pow(0.002D, dt / 1000.0D);
            float entrance = WeltenorVideoOptionsList.entranceProgress(openedAt, serial);
            float easedEntrance = WeltenorGuiStyle.easeOutCubic(entrance);
            int slide = Math.round((1.0F - easedEntrance) * 9.0F);
            int cardX = left + 1;
            int cardY = top + 2 + slide;
            int cardW = width - 2;
            int cardH = height - 4;
            // Hover is tested against the slid card rectangle rather than the passed hovered flag,
            // so it matches what is drawn.
            boolean rowHovered = mouseX >= cardX && mouseX < cardX + cardW
                    && mouseY >= cardY && mouseY < cardY + cardH;
            int cardColor = WeltenorGuiStyle.mix(0x8A202733, 0xC12A3443, rowHovered ? 0.58F : 0.0F);
            // The card alpha scales from 55% to 100% of the mixed alpha as the uneased entrance
            // goes from 0 to 1.
            cardColor = WeltenorGuiStyle.withAlpha(cardColor,
                    Math.round((cardColor >>> 24) * (0.55F + 0.45F * entrance)));
            WeltenorGuiStyle.roundedRect(graphics, cardX, cardY, cardW, cardH, 5, cardColor);

            int innerX = left + 8;
            int innerY = top + 5 + slide;
            int innerW = width - 16;
            if (rightWidget == null) {
                leftHover = renderSlot(graphics, leftWidget, innerX, innerY, innerW, 20, mouseX, mouseY,
                        leftHover, response, entrance, partialTick, true);
            } else {
                int gap = 8;
                // innerW 554 gives half 273 and right 273, while 555 gives half 273 and right 274,
                // so the right slot takes the odd pixel.
                int half = (innerW - gap) / 2;
                leftHover = renderSlot(graphics, leftWidget, innerX, innerY, half, 20, mouseX, mouseY,
                        leftHover, response, entrance, partialTick, true);
                rightHover = renderSlot(graphics, rightWidget, innerX + half + gap, innerY, innerW - half - gap,
                        20, mouseX, mouseY, rightHover, response, entrance, partialTick, false);
            }
        }

        /**
         * Returns the new hover value for the caller to store, but reads and writes the press
         * value itself through the left flag. It then moves, resizes and draws the widget for this
         * frame.
         */
        private float renderSlot(GuiGraphics graphics, AbstractWidget widget, int x, int y, int width, int height,
                int mouseX, int mouseY, float hoverProgress, float response, float entrance,
                float partialTick, boolean left) {
            boolean hover = widget.f_93623_ && mouseX >= x && mouseX < x + width
                    && mouseY >= y && mouseY < y + height;
            float newHover = WeltenorGuiStyle.approach(hoverProgress, hover ? 1.0F : 0.0F, response);
            boolean pressed = hover && minecraft.f_91067_.m_91560_();
            float press = left ? leftPress : rightPress;
            press = WeltenorGuiStyle.approach(press, pressed ? 1.0F : 0.0F, response * 1.35F);
            if (left) {
                leftPress = press;
            } else {
                rightPress = press;
            }

            float h = WeltenorGuiStyle.easeOutCubic(newHover);
            // Full hover gives expand 2 (x-2, y-1, w+4, h+2), and adding full press gives 1.
            int expand = Math.round(h * 2.0F - press);
            widget.m_252865_(x - expand);
            widget.m_253211_(y - Math.max(0, expand / 2));
            widget.m_93674_(width + expand * 2);
            widget.setHeight(height + Math.max(0, expand));
            widget.m_93650_(0.62F + 0.38F * entrance);
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
            // The outline appears once eased hover passes 0.02, with alpha from 35 to 120, and
            // follows the widget's resized bounds.
            if (h > 0.02F) {
                int outlineAlpha = Math.round(35 + h * 85);
                graphics.m_280637_(widget.m_252754_(), widget.m_252907_(), widget.m_5711_(), widget.m_93694_(),
                        WeltenorGuiStyle.withAlpha(0xFF6ED7FF, outlineAlpha));
            }
            return newHover;
        }

        @Override
        public List<? extends GuiEventListener> m_6702_() {
            return children;
        }

        @Override
        public List<? extends NarratableEntry> m_142437_() {
            return children;
        }
    }

    /**
     * Each serial delays the start by 16, and the ramp lasts 210: serial 3 stays at 0 until 48
     * after openedAt and reaches 1 at 258.
     */
    private static float entranceProgress(long openedAt, int serial) {
        long elapsed = Util.m_137550_() - openedAt - serial * 16L;
        return Mth.m_14036_(elapsed / 210.0F, 0.0F, 1.0F);
    }
}
