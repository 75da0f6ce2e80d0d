// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerTeleportEvent extends PlayerEvent {

    public enum TeleportCause {ENDER_PEARL}

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, TeleportCause cause) {
        super(player);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
