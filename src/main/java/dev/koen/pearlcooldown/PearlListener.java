package dev.koen.pearlcooldown;

import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;

import io.papermc.paper.event.player.PlayerItemCooldownEvent;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Intercepts ender-pearl throws and vanilla cooldowns to run each player's personal pearl cooldown.
 *
 * <p>Two hooks drive it:
 * <ol>
 *   <li>{@link PlayerItemCooldownEvent} - fires when a thrown pearl would impose its vanilla
 *       cooldown. Used to <em>arm</em> our cooldown and to replace the vanilla value with ours.</li>
 *   <li>{@link PlayerLaunchProjectileEvent} - the authoritative gate. Cancelling it stops the pearl
 *       from being thrown while the cooldown runs.</li>
 * </ol>
 */
public final class PearlListener implements Listener {

    /** Permission that exempts a player from the cooldown entirely. */
    public static final String BYPASS = "pearlcooldown.bypass";

    private final PearlCooldownPlugin plugin;

    public PearlListener(PearlCooldownPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Arms the player's cooldown from the stock cooldown set on a pearl throw and replaces the stock
     * value with the remaining time of ours.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemCooldown(PlayerItemCooldownEvent event) {
        if (event.getType() != Material.ENDER_PEARL) {
            return;
        }
        Player player = event.getPlayer();
        if (!governs(player)) {
            return; // the stock pearl cooldown is untouched for this player
        }

        CooldownManager cooldowns = plugin.cooldowns();
        // Skip the cooldown we just applied ourselves (our guarded setCooldown fires this event).
        if (cooldowns.isSelfApplying(player)) {
            return;
        }
        // Nothing being set - leave it alone.
        if (event.getCooldown() <= 0) {
            return;
        }

        if (plugin.settings().startOn == PearlSettings.StartOn.TELEPORT) {
            // We arm on landing instead; leave the throw's stock cooldown as it is.
            return;
        }

        // Arm on this pearl if no cooldown is running yet; mark it so the same-tick launch is allowed.
        if (!cooldowns.isOnCooldown(player)) {
            cooldowns.start(player);
            cooldowns.markArmedByCooldownEvent(player);
        }

        int ticks = cooldowns.remainingTicks(player);
        if (ticks > 0) {
            // Replace the stock cooldown with our remaining time.
            event.setCooldown(ticks);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLaunch(PlayerLaunchProjectileEvent event) {
        if (!(event.getProjectile() instanceof EnderPearl)) {
            return;
        }
        Player player = event.getPlayer();
        if (!governs(player)) {
            return; // bypassed -> always allowed, even mid-cooldown
        }

        CooldownManager cooldowns = plugin.cooldowns();

        // Thrown during the same tick a cooldown event armed us: this is the throw that started it.
        if (cooldowns.armedByCooldownEventThisTick(player)) {
            return;
        }

        long remaining = cooldowns.remaining(player);
        if (remaining > 0) {
            // Display-only mode plays the deny feedback but never blocks the throw.
            if (plugin.settings().cancelThrow) {
                event.setCancelled(true);
                // Keep the pearl in the player's hand.
                event.setShouldConsume(false);
                // Re-push our sweep next tick over whatever the client predicted for this throw.
                cooldowns.pushSweepSoon(player);
            }
            cooldowns.notifyBlocked(player, remaining);
            return;
        }

        if (plugin.settings().startOn == PearlSettings.StartOn.THROW) {
            cooldowns.start(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            return;
        }
        if (plugin.settings().startOn != PearlSettings.StartOn.TELEPORT) {
            return;
        }
        Player player = event.getPlayer();
        if (!governs(player)) {
            return;
        }
        plugin.cooldowns().start(player);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.cooldowns().restore(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (plugin.settings().resetOnDeath) {
            plugin.cooldowns().clear(event.getEntity());
        }
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (plugin.settings().resetOnWorldChange) {
            plugin.cooldowns().clear(player);
        } else {
            // Keep the running cooldown's sweep visible in the new world.
            plugin.cooldowns().restore(player);
        }
    }

    /**
     * The single place deciding whether this plugin governs a player's pearl throws: plugin on, the
     * current world in scope, not bypassed, and a positive cooldown for their group. Everything else
     * is left entirely to the normal pearl mechanic / other plugins.
     */
    private boolean governs(Player player) {
        PearlSettings s = plugin.settings();
        if (!s.enabled) {
            return false;
        }
        if (!s.appliesTo(player.getWorld().getName())) {
            return false;
        }
        if (s.bypassInCreative && (player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR)) {
            return false;
        }
        if (player.hasPermission(BYPASS)) {
            return false;
        }
        return s.durationFor(player) > 0;
    }
}
