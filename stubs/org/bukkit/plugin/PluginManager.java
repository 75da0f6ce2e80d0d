// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
