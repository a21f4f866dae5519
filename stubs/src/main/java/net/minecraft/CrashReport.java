/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    final String title;
    final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport m_127521_(Throwable exception, String title) {
        // Vanilla first unwraps CompletionException causes; this stub checks the throwable as
        // given.
        return exception instanceof ReportedException reported ? reported.m_134761_() : new CrashReport(title, exception);
    }

    public CrashReportCategory m_127514_(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }
}
