// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit;

/** A place in a world; the plugin only hands it on to playSound. */
public final class Location {
}
