// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit;

public enum SoundCategory {PLAYERS}
