package dev.koen.pearlcooldown;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/**
 * Tracks each player's personal pearl cooldown and makes it <em>visible</em> by driving the
 * vanilla item cooldown on the ender pearl.
 *
 * <p>The vanilla client animates the pearl icon's cooldown overlay from
 * {@code Player.setCooldown}: a fixed number of ticks, counted down by the client. So we push our
 * specific remaining time down as the vanilla sweep and refresh it as it drifts.
 *
 * <p>Each player's expiry is stored in wall-clock milliseconds, so re-pushing the cooldown after a
 * reload or a config change picks up where the cooldown left off.
 */
public final class CooldownManager {

    /** Characters drawn for the optional action-bar countdown bar. */
    private static final int BAR_WIDTH = 20;

    /**
     * How far (in ticks) the displayed vanilla sweep may lag behind the true remaining time before
     * it is nudged up. Small enough to look exact, large enough to avoid spamming a packet every
     * tick when at rest.
     */
    private static final int DRIFT_TICKS = 3;

    private final PearlCooldownPlugin plugin;

    /** Absolute expiry in epoch ms. A cooldown means "throw denied until time T". */
    private final Map<UUID, Long> expiry = new HashMap<>();
    /** The full duration (ms) of each cooldown, captured when it started - used for the bar. */
    private final Map<UUID, Long> total = new HashMap<>();

    /** Tick on which a cooldown was just armed by a cooldown event, so the same-tick launch is allowed. */
    private final Map<UUID, Integer> armedByEvent = new HashMap<>();
    /** Player -> epoch ms of their last "still on cooldown" message, for the spam interval. */
    private final Map<UUID, Long> lastNotify = new HashMap<>();
    /** Players whose own hotbar cooldown is being (re)applied - guards against event recursion. */
    private final Set<UUID> selfApplying = new HashSet<>();

    public CooldownManager(PearlCooldownPlugin plugin) {
        this.plugin = plugin;
    }

    // --------------------------------------------------------------------------------------
    // Starting / querying
    // --------------------------------------------------------------------------------------

    /** Starts (or restarts) a player's cooldown at their personal duration and shows it. */
    public void start(Player player) {
        long millis = Math.round(plugin.settings().durationFor(player) * 1000.0);
        if (millis <= 0) {
            return;
        }
        UUID id = player.getUniqueId();
        expiry.put(id, System.currentTimeMillis() + millis);
        total.put(id, millis);

        pushSweep(player);
        // Push again next tick: by then the client's own predicted cooldown has landed, so this
        // overrides it cleanly instead of racing it to a value set too early.
        pushSweepSoon(player);
    }

    /** Re-applies the vanilla sweep on the next server tick so it overrides the client prediction. */
    public void pushSweepSoon(Player player) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                pushSweep(player);
            }
        });
    }

    /** True while this manager is itself writing the player's hotbar cooldown (used to skip the event). */
    public boolean isSelfApplying(Player player) {
        return selfApplying.contains(player.getUniqueId());
    }

    /** Notes that a cooldown event just armed this player, allowing the launch event later this tick. */
    public void markArmedByCooldownEvent(Player player) {
        armedByEvent.put(player.getUniqueId(), Bukkit.getCurrentTick());
    }

    /** True if this player was just armed by a cooldown event during the current tick - let them throw. */
    public boolean armedByCooldownEventThisTick(Player player) {
        Integer tick = armedByEvent.get(player.getUniqueId());
        return tick != null && tick == Bukkit.getCurrentTick();
    }

    /** Remaining cooldown in milliseconds (0 once ready). Lazily clears an expired entry. */
    public long remaining(Player player) {
        Long until = expiry.get(player.getUniqueId());
        if (until == null) {
            return 0L;
        }
        long left = until - System.currentTimeMillis();
        if (left <= 0) {
            forget(player.getUniqueId());
            return 0L;
        }
        return left;
    }

    /** Remaining cooldown in server ticks, rounded up so it is never shown as prematurely done. */
    public int remainingTicks(Player player) {
        return toTicks(remaining(player));
    }

    public boolean isOnCooldown(Player player) {
        return remaining(player) > 0;
    }

    /**
     * The full duration of the player's current cooldown, in milliseconds; falls back to their
     * configured duration if none is tracked.
     */
    public long totalMillis(Player player) {
        Long value = total.get(player.getUniqueId());
        return value != null ? value : Math.round(plugin.settings().durationFor(player) * 1000.0);
    }

    // --------------------------------------------------------------------------------------
    // Clearing
    // --------------------------------------------------------------------------------------

    /** Drops the player's tracked cooldown and clears the vanilla sweep. */
    public void clear(Player player) {
        forget(player.getUniqueId());
        hideSweep(player);
    }

    /** Drops every tracked cooldown and clears every online player's sweep. */
    public void clearAll() {
        expiry.clear();
        total.clear();
        armedByEvent.clear();
        lastNotify.clear();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            hideSweep(player);
        }
    }

    /** Removes just the visible vanilla sweep, leaving any tracked cooldown intact. */
    public void hideSweep(Player player) {
        setVanillaCooldown(player, 0);
    }

    /** Re-renders the player's vanilla sweep from their tracked cooldown (join, reload, world change). */
    public void restore(Player player) {
        pushSweep(player);
    }

    // --------------------------------------------------------------------------------------
    // Feedback
    // --------------------------------------------------------------------------------------

    /**
     * Tells a player they tried to throw on cooldown, with a sound and a chat/action-bar message -
     * throttled per player so holding the throw button cannot spam them.
     */
    public void notifyBlocked(Player player, long remainingMillis) {
        PearlSettings s = plugin.settings();
        if (s.denySound) {
            player.playSound(player.getLocation(), s.denySoundName, SoundCategory.PLAYERS,
                    s.denySoundVolume, s.denySoundPitch);
        }
        if (s.blockedNotify == PearlSettings.Notify.NONE || s.blockedMessage.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        Long last = lastNotify.get(player.getUniqueId());
        if (last != null && now - last < s.notifyIntervalMillis) {
            return;
        }
        lastNotify.put(player.getUniqueId(), now);

        send(player, s.blockedNotify, s.blockedMessage.replace("<time>", Text.seconds(remainingMillis)));
    }

    // --------------------------------------------------------------------------------------
    // Periodic tick (action-bar countdown + hotbar drift correction + ready announce)
    // --------------------------------------------------------------------------------------

    public void tick() {
        PearlSettings s = plugin.settings();
        long now = System.currentTimeMillis();

        Iterator<Map.Entry<UUID, Long>> it = expiry.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            UUID id = entry.getKey();
            long left = entry.getValue() - now;
            Player player = plugin.getServer().getPlayer(id);

            if (left <= 0) {
                it.remove();
                total.remove(id);
                armedByEvent.remove(id);
                lastNotify.remove(id);
                if (player != null) {
                    announceReady(player);
                }
                continue;
            }
            if (player == null) {
                continue;
            }

            // Top up the hotbar sweep if it has fallen behind the true remaining time.
            if (s.hotbarKeepInSync) {
                reconcile(player, left);
            }
            // Live remaining-text countdown in the action bar.
            if (s.actionBarCountdown) {
                player.sendActionBar(Text.parse(s.actionBarFormat
                        .replace("<bar>", bar(left, total.getOrDefault(id, 0L)))
                        .replace("<time>", Text.seconds(left))));
            }
        }
    }

    /** Pushes the vanilla sweep to the player's current remaining time. */
    private void pushSweep(Player player) {
        if (!plugin.settings().hotbar) {
            return;
        }
        int ticks = remainingTicks(player);
        if (ticks > 0) {
            setVanillaCooldown(player, ticks);
        }
    }

    /** Sets the vanilla ender-pearl item cooldown, marking it so the resulting event is skipped. */
    private void setVanillaCooldown(Player player, int ticks) {
        UUID id = player.getUniqueId();
        selfApplying.add(id);
        try {
            player.setCooldown(Material.ENDER_PEARL, ticks);
        } finally {
            selfApplying.remove(id);
        }
    }

    /** Tops up the hotbar sweep if it has drifted more than {@link #DRIFT_TICKS} ticks behind. */
    private void reconcile(Player player, long leftMillis) {
        if (!plugin.settings().hotbar) {
            return;
        }
        int expected = toTicks(leftMillis);
        if (player.getCooldown(Material.ENDER_PEARL) < expected - DRIFT_TICKS) {
            setVanillaCooldown(player, expected);
        }
    }

    // --------------------------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------------------------

    /** Fires the ready sound and chat/action-bar message to the player whose cooldown just ended. */
    private void announceReady(Player player) {
        PearlSettings s = plugin.settings();
        if (s.readySound) {
            player.playSound(player.getLocation(), s.readySoundName, SoundCategory.PLAYERS,
                    s.readySoundVolume, s.readySoundPitch);
        }
        if (s.readyNotify == PearlSettings.Notify.NONE || s.readyMessage.isEmpty()) {
            return;
        }
        send(player, s.readyNotify, s.readyMessage);
    }

    /** Removes all tracked state for a player. */
    private void forget(UUID id) {
        expiry.remove(id);
        total.remove(id);
        armedByEvent.remove(id);
        lastNotify.remove(id);
    }

    /** Sends a parsed message to the chosen target (anything but the actionbar/chat goes nowhere). */
    private static void send(Player player, PearlSettings.Notify where, String raw) {
        Component message = Text.parse(raw);
        if (where == PearlSettings.Notify.ACTIONBAR) {
            player.sendActionBar(message);
        } else if (where == PearlSettings.Notify.CHAT) {
            player.sendMessage(message);
        }
    }

    /** Converts milliseconds to server ticks, rounding up so the client never sees 'ready' early. */
    private static int toTicks(long millis) {
        return (int) Math.min(Integer.MAX_VALUE, (Math.max(0, millis) + 49) / 50);
    }

    /** A small progress bar of filled/unfilled segments for the action-bar countdown. */
    private static String bar(long remainingMillis, long totalMillis) {
        if (totalMillis <= 0) {
            return "";
        }
        double filledFraction = 1.0 - Math.min(1.0, (double) remainingMillis / totalMillis);
        int filled = (int) Math.round(BAR_WIDTH * filledFraction);
        return "|".repeat(filled) + "<dark_gray>" + "|".repeat(Math.max(0, BAR_WIDTH - filled));
    }
}
