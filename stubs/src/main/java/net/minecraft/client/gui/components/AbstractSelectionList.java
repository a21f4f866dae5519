/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>>
        implements GuiEventListener, Renderable, NarratableEntry {
    protected final Minecraft f_93386_;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    protected int f_93388_;
    protected int height;
    protected int y0;
    protected int y1;
    protected int x0;
    protected int x1;
    protected boolean f_93394_ = true;
    private double scrollAmount;
    /**
     * Stored but never read here; vanilla outlines the selected row when it is set.
     */
    private boolean renderSelection = true;
    private boolean renderBackground = true;
    private boolean renderTopAndBottom = true;
    private boolean scrolling;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.height = height;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
        this.x1 = width;
    }

    public void m_93471_(boolean renderSelection) {
        this.renderSelection = renderSelection;
    }

    public void m_93488_(boolean renderBackground) {
        this.renderBackground = renderBackground;
    }

    public void m_93496_(boolean renderTopAndBottom) {
        this.renderTopAndBottom = renderTopAndBottom;
    }

    public final List<E> m_6702_() {
        return children;
    }

    protected int m_7085_(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public int m_5759_() {
        return 220;
    }

    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    private int rowLeft() {
        return x0 + f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    private int rowTop(int index) {
        return y0 + 4 - (int) scrollAmount + index * itemHeight;
    }

    private int scrollbarHeight() {
        int h = y1 - y0;
        return Math.max(32, Math.min(h - 8, h * h / Math.max(1, children.size() * itemHeight)));
    }

    public int m_93518_() {
        return Math.max(0, children.size() * itemHeight - (y1 - y0 - 4));
    }

    public double m_93517_() {
        return scrollAmount;
    }

    public void m_93410_(double scroll) {
        scrollAmount = Math.max(0.0D, Math.min(scroll, m_93518_()));
    }

    /** Focus moved to a row by the keyboard: the list scrolls that row into view. */
    public void m_7522_(GuiEventListener focused) {
        // Vanilla also makes the row the selected one and scrolls only after keyboard input; this
        // stub only scrolls.
        int index = children.indexOf(focused);
        if (index < 0) return;
        int top = rowTop(index);
        if (top < y0) m_93410_(scrollAmount - (y0 - top));
        else if (top + itemHeight > y1) m_93410_(scrollAmount + top + itemHeight - y1);
    }

    private E entryAt(double mouseX, double mouseY) {
        int half = m_5759_() / 2;
        int center = x0 + f_93388_ / 2;
        int offset = (int) Math.floor(mouseY - y0) + (int) scrollAmount - 4;
        int index = offset / itemHeight;
        return mouseX < m_5756_() && mouseX >= center - half && mouseX <= center + half && offset >= 0
            && index < children.size() ? children.get(index) : null;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= y0 && mouseY <= y1 && mouseX >= x0 && mouseX <= x1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        scrolling = button == 0 && mouseX >= m_5756_() && mouseX < m_5756_() + 6;
        if (!m_5953_(mouseX, mouseY)) return false;
        E entry = entryAt(mouseX, mouseY);
        // Vanilla also focuses a row that takes the click and starts dragging; this stub does
        // neither.
        if (entry != null) {
            if (entry.m_6375_(mouseX, mouseY, button)) return true;
        } else if (button == 0) {
            return true;
        }
        return scrolling;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Vanilla first passes the drag to the focused row; this stub only drags the scrollbar.
        if (button != 0 || !scrolling) return false;
        if (mouseY < y0) {
            m_93410_(0.0D);
        } else if (mouseY > y1) {
            m_93410_(m_93518_());
        } else {
            double perPixel = Math.max(1.0D, Math.max(1, m_93518_()) / (double) (y1 - y0 - scrollbarHeight()));
            m_93410_(scrollAmount + dragY * perPixel);
        }
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scrollAmount - delta * itemHeight / 2.0D);
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        E hovered = m_5953_(mouseX, mouseY) ? entryAt(mouseX, mouseY) : null;
        // Vanilla tiles a darkened dirt texture here and on the top and bottom bands; this stub
        // fills flat grey.
        if (renderBackground) graphics.m_280509_(x0, y0, x1, y1, 0xFF202020);
        graphics.m_280588_(x0, y0, x1, y1);
        for (int i = 0; i < children.size(); i++) {
            int top = rowTop(i);
            if (top + itemHeight >= y0 && top <= y1) {
                E entry = children.get(i);
                entry.m_6311_(graphics, i, top, rowLeft(), m_5759_(), itemHeight - 4, mouseX, mouseY,
                    entry == hovered, partialTick);
            }
        }
        graphics.m_280618_();
        if (renderTopAndBottom) {
            graphics.m_280509_(x0, 0, x1, y0, 0xFF404040);
            graphics.m_280509_(x0, y1, x1, height, 0xFF404040);
        }
        int maxScroll = m_93518_();
        if (maxScroll > 0) {
            int x = m_5756_();
            int barHeight = scrollbarHeight();
            int barTop = Math.max(y0, (int) scrollAmount * (y1 - y0 - barHeight) / maxScroll + y0);
            graphics.m_280509_(x, y0, x + 6, y1, 0xFF000000);
            graphics.m_280509_(x, barTop, x + 6, barTop + barHeight, 0xFF808080);
            graphics.m_280509_(x, barTop, x + 5, barTop + barHeight - 1, 0xFFC0C0C0);
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
            int mouseX, int mouseY, boolean hovered, float partialTick);
    }
}
