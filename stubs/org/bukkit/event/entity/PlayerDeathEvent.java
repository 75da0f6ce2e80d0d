// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public final class PlayerDeathEvent {

    private final Player player;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }
}
