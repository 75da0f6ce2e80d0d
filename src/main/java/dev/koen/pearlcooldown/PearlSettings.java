/*
 * Turns a Bukkit FileConfiguration into final fields once, through from(), reading each section
 * with built-in defaults. Negative durations are clamped to zero, and enum text that is not
 * recognised falls back to a default with a logged warning. A missing section is created empty, so
 * every getter on it returns its default instead of meeting a null section. Afterwards,
 * durationFor resolves a player's cooldown from one permission check per configured group, and
 * appliesTo matches a world name against the lower-cased list under the chosen mode.
 */
package dev.koen.pearlcooldown;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Parsed, immutable snapshot of the plugin configuration.
 */
public final class PearlSettings {

    /** Permission prefix for per-group duration overrides. */
    public static final String TIME_PERMISSION = "pearlcooldown.time.";

    public enum Notify {ACTIONBAR, CHAT, NONE}

    public enum StartOn {THROW, TELEPORT}

    /**
     * As appliesTo shows, ALL ignores worldList, WHITELIST applies only to listed worlds, and
     * BLACKLIST applies to every world not listed.
     */
    public enum WorldMode {ALL, WHITELIST, BLACKLIST}

    // --- cooldown ---------------------------------------------------------------------------
    public final boolean enabled;
    /** Default pearl lockout in seconds. */
    public final double seconds;
    /** Whether the lockout starts at the throw or only once the teleport lands. */
    public final StartOn startOn;
    /** cooldown.groups: lower-cased group name -> cooldown seconds (never negative). */
    public final Map<String, Double> groups;
    public final boolean resetOnDeath;
    public final boolean resetOnWorldChange;
    public final boolean bypassInCreative;

    // --- hotbar -----------------------------------------------------------------------------
    public final boolean hotbar;
    public final boolean hotbarKeepInSync;

    // --- blocked ----------------------------------------------------------------------------
    public final boolean cancelThrow;
    public final boolean denySound;
    public final String denySoundName;
    public final float denySoundVolume;
    public final float denySoundPitch;
    public final Notify blockedNotify;
    public final String blockedMessage;
    /**
     * Zero is the lower bound, because the constructor clamps the configured seconds before
     * converting them to milliseconds.
     */
    public final long notifyIntervalMillis;

    // --- countdown --------------------------------------------------------------------------
    public final boolean actionBarCountdown;
    public final String actionBarFormat;

    // --- ready ------------------------------------------------------------------------------
    public final Notify readyNotify;
    public final String readyMessage;
    public final boolean readySound;
    public final String readySoundName;
    public final float readySoundVolume;
    public final float readySoundPitch;

    // --- worlds -----------------------------------------------------------------------------
    public final WorldMode worldMode;
    /** Lower-cased world names for the whitelist/blacklist. */
    public final Set<String> worldList;

    /**
     * Each section is read independently, so a bad value in one section only affects that one
     * field, never the rest of the snapshot.
     */
    private PearlSettings(FileConfiguration config, Logger log) {
        ConfigurationSection cd = section(config, "cooldown");
        this.enabled = cd.getBoolean("enabled", true);
        // A missing key gives 15, and a negative value such as -3 becomes 0.
        this.seconds = Math.max(0, cd.getDouble("seconds", 15));
        this.startOn = parseEnum(StartOn.class, cd.getString("start-on"), StartOn.THROW,
                "cooldown.start-on", log);
        this.resetOnDeath = cd.getBoolean("reset-on-death", false);
        this.resetOnWorldChange = cd.getBoolean("reset-on-world-change", false);
        this.bypassInCreative = cd.getBoolean("bypass-in-creative", true);

        // Insertion order follows the config keys, but durationFor takes the minimum, so the order
        // never changes its result.
        Map<String, Double> rankTimes = new LinkedHashMap<>();
        ConfigurationSection groupSection = cd.getConfigurationSection("groups");
        if (groupSection != null) {
            for (String name : groupSection.getKeys(false)) {
                // Only real numbers are accepted, so a quoted value such as '5' is skipped with a
                // warning rather than parsed.
                if (!groupSection.isDouble(name) && !groupSection.isInt(name)) {
                    log.warning("cooldown.groups." + name + " is not a number - ignoring it.");
                    continue;
                }
                // Keys are lower-cased to match the permission nodes built in durationFor; two
                // keys differing only in case collapse, and the later one wins.
                rankTimes.put(name.toLowerCase(Locale.ROOT), Math.max(0, groupSection.getDouble(name)));
            }
        }
        this.groups = Collections.unmodifiableMap(rankTimes);

        ConfigurationSection hb = section(config, "hotbar");
        this.hotbar = hb.getBoolean("enabled", true);
        this.hotbarKeepInSync = hb.getBoolean("keep-in-sync", true);

        ConfigurationSection bl = section(config, "blocked");
        this.cancelThrow = bl.getBoolean("cancel-throw", true);
        this.denySound = bl.getBoolean("sound", true);
        this.denySoundName = bl.getString("sound-name", "minecraft:block.dispenser.fail");
        // The double from the config is narrowed to float here, and the same happens for pitch and
        // for the ready-sound values.
        this.denySoundVolume = (float) bl.getDouble("sound-volume", 0.7);
        this.denySoundPitch = (float) bl.getDouble("sound-pitch", 1.2);
        this.blockedNotify = parseEnum(Notify.class, bl.getString("notify"), Notify.ACTIONBAR,
                "blocked.notify", log);
        this.blockedMessage = bl.getString("message", "<red>Your ender pearl is on cooldown. <gray>(<time>s)");
        // The value is clamped before scaling, and the cast truncates, so 1.2345 seconds gives
        // 1234 ms and -2 gives 0.
        this.notifyIntervalMillis = (long) (Math.max(0, bl.getDouble("notify-interval-seconds", 1.0)) * 1000);

        ConfigurationSection co = section(config, "countdown");
        this.actionBarCountdown = co.getBoolean("actionbar", false);
        this.actionBarFormat = co.getString("format", "<gray>Pearl <dark_gray>[<aqua><bar><dark_gray>] <gray><time>s");

        ConfigurationSection rd = section(config, "ready");
        this.readyNotify = parseEnum(Notify.class, rd.getString("notify"), Notify.NONE, "ready.notify", log);
        this.readyMessage = rd.getString("message", "<green>Your ender pearl is ready.");
        this.readySound = rd.getBoolean("sound", false);
        this.readySoundName = rd.getString("sound-name", "minecraft:entity.experience_orb.pickup");
        this.readySoundVolume = (float) rd.getDouble("sound-volume", 0.6);
        this.readySoundPitch = (float) rd.getDouble("sound-pitch", 1.6);

        ConfigurationSection wo = section(config, "worlds");
        this.worldMode = parseEnum(WorldMode.class, wo.getString("mode"), WorldMode.ALL, "worlds.mode", log);
        Set<String> names = new HashSet<>();
        // World names are lower-cased so that appliesTo can compare them regardless of case;
        // entries differing only in case become one.
        for (String name : wo.getStringList("list")) {
            names.add(name.toLowerCase(Locale.ROOT));
        }
        this.worldList = Collections.unmodifiableSet(names);
    }

    public static PearlSettings from(FileConfiguration config, Logger log) {
        return new PearlSettings(config, log);
    }

    /**
     * Cooldown duration in seconds for {@code player}: the default, or the lowest group
     * override the player holds ({@code pearlcooldown.time.<group>}).
     */
    public double durationFor(Player player) {
        double best = seconds;
        // The flag lets the first held group replace the default even if it is longer: with
        // default 15 and only vip=20 held, the result is 20; if mvp=5 is also held, it is 5; with
        // no group held, it stays 15.
        boolean matched = false;
        for (Map.Entry<String, Double> entry : groups.entrySet()) {
            if (!player.hasPermission(TIME_PERMISSION + entry.getKey())) {
                continue;
            }
            if (!matched || entry.getValue() < best) {
                best = entry.getValue();
                matched = true;
            }
        }
        return best;
    }

    /**
     * Under WHITELIST or BLACKLIST, worldName is lower-cased, so it must not be null; ALL returns
     * true without reading it.
     */
    public boolean appliesTo(String worldName) {
        return switch (worldMode) {
            case ALL -> true;
            case WHITELIST -> worldList.contains(worldName.toLowerCase(Locale.ROOT));
            case BLACKLIST -> !worldList.contains(worldName.toLowerCase(Locale.ROOT));
        };
    }

    private static ConfigurationSection section(FileConfiguration config, String path) {
        ConfigurationSection existing = config.getConfigurationSection(path);
        // createSection adds the empty section to the passed config itself, so later reads of that
        // config see it too.
        return existing != null ? existing : config.createSection(path);
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String raw, E fallback, String path,
                                                   Logger log) {
        // Absent or blank text returns the fallback silently, and only non-empty text that cannot
        // be parsed is logged.
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Text is trimmed, upper-cased and dashes become underscores, so 'teleport' gives
            // TELEPORT, while 'action-bar' gives ACTION_BAR, which matches no constant and falls
            // back.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ignored) {
            // The warning quotes the value exactly as written, before trimming, so the admin can
            // find it in the file.
            log.warning("Invalid value '" + raw + "' for " + path + " - falling back to " + fallback + ".");
            return fallback;
        }
    }
}
