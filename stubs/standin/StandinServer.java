// Stand-in for a Paper server (no registry here serves one): loads the plugin and runs it from console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * A console server that loads the plugin named by plugin.yml on the classpath, as Paper does, with its
 * data folder {@code plugins/<name>/} under the root; delivers events, commands and ticks to it, and
 * prints one line for everything a player is sent. Console lines are listed in the README.
 */
public final class StandinServer implements Server, PluginManager, BukkitScheduler {

    private final File root;
    private final PrintStream out;
    /** Every player that has joined, by lower-cased name; quitting only takes them offline. */
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("console", "chat: " + text(message));
        }
    };
    private JavaPlugin plugin;
    private int currentTick;

    public StandinServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(new File("."), System.out);
        server.load();
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "ticker");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(() -> {
            try {
                server.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                if (line.startsWith("wait ")) {
                    server.waitTicks(Integer.parseInt(line.substring(5).trim()));
                } else if (!line.isBlank()) {
                    server.command(line);
                }
            } catch (RuntimeException e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        }
        ticker.shutdownNow();
        server.stop();
    }

    /** Reads plugin.yml, creates its main class, hands it its folder, logger and commands, and enables it. */
    public synchronized void load() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put(command.toString(), new PluginCommand()));
        }
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(name, record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), logger, commands);
        Bukkit.setServer(this);
        // onLoad is never called here, unlike Paper, which calls it on every plugin before
        // enabling it.
        plugin.onEnable();
    }

    /** Disables the plugin. */
    public synchronized void stop() {
        // Only onDisable runs here, unlike Paper, which also cancels the plugin's scheduled tasks
        // and unregisters its listeners when disabling it, so here timers keep ticking and
        // handlers keep receiving events.
        plugin.onDisable();
    }

    /** One server tick: due tasks run, then every item cooldown counts down. */
    public synchronized void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.next <= currentTick) {
                task.runnable.run();
                task.next += task.period;
                task.cancelled |= task.period == 0;
            }
        }
        tasks.removeIf(task -> task.cancelled);
        players.values().forEach(StandinPlayer::tickCooldowns);
        notifyAll();
    }

    synchronized void waitTicks(int ticks) throws InterruptedException {
        int until = currentTick + ticks;
        while (currentTick < until) {
            wait();
        }
    }

    /** Runs one console line: a player action, {@code as}, {@code tab}, or else a console command. */
    public synchronized void command(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> {
                StandinPlayer player = players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT),
                        key -> new StandinPlayer(this, words[1]));
                player.online = true;
                call(new PlayerJoinEvent(player));
            }
            case "quit" -> player(words[1]).quit();
            case "throw" -> player(words[1]).throwPearl();
            case "land" -> player(words[1]).land();
            case "die" -> call(new PlayerDeathEvent(player(words[1])));
            case "world" -> {
                StandinPlayer player = player(words[1]);
                player.world = words[2];
                call(new PlayerChangedWorldEvent(player));
            }
            case "gamemode" -> player(words[1]).gameMode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
            case "perm" -> {
                Set<String> held = player(words[1]).permissions;
                String[] node = words[2].toLowerCase(Locale.ROOT).split(" ");
                if (node.length > 1 && node[1].equals("false")) {
                    held.remove(node[0]);
                } else {
                    held.add(node[0]);
                }
            }
            case "as" -> dispatch(player(words[1]), words[2]);
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? console : player(words[1]);
                String[] typed = words[2].split(" ", -1);
                List<String> options = commands.containsKey(typed[0])
                        ? commands.get(typed[0]).tabComplete(sender, typed[0], Arrays.copyOfRange(typed, 1, typed.length))
                        : List.of();
                print(words[1], "tab: " + options);
            }
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print("server", "Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private StandinPlayer player(String name) {
        StandinPlayer player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Hands the event to each handler that takes it, by priority, passing over ignoreCancelled ones once cancelled. */
    void call(Object event) {
        for (Registration handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || handler.info.ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                // An exception from a handler stops delivery of this event and reaches the caller
                // here, unlike Bukkit, which logs it as "Could not pass event" and goes on to the
                // remaining handlers.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    void print(String who, String what) {
        out.println("[" + who + "] " + what);
    }

    static String text(Component component) {
        return MiniMessage.miniMessage().serialize(component);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found here, unlike Bukkit, which also registers the listener
        // class's own non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                handlers.add(new Registration(listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info.priority()));
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable runnable) {
        return schedule(runnable, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        // A period below one repeats every tick here, unlike Bukkit's scheduler, which runs a task
        // with a negative period only once.
        return schedule(runnable, Math.max(1, delay), Math.max(1, period));
    }

    private Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<StandinPlayer> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandinPlayer getPlayerExact(String name) {
        StandinPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public int getCurrentTick() {
        return currentTick;
    }

    private record Registration(Listener listener, Method method, EventHandler info) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long next;
        private boolean cancelled;

        private Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
