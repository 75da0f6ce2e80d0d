// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's event, this stub has no handler list and its PlayerEvent parent is no Bukkit
 * Event.
 */
public final class PlayerLaunchProjectileEvent extends PlayerEvent implements Cancellable {

    private final Projectile projectile;
    private boolean cancelled;
    private boolean shouldConsume = true;

    public PlayerLaunchProjectileEvent(Player player, Projectile projectile) {
        super(player);
        this.projectile = projectile;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    public boolean getShouldConsume() {
        return shouldConsume;
    }

    public void setShouldConsume(boolean shouldConsume) {
        this.shouldConsume = shouldConsume;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
