/*
 * Drives the plugin end to end: each test starts a StandinServer on a fresh temporary folder,
 * feeds it console lines through run and game ticks through ticks, and asserts on the text it
 * prints. All output goes into the shared printed buffer. Both run and ticks reset that buffer
 * first, so each call returns only what its own lines or ticks printed. config writes config.yml,
 * and it takes effect only if it comes before start or is followed by a pearlcooldown reload line.
 */
package dev.koen.pearlcooldown;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** Each job, driven through the stand-in server with the same lines as its console. */
class PearlCooldownTest {

    /**
     * Accepts 290 to 300 ticks, so a 15-second cooldown (300 ticks at 20 per second) still matches
     * when up to half a second has passed since the throw.
     */
    private static final Pattern COOLING = Pattern.compile("\\[Alice] pearl cooldown: (29\\d|300) ticks");

    /**
     * JUnit makes a new folder for every test, so each one starts with no config.yml unless it
     * writes one.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private StandinServer server;

    // ---- enable / disable -----------------------------------------------------------------

    @Test
    void enableWritesTheDefaultConfigAndLogsTheSummary() throws Exception {
        // Null writes no file, so the plugin has to copy out its bundled default.
        String out = start(null);
        assertTrue(out.contains("[PearlCooldown] INFO: Pearl cooldown 15.0s from THROW, shown on the hotbar"), out);
        assertTrue(Files.readString(configFile().toPath()).contains("seconds: 15"));
        assertTrue(COOLING.matcher(run("join Alice", "throw Alice")).find());
    }

    @Test
    void enableKeepsAnExistingConfigAndWarnsOnBadValues() throws Exception {
        // Three bad values at once: a negative time, an unknown start-on name and a group whose
        // value is text.
        String out = start("""
                cooldown:
                  seconds: -5
                  start-on: sideways
                  groups:
                    vip: fast
                """);
        assertTrue(out.contains("WARNING: Invalid value 'sideways' for cooldown.start-on - falling back to THROW."), out);
        assertTrue(out.contains("WARNING: cooldown.groups.vip is not a number - ignoring it."), out);
        // With seconds at -5 the summary reads off.
        assertTrue(out.contains("INFO: Pearl cooldown off"), out);
        // The bad value is still in the file, so enabling warns but does not rewrite the config.
        assertTrue(Files.readString(configFile().toPath()).contains("sideways"));
    }

    @Test
    void disableStopsTheTaskAndDropsEveryCooldown() throws Exception {
        start("countdown:\n  actionbar: true\n");
        run("join Alice", "throw Alice");
        printed.reset();
        server.stop();
        assertTrue(printed.toString(UTF_8).contains("[Alice] pearl cooldown: 0 ticks"));
        // No action bar after eight ticks shows the repeating task no longer runs; with actionbar
        // on it would show by the fourth tick.
        assertFalse(ticks(8).contains("action bar"));
        assertTrue(run("pearlcooldown status Alice").contains("Alice's pearl is ready"));
    }

    // ---- the gate -------------------------------------------------------------------------

    @Test
    void throwWhileCoolingIsCancelledWithFeedbackOncePerInterval() throws Exception {
        start("hotbar:\n  enabled: false\n");
        run("join Alice", "throw Alice");
        ticks(300); // the pearl's item cooldown runs out while the plugin's, in wall-clock time, still runs
        // Two throws in a row are both cancelled with the fail sound, but the action bar message
        // is sent only once within the notify interval.
        List<String> out = run("throw Alice", "throw Alice").lines().toList();
        assertEquals(2, out.stream().filter("[Alice] throw: cancelled, the pearl is kept"::equals).count());
        assertEquals(2, out.stream().filter("[Alice] sound: minecraft:block.dispenser.fail 0.7 1.2"::equals).count());
        // 1\d.\ds means 10.0 to 19.9 seconds left: the 300 ticks ran as fast as the test could
        // call them, so almost none of the 15 seconds had passed.
        assertEquals(1, out.stream().filter(line -> line.matches(
                "\\[Alice] action bar: <red>Your ender pearl is on cooldown\\. <gray>\\(1\\d\\.\\ds\\)")).count());

        // Rewritten so a blocked throw still flies, the notice goes to chat with &6 read as gold,
        // and the notify interval is 0.
        config("hotbar:\n  enabled: false\nblocked:\n  cancel-throw: false\n  notify: chat\n  message: '&6Slow down'\n  notify-interval-seconds: 0\n");
        run("pearlcooldown reload");
        String shown = run("throw Alice");
        assertTrue(shown.contains("[Alice] throw: the pearl flies"), shown);
        assertTrue(shown.contains("[Alice] chat: <gold>Slow down"), shown);
    }

    @Test
    void stockPearlCooldownBecomesTheRemainingTime() throws Exception {
        start("hotbar:\n  enabled: false\n");
        String out = run("join Alice", "throw Alice");
        assertTrue(COOLING.matcher(out).find(), out);
        // The game's 20-tick cooldown must not appear at all; the plugin replaces it with the
        // remaining time.
        assertFalse(out.contains("20 ticks"), out);
    }

    @Test
    void startOnTeleportArmsOnLanding() throws Exception {
        start("cooldown:\n  start-on: teleport\n");
        // In teleport mode the throw keeps the stock 20 ticks and starts nothing; only the landing
        // arms the cooldown.
        assertTrue(run("join Alice", "throw Alice").contains("[Alice] pearl cooldown: 20 ticks"));
        assertTrue(run("pearlcooldown status Alice").contains("ready"));
        assertTrue(COOLING.matcher(run("land Alice")).find());
        assertTrue(run("pearlcooldown status Alice").contains("on cooldown for"));
    }

    @Test
    void rankDurationsTakeTheLowestHeldGroup() throws Exception {
        // Group names are written in mixed case, yet the lowercase permission below finds VIP.
        start("cooldown:\n  groups:\n    VIP: 8\n    mvp: 3\n    slow: 20\n");
        run("join Alice");
        assertTrue(run("pearlcooldown status Alice").contains("(15.0s when thrown)"));
        // Slow alone gives 20 s even though the 15 s default is shorter, so a held group replaces
        // the default; vip and mvp then bring it to 8 and 3.
        assertTrue(run("perm Alice pearlcooldown.time.slow", "pearlcooldown status Alice").contains("(20.0s"));
        assertTrue(run("perm Alice pearlcooldown.time.vip", "pearlcooldown status Alice").contains("(8.0s"));
        assertTrue(run("perm Alice pearlcooldown.time.mvp", "pearlcooldown status Alice").contains("(3.0s"));
    }

    @Test
    void exemptPlayersAreLeftToTheGame() throws Exception {
        start("worlds:\n  mode: whitelist\n  list: [Arena]\n");
        run("join Alice");
        assertLeftToGame(); // "world" is not on the whitelist
        // Creative mode exempts her.
        run("world Alice arena", "gamemode Alice creative");
        assertLeftToGame();
        run("gamemode Alice survival", "perm Alice pearlcooldown.bypass");
        assertLeftToGame();
        // In lowercase arena, which matches the whitelisted Arena, in survival and without bypass,
        // her throw is cooled by the plugin.
        assertTrue(COOLING.matcher(run("perm Alice pearlcooldown.bypass false", "throw Alice")).find());
        // A time of 0 also leaves throws alone; the clear drops the 15 s cooldown started just
        // above, which would otherwise hold the next throw.
        run("pearlcooldown set 0", "pearlcooldown clear Alice");
        assertLeftToGame();

        config("worlds:\n  mode: blacklist\n  list: [arena]\n");
        run("pearlcooldown reload");
        assertLeftToGame();
        config("cooldown:\n  enabled: false\n");
        run("pearlcooldown reload", "world Alice world");
        assertLeftToGame();
    }

    // ---- what the player sees -------------------------------------------------------------

    @Test
    void hotbarSweepIsToppedUpRestoredAndRemovedByReload() throws Exception {
        start(null);
        run("join Alice", "join Bob", "throw Alice");
        ticks(1);
        assertTrue(COOLING.matcher(ticks(40)).find()); // topped up: the item cooldown fell behind by 40 ticks
        // Rejoining and changing world each restore the item cooldown from the time still left.
        assertTrue(COOLING.matcher(run("quit Alice", "join Alice")).find());
        assertTrue(COOLING.matcher(run("world Alice nether")).find());
        config("hotbar:\n  enabled: false\n");
        String out = run("pearlcooldown reload");
        // Turning the hotbar off clears the item cooldown of every online player, Bob included
        // though he never threw.
        assertTrue(out.contains("[Alice] pearl cooldown: 0 ticks") && out.contains("[Bob] pearl cooldown: 0 ticks"), out);
    }

    @Test
    void actionBarCountsDownEveryFourTicks() throws Exception {
        start("countdown:\n  actionbar: true\n");
        run("join Alice", "throw Alice");
        // Three ticks show nothing; the fourth brings the first bar, all twenty segments full just
        // after the throw.
        assertFalse(ticks(3).contains("action bar"));
        assertTrue(ticks(1).matches("(?s).*\\[Alice] action bar: <gray>Pearl <dark_gray>\\[\\|{20}] <gray>1\\d\\.\\ds.*"));
    }

    @Test
    void readyIsAnnouncedWhenTheCooldownEnds() throws Exception {
        start("cooldown:\n  seconds: 0.2\nready:\n  notify: chat\n  sound: true\n");
        run("join Alice", "throw Alice");
        ticks(1);
        // The cooldown runs in wall-clock time, so the test waits 250 ms, past the 0.2 s, before
        // ticking.
        Thread.sleep(250);
        String out = ticks(10);
        assertTrue(out.contains("[Alice] chat: <green>Your ender pearl is ready."), out);
        assertTrue(out.contains("[Alice] sound: minecraft:entity.experience_orb.pickup 0.6 1.6"), out);
    }

    @Test
    void deathAndWorldChangeResetTheCooldown() throws Exception {
        start("cooldown:\n  reset-on-death: true\n  reset-on-world-change: true\n");
        run("join Alice", "throw Alice");
        assertTrue(run("die Alice", "pearlcooldown status Alice").contains("[Alice] pearl cooldown: 0 ticks"));
        run("throw Alice");
        String out = run("world Alice nether", "pearlcooldown status Alice");
        assertTrue(out.contains("[Alice] pearl cooldown: 0 ticks") && out.contains("Alice's pearl is ready"), out);
    }

    @Test
    void messagesTakeMiniMessageAndLegacyCodes() {
        MiniMessage mini = MiniMessage.miniMessage();
        // &c and &l are legacy colour and bold codes, turned into red and bold.
        assertEquals("<red>Hi <bold>there", mini.serialize(Text.parse("&cHi &lthere")));
        assertEquals("<green>Ready <gray>now", mini.serialize(Text.parse("<green>Ready <gray>now")));
        // When legacy codes and tags are mixed, the &7 ends the open green tag before gray starts.
        assertEquals("<green>Ready </green><gray>- <bold>go", mini.serialize(Text.parse("<green>Ready &7- <bold>go")));
        assertEquals("", mini.serialize(Text.parse(null)));
        // seconds takes milliseconds, as 4940 giving 4.9 shows, and prints one decimal; a negative
        // value prints as 0.0.
        assertEquals("4.9", Text.seconds(4940));
        assertEquals("0.0", Text.seconds(-5));
    }

    // ---- /pearlcooldown -------------------------------------------------------------------

    @Test
    void reloadRereadsTheConfigAndKeepsRunningCooldowns() throws Exception {
        start(null);
        run("join Alice", "throw Alice");
        config("cooldown:\n  seconds: 5\ncountdown:\n  actionbar: true\n");
        assertTrue(run("pearlcooldown reload").contains(
                "[console] chat: <green>Reloaded. Pearl cooldown 5.0s from THROW, shown on the hotbar"));
        // The throw made under the old 15 s setting keeps its time, so the status still shows over
        // ten seconds.
        assertTrue(run("pearlcooldown status Alice").matches("(?s).*on cooldown for 1\\d\\.\\ds.*"));
        assertTrue(ticks(4).contains("[Alice] action bar:"));
    }

    @Test
    void statusShowsTheSummaryOrAPlayersCooldown() throws Exception {
        start(null);
        assertTrue(run("pearlcooldown").contains("[console] chat: <gray>Pearl cooldown 15.0s from THROW"));
        run("join Alice", "perm Alice pearlcooldown.status");
        // For a player the bare command shows her own status once she holds pearlcooldown.status.
        assertTrue(run("as Alice pearlcooldown").contains("Alice's pearl is ready (15.0s when thrown)."));
        run("throw Alice");
        assertTrue(run("as Alice pearlcooldown status Alice").contains("Alice's pearl is on cooldown for 1"));
    }

    @Test
    void clearDropsOneOrEveryCooldown() throws Exception {
        start(null);
        run("join Alice", "join Bob", "throw Alice", "throw Bob");
        String one = run("pearlcooldown clear Alice");
        assertTrue(one.contains("[Alice] pearl cooldown: 0 ticks") && one.contains("Cleared Alice's pearl cooldown."));
        assertTrue(run("pearlcooldown clear *").contains("[Bob] pearl cooldown: 0 ticks"));
        assertTrue(run("pearlcooldown status Bob").contains("ready"));
        // \< in the expected usage is MiniMessage's escape for a literal <.
        assertTrue(run("pearlcooldown clear").contains("Usage: /pearlcooldown clear \\<player|*>"));
        // A name of no online player gets the usage text, the same as no name.
        assertTrue(run("pearlcooldown clear Nobody").contains("Usage: /pearlcooldown clear \\<player|*>"));
    }

    @Test
    void setWritesAndAppliesTheCooldownOrNamesTheError() throws Exception {
        start(null);
        assertTrue(run("pearlcooldown set 3").contains("Pearl cooldown set to 3.0s and saved to config.yml."));
        // The new time is written back as a decimal number and applies at once, without a reload.
        assertTrue(Files.readString(configFile().toPath()).contains("seconds: 3.0"));
        assertTrue(run("pearlcooldown status").contains("Pearl cooldown 3.0s"));
        assertTrue(run("pearlcooldown set abc").contains("'abc' is not a number."));
        assertTrue(run("pearlcooldown set -1").contains("The cooldown cannot be negative."));
        assertTrue(run("pearlcooldown set").contains("Usage: /pearlcooldown set \\<seconds>"));
    }

    @Test
    void missingPermissionAndUnknownSubcommandAreRefused() throws Exception {
        start(null);
        run("join Alice");
        for (String sub : List.of("reload", "status", "clear Alice", "set 1")) {
            assertTrue(run("as Alice pearlcooldown " + sub).contains("You do not have permission to do that."), sub);
        }
        assertTrue(run("pearlcooldown fly").contains("Usage: /pearlcooldown \\<reload|status|clear|set>"));
    }

    @Test
    void tabCompletesFilteredByWhatIsTyped() throws Exception {
        start(null);
        run("join Alice");
        // The trailing space makes an empty last word, so every subcommand is offered in order.
        assertTrue(run("tab Alice pearlcooldown ").contains("tab: [reload, status, clear, set]"));
        assertTrue(run("tab Alice pearlcooldown S").contains("tab: [status, set]"));
        assertTrue(run("tab Alice pearlcooldown set 1").contains("tab: [10, 15]"));
        assertTrue(run("tab console pearlcooldown clear ").contains("tab: [*, Alice]"));
        assertTrue(run("tab console pearlcooldown status a").contains("tab: [Alice]"));
    }

    // ---- helpers --------------------------------------------------------------------------

    /** Starts the server on this config.yml (null: none, so the bundled one is written); returns what it printed. */
    private String start(String yaml) throws Exception {
        // The file is written before the server exists so that load reads it.
        if (yaml != null) {
            config(yaml);
        }
        server = new StandinServer(dir, new PrintStream(printed, true, UTF_8));
        server.load();
        return printed.toString(UTF_8);
    }

    private File configFile() {
        return new File(dir, "plugins/PearlCooldown/config.yml");
    }

    private void config(String yaml) throws Exception {
        configFile().getParentFile().mkdirs();
        Files.writeString(configFile().toPath(), yaml);
    }

    /** Runs console lines; returns what they printed. */
    private String run(String... lines) {
        printed.reset();
        for (String line : lines) {
            server.command(line);
        }
        return printed.toString(UTF_8);
    }

    private String ticks(int count) {
        printed.reset();
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return printed.toString(UTF_8);
    }

    /** A throw that only the game's stock cooldown follows, then that cooldown run out. */
    private void assertLeftToGame() {
        // Exactly these two lines: the pearl flies and only the stock 20-tick cooldown is set,
        // nothing from the plugin.
        assertEquals(List.of("[Alice] throw: the pearl flies", "[Alice] pearl cooldown: 20 ticks"),
                run("throw Alice").lines().toList());
        // Lets that 20-tick cooldown run out so the next throw is not held by it.
        ticks(20);
    }
}
