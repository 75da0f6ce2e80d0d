// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package io.papermc.paper.event.player;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's event, this stub has no handler list and its PlayerEvent parent is no Bukkit
 * Event.
 */
public final class PlayerItemCooldownEvent extends PlayerEvent implements Cancellable {

    private final Material type;
    private int cooldown;
    private boolean cancelled;

    public PlayerItemCooldownEvent(Player player, Material type, int cooldown) {
        super(player);
        this.type = type;
        this.cooldown = cooldown;
    }

    public Material getType() {
        return type;
    }

    public int getCooldown() {
        return cooldown;
    }

    public void setCooldown(int cooldown) {
        this.cooldown = cooldown;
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
