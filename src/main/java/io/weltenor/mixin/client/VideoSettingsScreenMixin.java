/*
 * Takes over the video settings screen's init and render. Both hooks run at HEAD and cancel, so
 * the normal layout and drawing never run. init records the opening time and fills a
 * WeltenorVideoOptionsList with titled sections of paired options. It also builds a fullscreen
 * resolution option from the window's monitor and adds one button at the bottom. render uses the
 * time since opening to fade in a background gradient, slide a rounded panel into place, and draw
 * the titles, the options list and the widgets.
 */
package io.weltenor.mixin.client;

import com.mojang.blaze3d.platform.Monitor;
import com.mojang.blaze3d.platform.Window;

import io.weltenor.client.gui.WeltenorAnimatedButton;
import io.weltenor.client.gui.WeltenorGuiStyle;
import io.weltenor.client.gui.WeltenorVideoOptionsList;

import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VideoSettingsScreen.class)
public abstract class VideoSettingsScreenMixin extends OptionsSubScreen {
  @Unique private WeltenorVideoOptionsList weltenor$videoOptions;
  /**
   * Set in init and read by render each frame; it drives the opening animation.
   */
  @Unique private long weltenor$openedAt;

  protected VideoSettingsScreenMixin(Screen parent, Options options, Component component) {
    super(parent, options, component);
  }

  @Inject(method = "init", at = @At("HEAD"), cancellable = true)
  private void weltenor$buildModernVideoSettings(CallbackInfo callbackInfo) {
    weltenor$openedAt = Util.m_137550_();
    Window window = f_96541_.m_91268_();
    int top = 54;
    // The list is always at least 80 tall. For example, a height of 240 puts the bottom at 194,
    // while a height of 150 is raised to 134.
    int bottom = Math.max(top + 80, f_96544_ - 46);
    weltenor$videoOptions = new WeltenorVideoOptionsList(f_96541_, f_96282_, f_96543_, f_96544_, top, bottom,
      weltenor$openedAt);
    OptionInstance<Integer> fullscreenResolution = weltenor$fullscreenResolution(window);
    weltenor$videoOptions.addSection(Component.m_237115_("weltenor.video.section.display"),
      Component.m_237115_("weltenor.video.section.display.description"));
    weltenor$videoOptions.addWide(fullscreenResolution);
    weltenor$videoOptions.addPair(f_96282_.m_231829_(), f_96282_.m_231928_());
    weltenor$videoOptions.addPair(f_96282_.m_232035_(), f_96282_.m_231817_());
    weltenor$videoOptions.addSection(Component.m_237115_("weltenor.video.section.rendering"),
      Component.m_237115_("weltenor.video.section.rendering.description"));
    weltenor$videoOptions.addPair(f_96282_.m_232060_(), f_96282_.m_232070_());
    weltenor$videoOptions.addPair(f_96282_.m_231984_(), f_96282_.m_232001_());
    weltenor$videoOptions.addPair(f_96282_.m_232080_(), f_96282_.m_232121_());
    weltenor$videoOptions.addPair(f_96282_.m_232018_(), f_96282_.m_231927_());
    weltenor$videoOptions.addSection(Component.m_237115_("weltenor.video.section.quality"),
      Component.m_237115_("weltenor.video.section.quality.description"));
    weltenor$videoOptions.addPair(f_96282_.m_232119_(), f_96282_.m_232050_());
    weltenor$videoOptions.addPair(f_96282_.m_231929_(), f_96282_.m_231818_());
    weltenor$videoOptions.addSection(Component.m_237115_("weltenor.video.section.effects"),
      Component.m_237115_("weltenor.video.section.effects.description"));
    weltenor$videoOptions.addPair(f_96282_.m_231830_(), f_96282_.m_231925_());
    weltenor$videoOptions.addPair(f_96282_.m_231924_(), f_96282_.m_267782_());
    // The null second entry leaves this option without a partner in its row.
    weltenor$videoOptions.addPair(f_96282_.m_267805_(), null);
    weltenor$videoOptions.addSection(Component.m_237115_("weltenor.video.section.interface"),
      Component.m_237115_("weltenor.video.section.interface.description"));
    weltenor$videoOptions.addPair(f_96282_.m_232120_(), f_96282_.m_231834_());
    // The list is registered with the screen's widgets, so it gets input, while render draws it
    // separately.
    m_7787_(weltenor$videoOptions);
    // The button is centred with a width of 176 and sits 35 above the screen's bottom edge.
    m_142416_(new WeltenorAnimatedButton(f_96543_ / 2 - 88, f_96544_ - 35, 176, 23,
      CommonComponents.f_130655_, button -> {
        f_96541_.f_91066_.m_92169_();
        window.m_85437_();
        f_96541_.m_91152_(f_96281_);
      }));
    callbackInfo.cancel();
  }

  @Inject(method = "render", at = @At("HEAD"), cancellable = true)
  private void weltenor$renderModernVideoSettings(GuiGraphics graphics, int mouseX, int mouseY,
      float partialTick, CallbackInfo callbackInfo) {
    m_280273_(graphics);
    // The time since opening is divided by 230 and clamped to 0..1. For example, 115 elapsed gives
    // 0.5 before easing.
    float open = Mth.m_14036_((Util.m_137550_() - weltenor$openedAt) / 230.0F, 0.0F, 1.0F);
    float eased = WeltenorGuiStyle.easeOutCubic(open);
    int shade = Math.round(180.0F * eased);
    // Each alpha is shifted into the top byte and ORed with an RGB value. At full easing the top
    // colour has alpha 180 and the bottom alpha 206, capped at 225.
    graphics.m_280024_(0, 0, f_96543_, f_96544_, (shade << 24) | 0x10151D,
      (Math.min(225, shade + 26) << 24) | 0x080B10);
    // The panel width is clamped to 300..620. A screen 400 wide gets 378, and a screen 250 wide
    // still gets 300, so panelX goes negative.
    int panelWidth = Math.min(620, Math.max(300, f_96543_ - 22));
    int panelX = (f_96543_ - panelWidth) / 2;
    // The panel top slides from 17 down to 8 as the easing reaches 1.
    int panelTop = 8 + Math.round((1.0F - eased) * 9.0F);
    int panelBottom = f_96544_ - 8;
    WeltenorGuiStyle.roundedRect(graphics, panelX, panelTop, panelWidth, panelBottom - panelTop, 7,
      WeltenorGuiStyle.withAlpha(0xD9141821, Math.round(218.0F * eased)));
    graphics.m_280509_(panelX + 12, 45, panelX + panelWidth - 12, 46,
      WeltenorGuiStyle.withAlpha(0xFF6ED7FF, Math.round(110.0F * eased)));
    graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 17,
      WeltenorGuiStyle.withAlpha(0xFFF2F7FA, Math.round(255.0F * eased)));
    graphics.m_280653_(f_96547_, Component.m_237115_("weltenor.video.subtitle"), f_96543_ / 2, 31,
      WeltenorGuiStyle.withAlpha(0xFF9EACB8, Math.round(230.0F * eased)));
    // The null check covers render being called before init has created the list.
    if (weltenor$videoOptions != null) weltenor$videoOptions.m_88315_(graphics, mouseX, mouseY, partialTick);
    graphics.m_280509_(panelX + 12, f_96544_ - 43, panelX + panelWidth - 12, f_96544_ - 42,
      WeltenorGuiStyle.withAlpha(0xFF6ED7FF, Math.round(65.0F * eased)));
    // Widgets are drawn last, so the button sits above the panel and the list.
    for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    callbackInfo.cancel();
  }

  @Unique
  private OptionInstance<Integer> weltenor$fullscreenResolution(Window window) {
    Monitor monitor = window.m_85450_();
    // -1 is the starting value when there is no monitor or when the window's Optional is empty.
    int selected = monitor == null
      ? -1
      : window.m_85436_().map(monitor::m_84946_).orElse(-1);
    return new OptionInstance<>("options.fullscreen.resolution", OptionInstance.m_231498_(),
      (component, value) -> {
        if (monitor == null) return Component.m_237115_("options.fullscreen.unavailable");
        // -1 shows the "current" label; any other index shows the text of the entry the monitor
        // returns for it.
        Component valueComponent = value == -1
          ? Component.m_237115_("options.fullscreen.current")
          : Component.m_237113_(monitor.m_84944_(value).toString());
        return Options.m_231921_(component, valueComponent);
      },
      new OptionInstance.IntRange(-1, monitor == null ? -1 : monitor.m_84953_() - 1), selected,
      value -> {
        if (monitor != null) {
          // -1 is passed on as an empty Optional; without a monitor, changes are ignored.
          window.m_85405_(value == -1 ? Optional.empty() : Optional.of(monitor.m_84944_(value)));
        }
      });
  }
}
