// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
