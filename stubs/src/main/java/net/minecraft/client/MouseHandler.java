/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft.client;

public class MouseHandler {
    private boolean isLeftPressed;

    /** GLFW mouse-button callback; the stand-in only tracks the left button. */
    public void m_91530_(long window, int button, int action, int modifiers) {
        if (button == 0) isLeftPressed = action == 1;
    }

    public boolean m_91560_() {
        return isLeftPressed;
    }
}
