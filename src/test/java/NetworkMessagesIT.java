/*
 * Integration tests that copy the built plug-in jar into a scratch plugins folder, start one
 * StandInProxy over it for the whole class and script joins, leaves and commands as text lines.
 * All tests share the proxy, its players and config.yml, so each test removes the players it
 * joined. Name order matters too: the silent test runs under the config the reload test wrote.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Loads the packaged plug-in into the stand-in proxy and drives it as players and the console.
// Tests run by name, so enabling is checked before any test rewrites config.yml.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkMessagesIT {

    static final ByteArrayOutputStream output = new ByteArrayOutputStream();
    static final Path pluginsFolder = Path.of("target/it-plugins");
    static final Path config = pluginsFolder.resolve("NetworkMessages/config.yml");
    static StandInProxy proxy;

    @BeforeClass
    public static void startProxy() throws IOException {
        Files.createDirectories(pluginsFolder);
        // Deleting the config makes enabling write a fresh copy of the bundled default, which the
        // first test compares byte for byte.
        Files.deleteIfExists(config);
        Files.copy(Path.of("target/NetworkMessages-1.0.jar"), pluginsFolder.resolve("NetworkMessages.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        proxy = new StandInProxy(pluginsFolder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    static String run(String... lines) {
        // Clearing the shared buffer first means the returned text holds only messages produced by
        // these lines.
        output.reset();
        for (String line : lines)
            proxy.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void enablingCreatesConfigFromBundledDefault() throws IOException {
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources/config.yml")), Files.readAllBytes(config));
    }

    @Test
    public void joinAndLeaveAreAnnouncedToEveryPlayerByDisplayName() {
        assertEquals("[ann] Annie joined the network\n", run("join ann Annie"));
        // Announcements reach players in join order, and the newcomer also gets its own.
        assertEquals("[ann] Benny joined the network\n[ben] Benny joined the network\n", run("join ben Benny"));
        // The leaver still receives its message, since the event fires before it is removed from
        // the player map.
        assertEquals("[ann] Benny left the network\n[ben] Benny left the network\n", run("leave ben"));
        run("leave ann");
    }

    @Test
    public void refusalsAndUsage() {
        run("join nan Nan", "join rel Rel networkmessages.reload", "join sil Sil networkmessages.silent");
        assertEquals("[nan] §cYou don't have permission to use this command.\n", run("nan /nmsg silent"));
        assertEquals("[rel] §cYou don't have permission to use this subcommand.\n", run("rel /nmsg silent"));
        assertEquals("[sil] §cYou don't have permission to use this subcommand.\n", run("sil /nmsg reload"));
        // The console holds every permission, so both an empty and an unknown subcommand get the
        // usage line.
        assertEquals("[CONSOLE] /nmsg <silent|reload>\n[CONSOLE] /nmsg <silent|reload>\n", run("/nmsg", "/nmsg list"));
        run("leave nan", "leave rel", "leave sil");
    }

    @Test
    public void reloadAppliesEditedConfig() throws IOException {
        Files.writeString(config, "join: 'Hello %player%'\nleave: 'Bye %player%'\nsilent: [rae]\n");
        assertEquals("[CONSOLE] §aConfig reloaded!\n", run("/nmsg reload"));
        // Rae is listed as silent in the new config, so only Ray's join is announced, and it
        // reaches both players.
        assertEquals("[rae] Hello Ray\n[ray] Hello Ray\n", run("join rae Rae", "join ray Ray"));
        // Rae's leave is hidden, and Ray's reaches only Ray because Rae is already gone.
        assertEquals("[ray] Bye Ray\n", run("leave rae", "leave ray"));
    }

    @Test
    public void silentTogglesSenderAndHidesTheirAnnouncements() throws IOException {
        run("join sam Sammy networkmessages.silent");
        assertEquals("[sam] §aSilent mode toggled!\n", run("sam /nmsg silent"));
        assertTrue(Files.readString(config).contains("- sam"));
        // Rejoining builds a new player mock, so the permission must be given again.
        assertEquals("", run("leave sam", "join sam Sammy networkmessages.silent"));
        run("sam /nmsg silent");
        assertFalse(Files.readString(config).contains("- sam"));
        assertNotEquals("", run("leave sam"));
    }
}
