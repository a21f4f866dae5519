/* Stand-in for Minecraft 1.20.1 (not the game's code): only the members Weltenor uses. */
package net.minecraft;

public class ReportedException extends RuntimeException {
    private final CrashReport report;

    public ReportedException(CrashReport report) {
        super(report.title, report.exception);
        this.report = report;
    }

    public CrashReport m_134761_() {
        return report;
    }
}
