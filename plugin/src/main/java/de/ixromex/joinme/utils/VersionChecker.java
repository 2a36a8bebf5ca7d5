/*
 * Checks for a newer plugin release by fetching the first line from an update URL and logging a
 * warning when it differs from the declared version. Fetches run on the instance's own
 * single-thread executor, so checkForUpdate returns immediately and shutdown stops that thread.
 */
package de.ixromex.joinme.utils;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class VersionChecker {
    private final ProxyServer server;
    private final PluginContainer pluginContainer;
    private final int resourceId;
    private final String currentVersion;
    private final Logger logger;
    private final ExecutorService executorService;

    public VersionChecker(ProxyServer server, PluginContainer pluginContainer, int resourceId, Logger logger) {
        this.server = server;
        this.pluginContainer = pluginContainer;
        this.resourceId = resourceId;
        this.logger = logger;
        // Falls back to "1.0.0" when the plugin description declares no version.
        this.currentVersion = pluginContainer.getDescription().getVersion().orElse("1.0.0");
        this.executorService = Executors.newSingleThreadExecutor();
    }

    public void checkForUpdate() {
        CompletableFuture.runAsync(() -> {
            try {
                // The system property joinme.update-url can replace the base URL; the resource id
                // is appended as-is, so id 1234 gives base plus "1234".
                URI uri = URI.create(System.getProperty("joinme.update-url", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId);
                URL url = uri.toURL();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                    String latestVersion = reader.readLine();
                    // Only case is ignored; any other difference, even an older remote version,
                    // logs the warning.
                    if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                        logger.warn("A new version is available: {} (current: {})", latestVersion, currentVersion);
                    }
                }
            } catch (Exception e) {
                logger.error("Error during version check: {}", e.getMessage());
            }
        }, executorService);
    }

    /**
     * Checks already queued still run, but later calls to checkForUpdate are rejected.
     */
    public void shutdown() {
        executorService.shutdown();
    }
}
