// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** Set by the stand-in server when it starts. */
    public static void setServer(Server running) {
        server = running;
    }

    public static int getCurrentTick() {
        return server.getCurrentTick();
    }
}
