// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
