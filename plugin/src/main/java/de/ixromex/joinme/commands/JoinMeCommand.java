/*
 * Implements the /joinme command for players: a bare call, or any unknown first argument,
 * broadcasts the caller's skin face as coloured block characters with join lines naming their
 * current server, while the tokens, help and reload subcommands manage a token balance, show help
 * text and reload settings. Message texts come from the shared Config and are parsed as
 * MiniMessage after placeholder substitution. The broadcast path passes a permission check, a
 * server blacklist, an in-memory per-player cooldown and a token charge, in that order, before
 * fetching the avatar off the calling thread. Tab completion mirrors the same argument layout.
 */
package de.ixromex.joinme.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import de.ixromex.joinme.config.Config;
import de.ixromex.joinme.manager.TokenManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;
import org.spongepowered.configurate.serialize.SerializationException;

public class JoinMeCommand implements SimpleCommand {

    private final ProxyServer server;
    private final Logger logger;
    private final Config config;
    private final MiniMessage miniMessage;
    private final TokenManager tokenManager;

    /**
     * Last broadcast time keyed by player UUID string; it lives only in memory, so it is empty
     * after a restart, and stale entries are pruned inside handleJoinMe.
     */
    private final Map<String, Instant> cooldowns = new ConcurrentHashMap<>();

    /**
     * Each image pixel is rendered as one full-block character tinted to that pixel's colour.
     */
    private static final String PIXEL_CHAR = "█";
    private static final int AVATAR_HEIGHT = 8;

    /**
     * The base URL can be overridden with the joinme.avatar-url system property; %s takes the
     * player UUID and the query asks for size 8 to match AVATAR_HEIGHT, so each image row maps to
     * one chat line.
     */
    private static final String AVATAR_URL_FORMAT = System.getProperty("joinme.avatar-url", "https://crafatar.com/avatars/%s") + "?size=" + AVATAR_HEIGHT + "&overlay";

    /**
     * Names offered by tab completion; claim is shown to every player, give and remove only with
     * joinme.tokens.manage.
     */
    private static final String[] BASE_SUBCOMMANDS = {"tokens", "help", "reload"};
    private static final String[] TOKEN_SUBCOMMANDS_BASE = {"claim"};
    private static final String[] TOKEN_SUBCOMMANDS_ADMIN = {"give", "remove"};

    public JoinMeCommand(ProxyServer server, Logger logger, Config config, MiniMessage miniMessage, TokenManager tokenManager) {
        this.server = server;
        this.logger = logger;
        this.config = config;
        this.miniMessage = miniMessage;
        this.tokenManager = tokenManager;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Console and other non-player sources are rejected because every path needs a player's
        // server, UUID or token balance.
        if (!(source instanceof Player player)) {
            source.sendMessage(miniMessage.deserialize(config.getCommandPlayerOnly()));
            return;
        }

        // A first argument matching none of the cases falls through, so /joinme anything behaves
        // like a bare /joinme. For tokens the first argument is stripped, e.g. tokens give Name 5
        // becomes [give, Name, 5].
        if (args.length >= 1) {
            switch (args[0].toLowerCase()) {
                case "tokens" -> {
                    handleTokensSubcommand(player, Arrays.copyOfRange(args, 1, args.length));
                    return;
                }
                case "help" -> {
                    handleHelpSubcommand(player);
                    return;
                }
                case "reload" -> {
                    handleReloadSubcommand(player);
                    return;
                }
            }
        }

        handleJoinMe(player);
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        String[] args = invocation.arguments();
        CommandSource source = invocation.source();

        if (!(source instanceof Player)) {
            return CompletableFuture.completedFuture(List.of());
        }

        // With nothing typed yet all base subcommands are offered; at one argument they are
        // filtered by case-insensitive prefix.
        if (args.length == 0) {
            return CompletableFuture.completedFuture(List.of(BASE_SUBCOMMANDS));
        }

        if (args.length == 1) {
            return CompletableFuture.completedFuture(Stream.of(BASE_SUBCOMMANDS)
                    .filter(cmd -> cmd.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList()));
        }

        // The second position under tokens mixes claim, online player names for balance lookups
        // and, for managers, give and remove, all filtered by the typed prefix.
        if (args.length == 2 && "tokens".equalsIgnoreCase(args[0])) {
            List<String> suggestions = new ArrayList<>(List.of(TOKEN_SUBCOMMANDS_BASE));
            server.getAllPlayers().forEach(p -> suggestions.add(p.getUsername()));
            if (source.hasPermission("joinme.tokens.manage")) {
                suggestions.addAll(List.of(TOKEN_SUBCOMMANDS_ADMIN));
            }
            return CompletableFuture.completedFuture(
                    suggestions.stream()
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList())
            );
        }

        if (args.length == 3 && "tokens".equalsIgnoreCase(args[0])) {
            if ("give".equalsIgnoreCase(args[1]) || "remove".equalsIgnoreCase(args[1])) {
                return CompletableFuture.completedFuture(
                        server.getAllPlayers().stream()
                                .map(Player::getUsername)
                                .filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase()))
                                .collect(Collectors.toList())
                );
            }
        }

        // The fourth position only shows a literal placeholder hint, since amounts cannot be
        // listed.
        if (args.length == 4 && "tokens".equalsIgnoreCase(args[0])) {
            if ("give".equalsIgnoreCase(args[1]) || "remove".equalsIgnoreCase(args[1])) {
                return CompletableFuture.completedFuture(List.of("<amount>"));
            }
        }

        return CompletableFuture.completedFuture(List.of());
    }

    private void handleHelpSubcommand(Player player) {
        player.sendMessage(miniMessage.deserialize(config.getHelpHeader()));
        player.sendMessage(miniMessage.deserialize(config.getHelpJoinMe()));
        player.sendMessage(miniMessage.deserialize(config.getHelpReload()));
        player.sendMessage(miniMessage.deserialize(config.getHelpTokensBalance()));
        player.sendMessage(miniMessage.deserialize(config.getHelpTokensBalanceOther()));
        player.sendMessage(miniMessage.deserialize(config.getHelpTokensGive()));
        player.sendMessage(miniMessage.deserialize(config.getHelpTokensRemove()));
        player.sendMessage(miniMessage.deserialize(config.getHelpTokensClaim()));
    }

    private void handleReloadSubcommand(Player player) {
        // Only reload is permission-gated among these handlers; help and balance lookups are open
        // to any player.
        if (!player.hasPermission("joinme.reload")) {
            player.sendMessage(miniMessage.deserialize(config.getCommandPermissionMessage()));
            return;
        }

        try {
            config.reload();
            player.sendMessage(miniMessage.deserialize(config.getReloadSuccess()));
        } catch (IOException e) {
            logger.error("Error reloading JoinMe configuration:", e);
            player.sendMessage(miniMessage.deserialize(config.getReloadError()));
        }
    }

    private void handleTokensSubcommand(Player sender, String[] args) {
        // No argument shows the sender's own balance; one argument is either claim or an online
        // player name whose balance is shown; two or more arguments are management commands.
        if (args.length == 0) {
            int tokens = tokenManager.getTokens(sender);
            sender.sendMessage(miniMessage.deserialize(config.getTokensBalanceSelf().replace("%tokens%", String.valueOf(tokens))));
        } else if (args.length == 1) {
            if (args[0].equalsIgnoreCase("claim")) {
                handleTokensClaim(sender);
            } else {
                String targetName = args[0];
                server.getPlayer(targetName).ifPresentOrElse(target -> {
                    int tokens = tokenManager.getTokens(target);
                    sender.sendMessage(miniMessage.deserialize(config.getTokensBalanceOther()
                            .replace("%player%", target.getUsername())
                            .replace("%tokens%", String.valueOf(tokens))));
                }, () -> sender.sendMessage(miniMessage.deserialize(config.getPrefix() + " <red>Player '" + targetName + "' not found.</red>")));
            }
        } else {
            // Management requires joinme.tokens.manage before any argument is examined.
            if (!sender.hasPermission("joinme.tokens.manage")) {
                sender.sendMessage(miniMessage.deserialize(config.getPermissionManageTokens()));
                return;
            }

            String action = args[0].toLowerCase();
            String targetName = args[1];
            // The target must be online, and this lookup comes before the argument-count check, so
            // an offline name yields the general usage text even when the amount is missing.
            Optional<Player> targetPlayerOptional = server.getPlayer(targetName);
            if (targetPlayerOptional.isEmpty()) {
                sender.sendMessage(miniMessage.deserialize(config.getTokensUsage()));
                return;
            }
            Player target = targetPlayerOptional.get();
            if (args.length != 3) {
                sender.sendMessage(miniMessage.deserialize(config.getTokensUsageManage()));
                return;
            }

            try {
                // Zero, negative, non-numeric and out-of-int-range amounts are all rejected, the
                // last two through NumberFormatException.
                int amount = Integer.parseInt(args[2]);
                if (amount <= 0) {
                    sender.sendMessage(miniMessage.deserialize(config.getInvalidAmount()));
                    return;
                }

                // An unknown action such as tokens foo Name 3 only reaches here after passing the
                // target and amount checks, and then gets the management usage text.
                switch (action) {
                    case "give" -> {
                        tokenManager.giveTokens(target, amount);
                        sender.sendMessage(miniMessage.deserialize(config.getTokensGiven()
                                .replace("%amount%", String.valueOf(amount))
                                .replace("%player%", target.getUsername())));
                        // Only give notifies the target; remove reports to the sender alone.
                        target.sendMessage(miniMessage.deserialize(config.getTokensReceived()
                                .replace("%amount%", String.valueOf(amount))
                                .replace("%sender%", sender.getUsername())));
                    }
                    case "remove" -> {
                        tokenManager.removeTokens(target, amount);
                        sender.sendMessage(miniMessage.deserialize(config.getTokensRemoved()
                                .replace("%amount%", String.valueOf(amount))
                                .replace("%player%", target.getUsername())));
                    }
                    default -> sender.sendMessage(miniMessage.deserialize(config.getTokensUsageManage()));
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(miniMessage.deserialize(config.getInvalidNumber()));
            }
        }
    }

    private void handleTokensClaim(Player player) {
        if (!config.isTokenClaimEnabled()) {
            player.sendMessage(miniMessage.deserialize(config.getTokensClaimDisabled()));
            return;
        }

        // A null last claim means the player has never claimed, so when claiming is enabled their
        // first claim goes through.
        Instant lastClaim = tokenManager.getLastClaimTime(player);
        Instant now = Instant.now();
        long claimInterval = config.getTokenClaimIntervalMillis();

        if (lastClaim != null && lastClaim.plusMillis(claimInterval).isAfter(now)) {
            // Remaining time is split into whole hours and leftover minutes, truncating; e.g. a
            // 24-hour interval claimed 30 minutes ago leaves 84,600,000 ms, shown as 23 hours and
            // 30 minutes.
            long remainingMillis = lastClaim.plusMillis(claimInterval).toEpochMilli() - now.toEpochMilli();
            long remainingHours = TimeUnit.MILLISECONDS.toHours(remainingMillis);
            long remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis) % 60;
            String timeLeft = String.format("%d hours and %d minutes", remainingHours, remainingMinutes);
            player.sendMessage(miniMessage.deserialize(config.getTokensClaimCooldown().replace("%time_remaining%", timeLeft)));
            return;
        }

        int claimAmount = config.getTokenClaimAmount();
        // Tokens are granted first and the timestamp stored after, both using the same now read
        // above.
        tokenManager.giveTokens(player, claimAmount);
        tokenManager.setLastClaimTime(player, now);
        player.sendMessage(miniMessage.deserialize(config.getTokensClaimed().replace("%amount%", String.valueOf(claimAmount))));
    }


    private void handleJoinMe(Player player) {
        if (!player.hasPermission("joinme.use")) {
            player.sendMessage(miniMessage.deserialize(config.getCommandPermissionMessage()));
            return;
        }

        // A player not connected to a backend server cannot be advertised, so the error is sent
        // inside orElseGet and null signals the early return below.
        String serverName = player.getCurrentServer()
                .map(serverConnection -> serverConnection.getServerInfo().getName())
                .orElseGet(() -> {
                    player.sendMessage(miniMessage.deserialize(config.getGenericError()));
                    logger.error("Player {} has no current server.", player.getUsername());
                    return null;
                });

        if (serverName == null) {
            return;
        }

        try {
            // Blacklist matching is an exact, case-sensitive comparison of the backend server
            // name; failing to read the list aborts the broadcast with a generic error.
            List<String> blacklistedServers = config.getBlacklistedServers();
            if (blacklistedServers.contains(serverName)) {
                player.sendMessage(miniMessage.deserialize(config.getBlacklistMessage()));
                return;
            }
        } catch (SerializationException e) {
            logger.error("Failed to load blacklisted servers for player {}: {}", player.getUsername(), e.getMessage());
            player.sendMessage(miniMessage.deserialize(config.getGenericError()));
            return;
        }

        if (!player.hasPermission("joinme.cooldown.bypass")) {
            String playerId = player.getUniqueId().toString();
            Instant now = Instant.now();
            Instant lastUsage = cooldowns.get(playerId);

            // Remaining seconds are truncated, e.g. a 60 s cooldown used 15.4 s ago leaves 44,600
            // ms, shown as 44.
            if (lastUsage != null && lastUsage.plusMillis(getCooldownDuration()).isAfter(now)) {
                long remainingMillis = lastUsage.plusMillis(getCooldownDuration()).toEpochMilli() - now.toEpochMilli();
                long remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis);
                player.sendMessage(miniMessage.deserialize(config.getCooldownMessage().replace("%remaining_seconds%", String.valueOf(remainingSeconds))));
                return;
            }
            // The use is recorded before the token charge, so a failed charge has to remove it
            // again below.
            cooldowns.put(playerId, now);

            // Drop expired cooldowns of players who are no longer online
            cooldowns.entrySet().removeIf(entry ->
                    server.getPlayer(UUID.fromString(entry.getKey())).isEmpty() &&
                            entry.getValue().plusMillis(getCooldownDuration()).isBefore(now)
            );
        }

        // joinme.vip skips the charge entirely, and a configured cost of zero or less makes the
        // broadcast free for every player.
        if (!player.hasPermission("joinme.vip")) {
            int tokenCost = config.getTokenCost();
            if (tokenCost > 0) {
                if (tokenManager.hasEnoughTokens(player, tokenCost)) {
                    tokenManager.takeTokens(player, tokenCost);
                    player.sendMessage(miniMessage.deserialize(config.getTokenCostMessage().replace("%cost%", String.valueOf(tokenCost))).append(Component.text(" JoinMe Tokens used.")));
                } else {
                    player.sendMessage(miniMessage.deserialize(config.getNotEnoughTokens().replace("%cost%", String.valueOf(tokenCost))));
                    // Undoes the cooldown just recorded, so a player who could not pay can retry
                    // as soon as they have enough tokens.
                    cooldowns.remove(player.getUniqueId().toString());
                    return;
                }
            }
        }

        String avatarUrl = String.format(AVATAR_URL_FORMAT, player.getUniqueId());

        // Recipients are snapshotted once so the same players receive the leading blank lines, the
        // avatar rows and the trailing blank lines, even if others join or leave while the image
        // loads.
        List<Player> allPlayers = List.copyOf(server.getAllPlayers());

        allPlayers.forEach(this::sendEmptyLines);

        // The download runs on a background thread so the command thread is not blocked;
        // ImageIO.read returns null when no decoder handles the data, which is treated like an
        // IOException. After five seconds the future fails with a timeout and goes to the
        // exceptionally handler.
        CompletableFuture.supplyAsync(() -> {
                    try {
                        URL url = new URL(avatarUrl);
                        return ImageIO.read(url);
                    } catch (IOException e) {
                        logger.error("Failed to load avatar for player {}: {}", player.getUsername(), e.getMessage());
                        return null;
                    }
                }).orTimeout(5, TimeUnit.SECONDS)
                .thenAccept(image -> {
                    if (image == null) {
                        allPlayers.forEach(p -> p.sendMessage(miniMessage.deserialize(config.getAvatarLoadFailed())));
                        return;
                    }
                    // Rows are read from the image but their count is fixed at AVATAR_HEIGHT; an
                    // 8x8 image yields 8 lines of 8 blocks. Any exception raised while building
                    // rows also lands in exceptionally.
                    int width = image.getWidth();
                    for (int y = 0; y < AVATAR_HEIGHT; y++) {
                        Component line = buildAvatarLine(image, width, y, player, serverName);
                        allPlayers.forEach(p -> p.sendMessage(line));
                    }
                    allPlayers.forEach(this::sendEmptyLines);
                })
                .exceptionally(e -> {
                    logger.error("Error processing avatar for player {}: {}", player.getUsername(), e.getMessage());
                    allPlayers.forEach(p -> p.sendMessage(miniMessage.deserialize(config.getGenericError())));
                    return null;
                });
    }

    /**
     * Two blank chat lines set the avatar block apart from surrounding chat, both before and after
     * it.
     */
    private void sendEmptyLines(CommandSource receiver) {
        receiver.sendMessage(Component.empty());
        receiver.sendMessage(Component.empty());
    }

    private Component buildAvatarLine(BufferedImage image, int width, int y, Player player, String serverName) {
        Component line = Component.empty();
        for (int x = 0; x < width; x++) {
            // Color(int) keeps only the red, green and blue bits, so pixel alpha is dropped.
            Color color = new Color(image.getRGB(x, y));
            line = line.append(Component.text(PIXEL_CHAR)
                    .color(TextColor.color(color.getRed(), color.getGreen(), color.getBlue())));
        }

        // Both join lines are formatted on every row call although only two rows use them.
        String joinMessageLine1Format = config.getJoinMessageLine1()
                .replace("%player%", player.getUsername())
                .replace("%server%", serverName);

        String joinMessageLine2Format = config.getJoinMessageLine2()
                .replace("%player%", player.getUsername())
                .replace("%server%", serverName);

        // Rows 3 and 4, the middle two of the eight rows, get the join text appended right of the
        // pixels, placing it beside the face.
        if (y == 3) {
            line = line.append(miniMessage.deserialize(joinMessageLine1Format));
        } else if (y == 4) {
            line = line.append(miniMessage.deserialize(joinMessageLine2Format));

        }

        return line;
    }

    private long getCooldownDuration() {
        // The configured cooldown is in seconds; e.g. 60 becomes 60,000 ms for the Instant
        // arithmetic.
        return TimeUnit.SECONDS.toMillis(config.getCooldown());
    }
}
