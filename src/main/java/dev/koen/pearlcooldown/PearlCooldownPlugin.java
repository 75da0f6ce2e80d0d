package dev.koen.pearlcooldown;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Pearl Cooldown entry point: owns the live settings, the per-player cooldown state, the action-bar
 * and ready-time tick, and reload/rebuild of all of it.
 *
 * <p>The actual pearl gate lives in {@link PearlListener}. The plugin can mirror the cooldown on the
 * hotbar sweep, show a live countdown above the hotbar and announce when it readies - each toggled
 * independently.
 */
public final class PearlCooldownPlugin extends JavaPlugin {

    /** Live settings - swapped wholesale on every reload or config change. */
    private volatile PearlSettings settings;

    /** Per-player cooldown state and the hotbar hand-off. */
    private CooldownManager cooldowns;
    /** Repeating task driving the action-bar countdown, drift correction and ready-time feedback. */
    private BukkitTask cooldownTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = PearlSettings.from(getConfig(), getLogger());
        cooldowns = new CooldownManager(this);

        getServer().getPluginManager().registerEvents(new PearlListener(this), this);

        PluginCommand command = getCommand("pearlcooldown");
        if (command != null) {
            PearlCommand executor = new PearlCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        startTask();
        getLogger().info(summary());
    }

    @Override
    public void onDisable() {
        stopTask();
        if (cooldowns != null) {
            cooldowns.clearAll();
        }
    }

    public PearlSettings settings() {
        return settings;
    }

    public CooldownManager cooldowns() {
        return cooldowns;
    }

    // --------------------------------------------------------------------------------------
    // Reload / apply
    // --------------------------------------------------------------------------------------

    /** Swaps in freshly-read settings and rebuilds the tick, keeping live cooldowns intact. */
    void reload() {
        reloadConfig();
        settings = PearlSettings.from(getConfig(), getLogger());
        stopTask();
        startTask();
        // Re-render (or clear) the hotbar sweep for every online player so a toggle change takes hold
        // at once - remaining per-player cooldowns survive, so nobody loses their place.
        for (Player player : getServer().getOnlinePlayers()) {
            if (settings.hotbar) {
                cooldowns.restore(player);
            } else {
                cooldowns.hideSweep(player);
            }
        }
    }

    /** Sets the cooldown length (persisted to {@code config.yml}) and applies it live. */
    void setCooldownSeconds(double seconds) {
        getConfig().set("cooldown.seconds", seconds);
        saveConfig();
        reload();
    }

    String summary() {
        PearlSettings s = settings;
        if (!s.enabled || s.seconds <= 0) {
            return "Pearl cooldown off";
        }
        StringBuilder text = new StringBuilder();
        text.append("Pearl cooldown ").append(s.seconds).append("s from ").append(s.startOn);
        text.append(s.hotbar ? ", shown on the hotbar" : ", hotbar sweep off");
        if (!s.cancelThrow) {
            text.append(", display only");
        }
        if (!s.groups.isEmpty()) {
            text.append(", ").append(s.groups.size()).append(" rank override(s)");
        }
        if (s.worldMode != PearlSettings.WorldMode.ALL) {
            text.append(", worlds ").append(s.worldMode);
        }
        return text.toString();
    }

    // --------------------------------------------------------------------------------------
    // Tick
    // --------------------------------------------------------------------------------------

    /** Starts the repeating tick. The hotbar drift check is a no-op when the sweep is off, so we
     *  only run it as often as is actually useful given the enabled features. */
    private void startTask() {
        PearlSettings s = settings;
        long period = s.actionBarCountdown ? 4L : s.hotbarKeepInSync ? 10L : 40L;
        cooldownTask = getServer().getScheduler().runTaskTimer(this, cooldowns::tick, period, period);
    }

    private void stopTask() {
        if (cooldownTask != null) {
            cooldownTask.cancel();
            cooldownTask = null;
        }
    }
}
