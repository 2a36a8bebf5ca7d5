/*
 * Boots the JoinMe proxy plugin: the injected constructor loads the config and token store from
 * the plugin data directory, the initialize event wires up usage metrics, an update check and the
 * /joinme command, and the shutdown event stops the update checker. The config and token manager
 * built here are handed to the command, so all command handling reads and writes through these two
 * shared instances.
 */
package de.ixromex.joinme;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import de.ixromex.joinme.bstats.charts.SingleLineChart;
import de.ixromex.joinme.bstats.velocity.Metrics;
import de.ixromex.joinme.commands.JoinMeCommand;
import de.ixromex.joinme.config.Config;
import de.ixromex.joinme.manager.TokenManager;
import de.ixromex.joinme.utils.VersionChecker;

import java.io.IOException;
import java.nio.file.Path;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

@Plugin(id = "joinme", name = "JoinMe", version = "1.0.0", authors = "ExampleAuthor")
public class JoinMe {

    private final ProxyServer server;
    private final Logger logger;
    private final PluginContainer pluginContainer;
    private final MiniMessage miniMessage;
    private final Metrics.Factory metricsFactory;
    private final Config config;
    private final TokenManager tokenManager;
    private VersionChecker versionChecker;

    @Inject
    public JoinMe(ProxyServer server, Logger logger, Metrics.Factory metricsFactory, PluginContainer pluginContainer, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.miniMessage = MiniMessage.miniMessage();
        this.metricsFactory = metricsFactory;
        this.pluginContainer = pluginContainer;
        // A config that cannot be read is rethrown unchecked, so the plugin fails while being
        // constructed instead of running without settings.
        try {
            this.config = new Config(server, dataDirectory);
        } catch (IOException e) {
            throw new RuntimeException("Config could not be loaded: ", e);
        }
        this.tokenManager = new TokenManager(server, dataDirectory);
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {

        Metrics metrics = metricsFactory.make(this, 25600);
        // The servers chart reports a constant 1 per running instance, while the players supplier
        // is called each time the chart is sampled, so it reflects the online count at that
        // moment.
        metrics.addCustomChart(new SingleLineChart("servers", () -> 1));
        metrics.addCustomChart(new SingleLineChart("players", () -> server.getAllPlayers().size()));

        // Created here and not in the constructor, so the field stays null if the proxy shuts down
        // before initialization; the shutdown handler checks for that.
        this.versionChecker = new VersionChecker(server, pluginContainer, 124385, logger);
        versionChecker.checkForUpdate();


        CommandManager commandManager = server.getCommandManager();
        // Registered under the single label joinme with no aliases.
        CommandMeta commandMeta = commandManager.metaBuilder("joinme").build();

        commandManager.register(commandMeta, new JoinMeCommand(server, logger, config, miniMessage, tokenManager));
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (this.versionChecker != null) {
            this.versionChecker.shutdown();
        }
    }
}
