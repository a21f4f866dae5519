/*
 * Draws a button whose body grows, tints and glows using time-based easing. Each m_87963_ call
 * measures the gap since the previous frame and turns it into a blend factor. It then moves hover
 * and press progress toward their goals, fades the pulse that m_5716_ sets, and paints a rounded
 * body, a bottom accent bar and the label from those values. The state advances only when the
 * button is drawn.
 */
package io.weltenor.client.gui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class WeltenorAnimatedButton extends Button {
    private float hoverProgress;
    private float pressProgress;
    private float clickPulse;
    private long lastFrame = Util.m_137550_();

    public WeltenorAnimatedButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        clickPulse = 1.0F;
        super.m_5716_(mouseX, mouseY);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long now = Util.m_137550_();
        // Clamping the gap to 1..48 keeps a long pause from jumping the animation: at 16 the
        // response is 1 - 0.001^0.016 ≈ 0.105, and at 48 it is about 0.282.
        float dt = Math.min(48.0F, Math.max(1.0F, now - lastFrame));
        lastFrame = now;
        float response = 1.0F - (float) Math.pow(0.001D, dt / 1000.0D);
        boolean hovered = this.f_93623_ && m_5953_(mouseX, mouseY);
        boolean pressed = hovered && Minecraft.m_91087_().f_91067_.m_91560_();
        hoverProgress = WeltenorGuiStyle.approach(hoverProgress, hovered ? 1.0F : 0.0F, response);
        pressProgress = WeltenorGuiStyle.approach(pressProgress, pressed ? 1.0F : 0.0F, response * 1.35F);
        // The click pulse fades linearly, so at a steady gap of 16 it reaches zero after 12
        // frames.
        clickPulse = Math.max(0.0F, clickPulse - dt / 180.0F);

        float hover = WeltenorGuiStyle.easeOutCubic(hoverProgress);
        // Full hover without press gives expand 3 (x-3, y-1, w+6, h+3), and hover with full press
        // gives round(1.5) = 2.
        int expand = Math.round(hover * 3.0F - pressProgress * 1.5F);
        int x = m_252754_() - expand;
        int y = m_252907_() - Math.max(0, expand / 2);
        int w = m_5711_() + expand * 2;
        int h = m_93694_() + Math.max(0, expand);
        int base = f_93623_ ? 0xE12A3442 : 0xA5222830;
        int hoverBase = f_93623_ ? 0xF13A5366 : base;
        int color = WeltenorGuiStyle.mix(base, hoverBase, hover);
        WeltenorGuiStyle.roundedRect(graphics, x, y, w, h, 5, color);

        // The accent alpha ranges from 90 up to 240 at full hover and full pulse.
        int accentAlpha = 90 + Math.round(hover * 110.0F + clickPulse * 40.0F);
        graphics.m_280509_(x + 8, y + h - 2, x + w - 8, y + h - 1,
                WeltenorGuiStyle.withAlpha(0xFF6ED7FF, Math.min(240, accentAlpha)));
        int textColor = f_93623_ ? 0xFFF2F7FA : 0xFF777F87;
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), x + w / 2,
                y + (h - 8) / 2, textColor);
    }
}
