/*
 * Keeps per-player token balances and last daily-claim times in two concurrent in-memory maps
 * keyed by UUID, each mirrored to its own YAML file in the data directory. Both files are read
 * once in the constructor. After that, every setter updates its map and immediately rewrites the
 * whole file from the map's contents. Balance changes all pass through setTokens and claim times
 * through setLastClaimTime, so those two methods are the only points that persist data.
 */
package de.ixromex.joinme.manager;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.loader.ConfigurationLoader;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public class TokenManager {

    private final ProxyServer server;
    private final Path dataDirectory;
    /**
     * Players absent from this map count as holding zero tokens.
     */
    private final Map<UUID, Integer> playerTokens = new ConcurrentHashMap<>();
    private final Map<UUID, Instant> lastClaimTime = new ConcurrentHashMap<>();

    private final ConfigurationLoader<? extends ConfigurationNode> loader;
    private final ConfigurationLoader<? extends ConfigurationNode> claimLoader;
    private ConfigurationNode rootNode;
    private ConfigurationNode claimNode;
    private final Path claimFile;

    /**
     * Loading runs here, so a file that cannot be read makes construction fail with a
     * RuntimeException wrapping the IOException.
     */
    public TokenManager(ProxyServer server, Path dataDirectory) {
        this.server = server;
        this.dataDirectory = dataDirectory;
        Path tokensFile = dataDirectory.resolve("tokens.yml");
        this.claimFile = dataDirectory.resolve("claim_times.yml");

        this.loader = YamlConfigurationLoader.builder().path(tokensFile).build();
        this.claimLoader = YamlConfigurationLoader.builder().path(claimFile).build();

        loadTokens();
        loadClaimTimes();
    }

    public int getTokens(Player player) {
        return playerTokens.getOrDefault(player.getUniqueId(), 0);
    }

    public void setTokens(Player player, int amount) {
        playerTokens.put(player.getUniqueId(), amount);
        saveTokens();
    }

    public void giveTokens(Player player, int amount) {
        int currentTokens = getTokens(player);
        setTokens(player, currentTokens + amount);
    }

    /**
     * Clamps at zero: a balance of 3 minus 5 gives max(0, -2) = 0, so this path never stores a
     * negative balance.
     */
    public void removeTokens(Player player, int amount) {
        int currentTokens = getTokens(player);
        setTokens(player, Math.max(0, currentTokens - amount));
    }

    public boolean hasEnoughTokens(Player player, int cost) {
        return getTokens(player) >= cost;
    }

    /**
     * Does not check the balance itself; a caller that must refuse a purchase has to call
     * hasEnoughTokens first.
     */
    public void takeTokens(Player player, int cost) {
        removeTokens(player, cost);
    }

    /**
     * Returns null for a player who has never claimed.
     */
    public Instant getLastClaimTime(Player player) {
        return lastClaimTime.get(player.getUniqueId());
    }

    public void setLastClaimTime(Player player, Instant time) {
        lastClaimTime.put(player.getUniqueId(), time);
        saveClaimTimes();
    }

    private void loadTokens() {
        try {
            rootNode = loader.load();
            // Keys that UUID.fromString rejects are skipped rather than aborting the load.
            rootNode.childrenMap().forEach((key, node) -> {
                try {
                    UUID uuid = UUID.fromString(key.toString());
                    playerTokens.put(uuid, node.getInt(0));
                } catch (IllegalArgumentException ignored) {
                }
            });
        } catch (IOException e) {
            throw new RuntimeException("Tokens could not be loaded: ", e);
        }
    }

    private void saveTokens() {
        // Falls back to an empty node if nothing was loaded, so saving always has a tree to write
        // into.
        if (rootNode == null) {
            rootNode = loader.createNode();
        }
        // The whole map is written back on every save, not just the player that changed.
        playerTokens.forEach((uuid, tokens) -> {
            try {
                rootNode.node(uuid.toString()).set(tokens);
            } catch (SerializationException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            // A failed write is ignored, so the in-memory value stays updated even when the file
            // does not.
            loader.save(rootNode);
        } catch (IOException ignored) {
        }
    }

    private void loadClaimTimes() {
        try {
            claimNode = claimLoader.load();
            claimNode.childrenMap().forEach((key, node) -> {
                try {
                    UUID uuid = UUID.fromString(key.toString());
                    // Values are the ISO-8601 text that saveClaimTimes writes with
                    // Instant.toString, which Instant.parse reads back.
                    lastClaimTime.put(uuid, Instant.parse(node.getString()));
                } catch (IllegalArgumentException ignored) {
                }
            });
        } catch (IOException e) {
            throw new RuntimeException("Claim times could not be loaded: ", e);
        }
    }

    /**
     * Mirrors saveTokens: rewrites every claim time from the map and ignores write failures.
     */
    private void saveClaimTimes() {
        if (claimNode == null) {
            claimNode = claimLoader.createNode();
        }
        lastClaimTime.forEach((uuid, time) -> {
            try {
                claimNode.node(uuid.toString()).set(time.toString());
            } catch (SerializationException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            claimLoader.save(claimNode);
        } catch (IOException ignored) {
        }
    }
}
