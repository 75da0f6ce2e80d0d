// Stand-in for a Paper server's player (no registry here serves one): world, game mode, permissions, item cooldowns.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;

import io.papermc.paper.event.player.PlayerItemCooldownEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/** A player on the stand-in server; everything it is sent is printed as one line under its name. */
final class StandinPlayer implements Player {

    /** The cooldown the game itself sets on the pearl after a throw. */
    private static final int STOCK_PEARL_TICKS = 20;

    private final StandinServer server;
    private final String name;
    private final UUID id;
    final Set<String> permissions = new HashSet<>();
    private final Map<Material, Integer> cooldowns = new EnumMap<>(Material.class);
    boolean online = true;
    String world = "world";
    GameMode gameMode = GameMode.SURVIVAL;
    private boolean pearlInFlight;

    /**
     * This stub's constructor fires no PlayerJoinEvent; StandinServer.command calls one itself for
     * each join line.
     */
    StandinPlayer(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Right-click with a pearl, in the game's order. */
    void throwPearl() {
        if (getCooldown(Material.ENDER_PEARL) > 0) {
            server.print(name, "throw: the pearl is still cooling down, nothing happens");
            return;
        }
        PlayerLaunchProjectileEvent event = new PlayerLaunchProjectileEvent(this, new EnderPearl() {
        });
        server.call(event);
        if (event.isCancelled()) {
            server.print(name, "throw: cancelled, the pearl is " + (event.getShouldConsume() ? "used up" : "kept"));
            return;
        }
        pearlInFlight = true;
        server.print(name, "throw: the pearl flies");
        setCooldown(Material.ENDER_PEARL, STOCK_PEARL_TICKS);
    }

    /** The last thrown pearl lands and teleports the player. */
    void land() {
        if (!pearlInFlight) {
            server.print(name, "land: no pearl in flight");
            return;
        }
        pearlInFlight = false;
        server.print(name, "land: teleported by the pearl");
        // The pearl teleport is printed before this event and done whatever its handlers do here,
        // unlike Paper, where cancelling PlayerTeleportEvent keeps the player where they stood.
        server.call(new PlayerTeleportEvent(this, PlayerTeleportEvent.TeleportCause.ENDER_PEARL));
    }

    /**
     * Quitting calls no PlayerQuitEvent here, unlike Paper, which fires one each time a player
     * leaves.
     */
    void quit() {
        online = false;
        pearlInFlight = false;
        cooldowns.clear();
    }

    void tickCooldowns() {
        cooldowns.replaceAll((material, ticks) -> Math.max(0, ticks - 1));
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        PlayerItemCooldownEvent event = new PlayerItemCooldownEvent(this, material, ticks);
        server.call(event);
        if (!event.isCancelled()) {
            cooldowns.put(material, Math.max(0, event.getCooldown()));
            server.print(name, "pearl cooldown: " + event.getCooldown() + " ticks");
        }
    }

    @Override
    public int getCooldown(Material material) {
        return cooldowns.getOrDefault(material, 0);
    }

    @Override
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        server.print(name, "sound: " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, "chat: " + StandinServer.text(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print(name, "action bar: " + StandinServer.text(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // A node missing from the set is always false here, unlike Bukkit, where an unset
        // permission falls back to its declared default, such as true for operators.
        return permissions.contains(permission.toLowerCase(Locale.ROOT));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public World getWorld() {
        return () -> world;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public Location getLocation() {
        // Always a new default location here, whatever the player's world or position, unlike
        // Paper, which returns where the player stands.
        return new Location();
    }
}
