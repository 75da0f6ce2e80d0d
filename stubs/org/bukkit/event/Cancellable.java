// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
