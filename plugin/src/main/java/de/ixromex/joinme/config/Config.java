/*
 * Reads plugin settings and tag-formatted player messages from config.yml in the plugin's data
 * directory, copying a bundled default there the first time. The constructor and reload both parse
 * the file into one shared node, and every getter reads that node on each call. Because of this,
 * new values take effect as soon as a reload finishes, with nothing to rebuild. Each getter walks
 * a fixed key path through the node helper and falls back to a hard-coded default when the key is
 * absent. Most message getters also replace %prefix% with the configured prefix, and they leave
 * other placeholders for callers to fill.
 */
package de.ixromex.joinme.config;

import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public class Config {
    private final ProxyServer proxy;
    /**
     * Static, so every Config instance reads whichever node was loaded last by any of them.
     */
    private static ConfigurationNode config;
    private final File configFile;

    public Config(ProxyServer proxy, Path dataDirectory) throws IOException {
        this.proxy = proxy;
        this.configFile = dataDirectory.resolve("config.yml").toFile();

        // The default is copied only when no file exists, so a user's edits to config.yml are not
        // overwritten on restart.
        if (!configFile.exists()) {
            if (!configFile.getParentFile().exists()) {
                configFile.getParentFile().mkdirs();
            }
            // The resource path is absolute from the jar root; a null stream means no default is
            // packaged, and construction then fails with an IOException instead of loading an
            // empty config.
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                if (in == null) {
                    throw new IOException("Default config.yml not found in resources!");
                }
                // Files.copy without options throws if the target already exists, which the exists
                // check above guards against.
                Files.copy(in, configFile.toPath());
            }
        }

        YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                .file(configFile)
                .build();
        // The file is read only here and in reload, so later edits on disk are not seen until
        // reload runs.
        config = loader.load();
    }

    /**
     * Re-reads config.yml and swaps the shared node; if loading throws, the assignment is skipped
     * and the previous values stay in effect.
     */
    public void reload() throws IOException {
        YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                .file(configFile)
                .build();
        config = loader.load();
    }

    private void saveConfig() throws IOException {
        YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                .file(configFile)
                .build();
        loader.save(config);
    }

    /**
     * The cast passes the strings as the path segments themselves, so node("settings",
     * "token-claim", "enabled") descends three levels; a missing key yields an empty node whose
     * typed getters return the supplied default.
     */
    private ConfigurationNode node(String... path) {
        return config.node((Object[]) path);
    }

    /**
     * Defaults to an empty string, so with no prefix configured every %prefix% replacement just
     * removes the placeholder.
     */
    public String getPrefix() {
        return node("messages", "prefix").getString("");
    }

    /**
     * Returned as the raw template: %player% and %server% are left for the caller to replace, and
     * no prefix is applied.
     */
    public String getJoinMessageLine1() {
        return node("messages", "join-message-line1").getString("   <aqua>%player%</aqua> <gray>is playing on</gray> <aqua>%server%</aqua><dark_gray>!</dark_gray>");
    }

    public String getJoinMessageLine2() {
        return node("messages", "join-message-line2").getString("   <gray>Click</gray> <aqua><bold><click:run_command:/server %server%>HERE</click></bold></aqua><gray>, to join him</gray><dark_gray>!</dark_gray>");
    }

    public String getCommandPermissionMessage() {
        return node("messages", "command-permission-message").getString("<red>You don't have permission for this!</red>").replace("%prefix%", getPrefix());
    }

    public String getCommandPlayerOnly() {
        return node("messages", "command-player-only").getString("<red>This command can only be executed by players.</red>").replace("%prefix%", getPrefix());
    }

    public boolean isTokenClaimEnabled() {
        return node("settings", "token-claim", "enabled").getBoolean(true);
    }

    /**
     * Unlike the other message getters, this one both prepends the prefix and replaces %prefix% in
     * the text; with prefix "[J] " and the default text the result starts "[J] <red>The daily
     * token claim".
     */
    public String getTokensClaimDisabled() {
        return getPrefix() + node("messages", "tokens-claim-disabled").getString("<red>The daily token claim is currently disabled.</red>").replace("%prefix%", getPrefix());
    }

    /**
     * Returned boxed; the default is 5 when settings.cooldown is absent, and the stored value is
     * returned without any unit conversion.
     */
    public Long getCooldown() {
        return node("settings", "cooldown").getLong(5);
    }

    public String getCooldownMessage() {
        return node("messages", "cooldown-message").getString("<red>You can use this command again in <yellow>%remaining_seconds%</yellow> seconds.</red>").replace("%prefix%", getPrefix());
    }

    /**
     * A missing key yields the immutable empty List.of(); entries that cannot be read as strings
     * make Configurate throw SerializationException to the caller.
     */
    public List<String> getBlacklistedServers() throws SerializationException {
        return node("settings", "blacklist").getList(String.class, List.of());
    }

    public String getBlacklistMessage() {
        return node("messages", "blacklist-message").getString("<red>This command cannot be used on this server.</red>").replace("%prefix%", getPrefix());
    }

    public String getTokensBalanceSelf() {
        return node("messages", "tokens-balance-self").getString("<green>Your JoinMe Tokens: <yellow>%tokens%</yellow></green>").replace("%prefix%", getPrefix());
    }

    public String getTokensBalanceOther() {
        return node("messages", "tokens-balance-other").getString("<green>%player%'s JoinMe Tokens: <yellow>%tokens%</yellow></green>").replace("%prefix%", getPrefix());
    }

    public String getTokensGiven() {
        return node("messages", "tokens-given").getString("<green>You have given <yellow>%amount%</yellow> JoinMe Tokens to <aqua>%player%</aqua>.</green>").replace("%prefix%", getPrefix());
    }

    public String getTokensReceived() {
        return node("messages", "tokens-received").getString("<green>You have received <yellow>%amount%</yellow> JoinMe Tokens from <aqua>%sender%</aqua>.</green>").replace("%prefix%", getPrefix());
    }

    public String getTokensRemoved() {
        return node("messages", "tokens-removed").getString("<red>You have removed <yellow>%amount%</yellow> JoinMe Tokens from <aqua>%player%</aqua>.</red>").replace("%prefix%", getPrefix());
    }

    public String getNotEnoughTokens() {
        return node("messages", "not-enough-tokens").getString("<red>You don't have enough JoinMe Tokens. Cost: <yellow>%cost%</yellow></red>").replace("%prefix%", getPrefix());
    }

    /**
     * Returned without prefix substitution; callers are left to replace %cost%.
     */
    public String getTokenCostMessage() {
        return node("messages", "token-cost").getString("<yellow>%cost%</yellow>");
    }

    public int getTokenCost() {
        return node("settings", "token-cost").getInt(1);
    }

    public String getTokensClaimed() {
        return node("messages", "tokens-claimed").getString("<green>You have claimed <yellow>%amount%</yellow> JoinMe Tokens.</green>").replace("%prefix%", getPrefix());
    }

    public String getTokensClaimCooldown() {
        return node("messages", "tokens-claim-cooldown").getString("<red>You can claim JoinMe Tokens again in <yellow>%time_remaining%</yellow>.</red>").replace("%prefix%", getPrefix());
    }

    public int getTokenClaimAmount() {
        return node("settings", "token-claim", "amount").getInt(5);
    }

    /**
     * Converts configured hours to milliseconds: the default 24 gives 24 × 3,600,000 = 86,400,000
     * ms, and TimeUnit saturates at Long.MAX_VALUE rather than overflowing.
     */
    public long getTokenClaimIntervalMillis() {
        return TimeUnit.HOURS.toMillis(node("settings", "token-claim", "interval-hours").getLong(24));
    }

    public String getPermissionManageTokens() {
        return node("messages", "permission-manage-tokens").getString("<red>You don't have permission to manage tokens.</red>").replace("%prefix%", getPrefix());
    }

    public String getInvalidAmount() {
        return node("messages", "invalid-amount").getString("<red>Amount must be a positive number.</red>").replace("%prefix%", getPrefix());
    }

    public String getInvalidNumber() {
        return node("messages", "invalid-number").getString("<red>Invalid number.</red>").replace("%prefix%", getPrefix());
    }

    /**
     * Reads the key tokens-usage-admin, which differs from the method name, so config.yml must use
     * that key for this text.
     */
    public String getTokensUsageManage() {
        return node("messages", "tokens-usage-admin").getString("<red>Usage: /joinme tokens <give|remove> <player> <amount></red>").replace("%prefix%", getPrefix());
    }

    public String getTokensUsage() {
        return node("messages", "tokens-usage").getString("<red>Usage: /joinme tokens [claim | <player>]</red>").replace("%prefix%", getPrefix());
    }

    /**
     * This and the other help texts, plus the avatar and generic error texts, are returned without
     * %prefix% substitution.
     */
    public String getHelpHeader() {
        return node("messages", "help-header").getString("<green>JoinMe Commands:</green>");
    }

    public String getHelpJoinMe() {
        return node("messages", "help-joinme").getString("<yellow>/joinme</yellow> - Shows your current server to other players.");
    }

    public String getHelpReload() {
        return node("messages", "help-reload").getString("<yellow>/joinme reload</yellow> - Reloads the configuration.");
    }

    public String getHelpTokensBalance() {
        return node("messages", "help-tokens-balance").getString("<yellow>/joinme tokens</yellow> - Shows your JoinMe Token balance.");
    }

    public String getHelpTokensBalanceOther() {
        return node("messages", "help-tokens-balance-other").getString("<yellow>/joinme tokens <player></yellow> - Shows the JoinMe Token balance of another player.");
    }

    public String getHelpTokensGive() {
        return node("messages", "help-tokens-give").getString("<yellow>/joinme tokens give <player> <amount></yellow> - Gives JoinMe Tokens to a player (Admin only).");
    }

    public String getHelpTokensRemove() {
        return node("messages", "help-tokens-remove").getString("<yellow>/joinme tokens remove <player> <amount></yellow> - Removes JoinMe Tokens from a player (Admin only).");
    }

    public String getHelpTokensClaim() {
        return node("messages", "help-tokens-claim").getString("<yellow>/joinme tokens claim</yellow> - Claims your daily JoinMe Tokens.");
    }

    public String getAvatarLoadFailed() {
        return node("messages", "avatar-load-failed").getString("<red>Failed to load player avatar.</red>");
    }

    public String getGenericError() {
        return node("messages", "generic-error").getString("<red>An error occurred.</red>");
    }

    /**
     * The default text begins with %prefix%, so here the prefix is applied only by replacement,
     * not by concatenation.
     */
    public String getReloadSuccess() {
        return node("messages", "reload-success").getString("%prefix% <green>JoinMe configuration reloaded successfully!</green>").replace("%prefix%", getPrefix());
    }

    public String getReloadError() {
        return node("messages", "reload-error").getString("%prefix% <red>Error reloading JoinMe configuration. Check the console for details.</red>").replace("%prefix%", getPrefix());
    }
}
