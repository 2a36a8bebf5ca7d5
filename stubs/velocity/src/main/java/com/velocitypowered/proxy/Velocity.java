// Stand-in for the Velocity proxy, which no registry serves here: it loads one plug-in as Velocity does
// and lets players be typed in on standard input; every message they receive is printed in MiniMessage form.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Velocity implements ProxyServer, CommandManager, PluginManager, Scheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(Velocity.class);

    private final Consumer<String> out;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }
    };
    private Object plugin;
    private PluginContainer container;

    public Velocity(Consumer<String> out) {
        this.out = out;
    }

    /** Arguments: the plug-in's main class, found on the class path. Plug-in data goes to plugins/ in the working folder. */
    public static void main(String[] args) throws Exception {
        Velocity proxy = new Velocity(System.out::println);
        proxy.load(Class.forName(args[0]), Path.of("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                proxy.type(line);
            } catch (RuntimeException e) {
                LOGGER.error("Could not run '{}'", line, e);
            }
        }
        proxy.shutdown();
        System.exit(0);
    }

    public void load(Class<?> mainClass, Path pluginsFolder) throws ReflectiveOperationException {
        Plugin description = mainClass.getAnnotation(Plugin.class);
        container = () -> () -> Optional.of(description.version());
        // Binds only ProxyServer, Logger, PluginContainer and the data directory, fewer types than
        // Velocity itself offers for injection.
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(description.id()));
            binder.bind(PluginContainer.class).toInstance(container);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(description.id()));
        }).getInstance(mainClass);
        fire(new ProxyInitializeEvent());
    }

    public void shutdown() throws ReflectiveOperationException {
        fire(new ProxyShutdownEvent());
    }

    private void fire(Object event) throws ReflectiveOperationException {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0] == event.getClass()) {
                method.invoke(plugin, event);
            }
        }
    }

    /** One typed line: connect NAME SERVER [PERMISSION...], NAME COMMAND [ARGS...] (console too), or tab NAME COMMAND [ARGS...]. */
    public void type(String line) {
        String[] words = line.split(" ", -1);
        if (words[0].equals("connect")) {
            connect(words[1], words[2], Set.of(Arrays.copyOfRange(words, 3, words.length)));
            return;
        }
        int at = words[0].equals("tab") ? 1 : 0;
        CommandSource source = words[at].equals("console") ? console : players.get(words[at].toLowerCase());
        SimpleCommand command = words.length > at + 1 ? commands.get(words[at + 1]) : null;
        if (source == null || command == null) {
            out.accept("Unknown player or command: " + line);
            return;
        }
        String[] arguments = Arrays.copyOfRange(words, at + 2, words.length);
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }
        };
        if (at == 1) {
            out.accept("[" + words[1] + "] suggestions: " + String.join(", ", command.suggestAsync(invocation).join()));
        } else {
            command.execute(invocation);
        }
    }

    private void connect(String name, String serverName, Set<String> permissions) {
        RegisteredServer backend = servers.computeIfAbsent(serverName, key -> {
            ServerInfo info = new ServerInfo(key);
            return () -> info;
        });
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        players.put(name.toLowerCase(), new Player() {
            @Override
            public boolean hasPermission(String permission) {
                return permissions.contains(permission);
            }

            @Override
            public void sendMessage(Component message) {
                print(name, message);
            }

            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getUsername() {
                return name;
            }

            @Override
            public Optional<ServerConnection> getCurrentServer() {
                return Optional.of(backend::getServerInfo);
            }
        });
        out.accept(name + " (" + uuid + ") connected to " + serverName);
    }

    private void print(String receiver, Component message) {
        out.accept("[" + receiver + "] " + MiniMessage.miniMessage().serialize(message));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase()));
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst();
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        // Servers exist here only once a player has connected to them, not from a configuration.
        return List.copyOf(servers.values());
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public ProxyConfig getConfiguration() {
        // Always offline mode, whereas Velocity reads this from its configuration.
        return () -> false;
    }

    @Override
    public ProxyVersion getVersion() {
        // Fixed values, not the running proxy's own version.
        return new ProxyVersion("Velocity", "JoinMe stand-in", "3.4.0");
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return () -> new Alias(alias);
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Accepts only SimpleCommand, keyed by the one alias. Other command kinds fail this cast,
        // while Velocity also registers Brigadier and raw commands.
        commands.put(((Alias) meta).name(), (SimpleCommand) command);
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return instance == plugin ? Optional.of(container) : Optional.empty();
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        // Runs the task once, straight away, on the common pool and ignores the owner. Velocity's
        // builder also offers delays and repeats and returns a task that can be cancelled, which
        // this empty one cannot.
        return () -> {
            CompletableFuture.runAsync(task);
            return new ScheduledTask() {
            };
        };
    }

    private record Alias(String name) implements CommandMeta {
    }
}
