package de.ixromex.joinme;

import com.velocitypowered.proxy.Velocity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JoinMeTest {

    @TempDir
    static Path services;
    /**
     * A new folder for each test, so config.yml and tokens.yml start fresh unless a test restarts
     * the proxy within itself.
     */
    @TempDir
    Path plugins;

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private Velocity proxy;

    @BeforeAll
    static void serveFaceAndVersionFromFiles() throws Exception {
        // The %s placeholder is matched by the file written below, which is named after Alice's
        // UUID.
        System.setProperty("joinme.avatar-url", services.toUri() + "%s.png");
        System.setProperty("joinme.update-url", services.toUri().toString());
        BufferedImage face = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Red is x*32, green is y*32 and blue is 200, because the shifts bind tighter than
                // the bars. For example, x=7, y=3 gives red 224 (0xe0), green 96 (0x60) and blue
                // 0xc8, which is the #e060c8 that the avatar test expects on row 3.
                face.setRGB(x, y, x * 32 << 16 | y * 32 << 8 | 200);
            }
        }
        // This is the same offline UUID derivation that Velocity.connect uses, so the PNG name
        // matches the UUID the plug-in sees for Alice.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(face, "png", services.resolve(alice + ".png").toFile());
        // The served version 2.0.0 differs from the plug-in's 1.0.0, which is what the
        // update-check test waits to see logged.
        Files.writeString(services.resolve("124385"), "2.0.0\n");
    }

    @BeforeEach
    void start() throws Exception {
        proxy = new Velocity(lines::add);
        proxy.load(JoinMe.class, plugins);
        // Connect order fixes the order of player suggestions (Alice, Bob, Admin). Bob gets no
        // permissions, and Admin gets every permission the tests need.
        type("connect Alice lobby joinme.use", "connect Bob lobby",
                "connect Admin lobby joinme.use joinme.reload joinme.tokens.manage joinme.cooldown.bypass joinme.vip");
    }

    @AfterEach
    void stop() throws Exception {
        proxy.shutdown();
    }

    private void type(String... commands) {
        for (String command : commands) {
            proxy.type(command);
        }
    }

    private List<String> received(String player) {
        // Strips the "[", "]" and space around the name, for example "[Bob] hi" becomes "hi".
        // Lines for other receivers, such as console, are dropped.
        return lines.stream().filter(line -> line.startsWith("[" + player + "] ")).map(line -> line.substring(player.length() + 3)).toList();
    }

    private String last(String player) {
        List<String> messages = received(player);
        // Throws if the player received nothing, so callers expect at least one line.
        return messages.get(messages.size() - 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 50 ms between checks, roughly five seconds, then fails
        // through the final assert if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void configure(String from, String to) throws Exception {
        Path config = plugins.resolve("joinme/config.yml");
        // String.replace changes every occurrence and silently does nothing when the text is
        // absent, so from must match config.yml exactly.
        Files.writeString(config, Files.readString(config).replace(from, to));
        type("Admin joinme reload");
    }

    @Test
    void startWritesConfigRegistersCommandAndShutdownStopsChecker() throws Exception {
        assertTrue(Files.exists(plugins.resolve("joinme/config.yml")));
        type("Alice joinme tokens");
        assertEquals("<green>Your JoinMe Tokens: <yellow>0", last("Alice"));
        proxy.shutdown();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("pool-")));
    }

    @Test
    void joinMeShowsAvatarAndJoinMessageToEveryPlayer() throws Exception {
        type("Alice joinme tokens claim", "Alice joinme");
        // The broadcast is asynchronous, so the test waits until Bob has all 12 lines before
        // inspecting them.
        await(() -> received("Bob").size() == 12);
        for (String player : List.of("Alice", "Bob")) {
            // Keeps only avatar rows, which are the lines that contain the block character.
            List<String> avatar = received(player).stream().filter(line -> line.contains("█")).toList();
            assertEquals(8, avatar.size());
            for (int y = 0; y < 8; y++) {
                assertTrue(avatar.get(y).startsWith(String.format("<#00%02xc8>█", y * 32)));
                assertTrue(avatar.get(y).contains(String.format("<#e0%02xc8>█", y * 32)));
            }
            assertTrue(avatar.get(3).endsWith("<aqua>Alice</aqua> <gray>is playing on</gray> <aqua>lobby</aqua><dark_gray>!"));
            assertTrue(avatar.get(4).contains("<click:run_command:'/server lobby'>HERE</click>"));
        }
        type("Alice joinme tokens");
        // The claim gives 5 tokens and using joinme costs 1, which leaves 4.
        assertEquals("<green>Your JoinMe Tokens: <yellow>4", last("Alice"));
    }

    @Test
    void helpListsEveryCommand() {
        type("Bob joinme help");
        assertEquals(8, received("Bob").size());
        assertEquals("<green>JoinMe Commands:", received("Bob").get(0));
    }

    @Test
    void reloadAppliesChangedConfigOnlyWithPermission() throws Exception {
        configure("prefix: \"\"", "prefix: \"<gold>[JoinMe]</gold>\"");
        assertEquals("<gold>[JoinMe]</gold> <green>JoinMe configuration reloaded successfully!", last("Admin"));
        type("Alice joinme reload");
        assertEquals("<red>You don't have permission for this!", last("Alice"));
    }

    @Test
    void tokensShowsOwnOthersAndUnknownBalance() {
        type("Admin joinme tokens give Bob 3", "Bob joinme tokens");
        assertEquals("<green>Your JoinMe Tokens: <yellow>3", last("Bob"));
        type("Alice joinme tokens bob");
        assertEquals("<green>Bob's JoinMe Tokens: <yellow>3", last("Alice"));
        type("Alice joinme tokens Nobody");
        // Compared exactly, including the leading space.
        assertEquals(" <red>Player 'Nobody' not found.", last("Alice"));
    }

    @Test
    void claimGivesTokensOncePerIntervalWhileEnabled() throws Exception {
        type("Alice joinme tokens claim");
        assertEquals("<green>You have claimed <yellow>5</yellow> JoinMe Tokens.", last("Alice"));
        type("Alice joinme tokens claim");
        // The second claim right after the first falls inside the interval.
        assertEquals("<red>You can claim JoinMe Tokens again in <yellow>23 hours and 59 minutes</yellow>.", last("Alice"));
        // This also flips every other "enabled: true" in the file, because replace is not limited
        // to the first match.
        configure("enabled: true", "enabled: false");
        type("Bob joinme tokens claim", "Bob joinme tokens");
        assertEquals(List.of("<red>The daily token claim is currently disabled.", "<green>Your JoinMe Tokens: <yellow>0"), received("Bob"));
    }

    @Test
    void giveAndRemoveChangeBalanceNeverBelowZero() {
        type("Admin joinme tokens give Alice 3");
        assertEquals("<green>You have given <yellow>3</yellow> JoinMe Tokens to <aqua>Alice</aqua>.", last("Admin"));
        assertEquals("<green>You have received <yellow>3</yellow> JoinMe Tokens from <aqua>Admin</aqua>.", last("Alice"));
        type("Admin joinme tokens remove Alice 5");
        // The removal reports the requested 5 even though Alice had only 3, and the balance then
        // reads 0, not -2.
        assertEquals("<red>You have removed <yellow>5</yellow> JoinMe Tokens from <aqua>Alice</aqua>.", last("Admin"));
        type("Alice joinme tokens");
        assertEquals("<green>Your JoinMe Tokens: <yellow>0", last("Alice"));
    }

    @Test
    void giveAndRemoveRefuseBadRequests() {
        type("Alice joinme tokens give Bob 1");
        assertEquals("<red>You don't have permission to manage tokens.", last("Alice"));
        type("Admin joinme tokens give Bob 0", "Admin joinme tokens remove Bob x", "Admin joinme tokens give Bob", "Admin joinme tokens give Nobody 1");
        assertEquals(List.of("<red>Amount must be a positive number.", "<red>Invalid number.",
                "<red>Usage: /joinme tokens \\<give|remove> \\<player> \\<amount>", "<red>Usage: /joinme tokens [claim | \\<player>]"), received("Admin"));
        type("Bob joinme tokens");
        assertEquals("<green>Your JoinMe Tokens: <yellow>0", last("Bob"));
    }

    @Test
    void tabCompletesSubcommandsPlayersAndAmount() {
        // A trailing space makes split(" ", -1) keep an empty last argument, which is the state a
        // player is in while starting a new word.
        type("tab Alice joinme ", "tab Alice joinme re", "tab Alice joinme tokens ", "tab Admin joinme tokens ",
                "tab Admin joinme tokens give b", "tab Admin joinme tokens give Bob ", "tab console joinme ");
        assertEquals(List.of("suggestions: tokens, help, reload", "suggestions: reload", "suggestions: claim, Alice, Bob, Admin"), received("Alice"));
        assertEquals(List.of("suggestions: claim, Alice, Bob, Admin, give, remove", "suggestions: Bob", "suggestions: <amount>"), received("Admin"));
        assertEquals("suggestions: ", last("console"));
    }

    @Test
    void tokensAndClaimTimesAreKeptAcrossRestart() throws Exception {
        type("Alice joinme tokens claim");
        proxy.shutdown();
        // Clearing makes get(0) below come from the restarted proxy. start() reloads into the same
        // plugins folder, so saved data is read back.
        lines.clear();
        start();
        type("Alice joinme tokens", "Alice joinme tokens claim");
        assertEquals("<green>Your JoinMe Tokens: <yellow>5", received("Alice").get(0));
        assertTrue(last("Alice").startsWith("<red>You can claim JoinMe Tokens again in"));
        proxy.shutdown();
        Path tokens = plugins.resolve("joinme/tokens.yml");
        // Appending an unclosed YAML list makes tokens.yml unreadable, and loading must then fail
        // with an exception rather than start empty.
        Files.writeString(tokens, Files.readString(tokens) + "  bad: [\n");
        assertThrows(RuntimeException.class, () -> new Velocity(lines::add).load(JoinMe.class, plugins));
    }

    @Test
    void updateCheckWarnsWhenServedVersionDiffers() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Redirected before the restart so the update warning logged by the new load lands in the
        // captured stream. The finally block restores stderr for later tests.
        System.setErr(new PrintStream(log, true));
        try {
            proxy.shutdown();
            start();
            await(() -> log.toString().contains("A new version is available: 2.0.0 (current: 1.0.0)"));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void joinMeRefusesConsoleUnpermittedAndBlacklisted() throws Exception {
        type("console joinme", "Bob joinme");
        assertEquals("<red>This command can only be executed by players.", last("console"));
        assertEquals("<red>You don't have permission for this!", last("Bob"));
        // The blacklist holds server names, so listing lobby blocks every player connected there.
        configure("blacklist: []", "blacklist: [lobby]");
        type("Alice joinme");
        assertEquals("<red>This command cannot be used on this server.", last("Alice"));
    }

    @Test
    void joinMeCooldownUnlessBypassed() {
        // Two tokens let Alice afford both uses, so her second attempt is stopped by the cooldown,
        // not by the cost. Admin holds joinme.cooldown.bypass.
        type("Admin joinme tokens give Alice 2", "Alice joinme", "Alice joinme", "Admin joinme", "Admin joinme");
        assertTrue(received("Alice").stream().anyMatch(line -> line.startsWith("<red>You can use this command again in <yellow>")));
        assertFalse(received("Admin").stream().anyMatch(line -> line.contains("You can use this command again")));
    }

    @Test
    void joinMeCostsTokensUnlessVipAndReportsMissingAvatar() throws Exception {
        // Alice starts with 0 tokens, and the cost of 1 is reported.
        type("Alice joinme");
        assertEquals("<red>You don't have enough JoinMe Tokens. Cost: <yellow>1", last("Alice"));
        type("Admin joinme");
        // No PNG exists for Admin's UUID, so the avatar load fails and all players, Bob included,
        // get the failure line. Admin is VIP and sees no token message.
        await(() -> received("Bob").contains("<red>Failed to load player avatar."));
        assertFalse(received("Admin").stream().anyMatch(line -> line.contains("Tokens")));
        type("Admin joinme tokens give Alice 1", "Alice joinme");
        assertTrue(received("Alice").stream().anyMatch(line -> line.endsWith("JoinMe Tokens used.")));
    }
}
