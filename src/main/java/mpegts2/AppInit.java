package mpegts2;

import prefs.Prefs;

/**
 * Start-up steps that need no context of their own, run early in Application.onCreate.
 */
public final class AppInit {
    private AppInit() {
    }

    public static void init() {
        // The proxy switch lives in system properties, which a new process starts without.
        SystemUtils.setProxyEnabled(Prefs.isProxyEnabled());
    }
}
