// Stand-in for the Paper API (no registry here serves it): only the members PearlCooldown calls.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    World getWorld();

    GameMode getGameMode();

    Location getLocation();

    void setCooldown(Material material, int ticks);

    int getCooldown(Material material);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void sendActionBar(Component message);
}
