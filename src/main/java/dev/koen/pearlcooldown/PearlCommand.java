/*
 * Runs the /pearlcooldown command: the first argument, or "status" when none is given, selects
 * reload, status, clear or set, each gated by a permission check before any work is done. Status
 * and clear take a player name from the second argument, or fall back to the sender when the
 * sender is a player. Set parses a number of seconds and hands it to the plugin, which saves it
 * and reloads live. Tab completion offers the same sub-commands, sample seconds and online player
 * names, and every reply is one coloured text message.
 */
package dev.koen.pearlcooldown;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Implements {@code /pearlcooldown}: reload, per-player status and cooldown reset. The cooldown
 * itself is a config setting ({@code cooldown.seconds}); {@code set} is a shortcut that writes to
 * config and re-applies it live.
 */
public final class PearlCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("reload", "status", "clear", "set");

    private final PearlCooldownPlugin plugin;

    public PearlCommand(PearlCooldownPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale,
        // so "RELOAD" always maps to "reload".
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "reload" -> {
                if (!require(sender, "pearlcooldown.reload")) {
                    return true;
                }
                plugin.reload();
                send(sender, NamedTextColor.GREEN, "Reloaded. " + plugin.summary());
            }
            case "status" -> {
                if (!require(sender, "pearlcooldown.status")) {
                    return true;
                }
                status(sender, args);
            }
            case "clear" -> {
                if (!require(sender, "pearlcooldown.clear")) {
                    return true;
                }
                clear(sender, args, label);
            }
            case "set" -> {
                if (!require(sender, "pearlcooldown.reload")) {
                    return true; // changing the cooldown is a reload-tier change
                }
                set(sender, args, label);
            }
            default -> send(sender, NamedTextColor.RED, "Usage: /" + label + " <reload|status|clear|set>");
        }
        // Returning true on every path stops Bukkit from printing the registered usage text;
        // unknown input gets the usage message from the default branch instead.
        return true;
    }

    private void status(CommandSender sender, String[] args) {
        // A console sender with no name, or a name that matches no online player, yields null, and
        // the general plugin summary is shown instead of a player's state.
        Player target = resolve(sender, args, 1);
        if (target == null) {
            send(sender, NamedTextColor.GRAY, plugin.summary());
            return;
        }
        long remaining = plugin.cooldowns().remaining(target);
        if (remaining > 0) {
            send(sender, NamedTextColor.GRAY, target.getName() + "'s pearl is on cooldown for "
                    + Text.seconds(remaining) + "s.");
        } else {
            send(sender, NamedTextColor.GRAY, target.getName() + "'s pearl is ready ("
                    + plugin.settings().durationFor(target) + "s when thrown).");
        }
    }

    private void clear(CommandSender sender, String[] args, String label) {
        // The "*" check runs before resolve, so it never goes through a player lookup; clearAll
        // drops all tracked state and hides the sweep for every online player.
        if (args.length > 1 && args[1].equals("*")) {
            plugin.cooldowns().clearAll();
            send(sender, NamedTextColor.GREEN, "Cleared every pearl cooldown.");
            return;
        }
        Player target = resolve(sender, args, 1);
        // Null here means the named player is not online, or the console gave no name.
        if (target == null) {
            send(sender, NamedTextColor.RED, "Usage: /" + label + " clear <player|*>");
            return;
        }
        plugin.cooldowns().clear(target);
        send(sender, NamedTextColor.GREEN, "Cleared " + target.getName() + "'s pearl cooldown.");
    }

    /** Sets the cooldown length in seconds, writes it to {@code config.yml}, and re-applies it live. */
    private void set(CommandSender sender, String[] args, String label) {
        if (args.length < 2) {
            send(sender, NamedTextColor.RED, "Usage: /" + label + " set <seconds>");
            return;
        }
        double seconds;
        try {
            // Any form Double.parseDouble accepts works here, so "7.5" or "1e1" both set a
            // cooldown.
            seconds = Double.parseDouble(args[1]);
        } catch (NumberFormatException ignored) {
            send(sender, NamedTextColor.RED, "'" + args[1] + "' is not a number.");
            return;
        }
        // Zero passes this check, and summary() then reports the cooldown as off.
        if (seconds < 0) {
            send(sender, NamedTextColor.RED, "The cooldown cannot be negative.");
            return;
        }
        // This writes cooldown.seconds, saves config.yml and calls reload(), which restarts the
        // tick task and re-renders each online player's sweep. Running cooldowns keep their stored
        // expiry, so the new length applies from the next start.
        plugin.setCooldownSeconds(seconds);
        send(sender, NamedTextColor.GREEN, "Pearl cooldown set to " + seconds + "s and saved to config.yml.");
    }

    private Player resolve(CommandSender sender, String[] args, int index) {
        if (args.length > index) {
            // getPlayerExact matches only an online player's full name, so partial names resolve
            // to null.
            return plugin.getServer().getPlayerExact(args[index]);
        }
        return sender instanceof Player player ? player : null;
    }

    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        send(sender, NamedTextColor.RED, "You do not have permission to do that.");
        return false;
    }

    private static void send(CommandSender sender, NamedTextColor color, String message) {
        sender.sendMessage(Component.text(message, color));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("set")) {
                // These numbers are only suggestions; set accepts any number that parses.
                return filter(List.of("5", "10", "15", "20", "30"), args[1]);
            }
            if (args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("status")) {
                List<String> names = new ArrayList<>();
                // "*" is offered only for clear, because status has no handling for it.
                if (args[0].equalsIgnoreCase("clear")) {
                    names.add("*");
                }
                plugin.getServer().getOnlinePlayers().forEach(p -> names.add(p.getName()));
                return filter(names, args[1]);
            }
        }
        return Collections.emptyList();
    }

    private static List<String> filter(List<String> options, String prefix) {
        // Matching is a case-insensitive prefix test that returns options in their original case.
        // An empty prefix matches every option, so pressing tab on a blank argument lists them
        // all.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
