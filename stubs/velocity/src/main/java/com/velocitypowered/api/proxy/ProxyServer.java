// Stand-in for the Velocity API, which no registry serves here: only what JoinMe and bStats call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Declares only a small part of the real Velocity ProxyServer interface.
 */
public interface ProxyServer {

    Collection<Player> getAllPlayers();

    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uuid);

    int getPlayerCount();

    Collection<RegisteredServer> getAllServers();

    CommandManager getCommandManager();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
