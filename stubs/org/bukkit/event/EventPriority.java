// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit.event;

/** Handlers run in this order; MONITOR last. */
public enum EventPriority {LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR}
