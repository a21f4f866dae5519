/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Vanilla's screen without its option list: just the title and the Done button. */
public class VideoSettingsScreen extends OptionsSubScreen {
    public VideoSettingsScreen(Screen parent, Options options) {
        super(parent, options, Component.m_237115_("options.videoTitle"));
    }

    @Override
    protected void init() {
        Window window = f_96541_.m_91268_();
        m_142416_(new Button(f_96543_ / 2 - 100, f_96544_ - 27, 200, 20, CommonComponents.f_130655_, button -> {
            f_96541_.f_91066_.m_92169_();
            window.m_85437_();
            f_96541_.m_91152_(f_96281_);
        }, null) { });
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 5, 0xFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
