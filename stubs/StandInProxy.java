// Stand-in for the BungeeCord proxy, which no reachable registry serves. It loads the plug-in jars
// of a folder through the API's real PluginManager and plays players and the console, one line an
// action: "join NAME [DISPLAY_NAME [PERMISSION...]]", "leave NAME", "NAME /COMMAND ARGS" and
// "/COMMAND ARGS" (the console, holding every permission). It prints each chat message sent as
// "[NAME] text".
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {

    final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    final PrintStream out;
    final PluginManager plugins;
    final CommandSender console;

    public StandInProxy(File pluginsFolder, PrintStream out) {
        this.out = out;
        ProxyServer proxy = mock(ProxyServer.class);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("StandInProxy"));
        when(proxy.getPluginsFolder()).thenReturn(pluginsFolder);
        when(proxy.getPlayers()).thenReturn(players.values());
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        // The disabled-command list is fixed empty here, while a real BungeeCord proxy takes it
        // from its configuration.
        when(proxy.getDisabledCommands()).thenReturn(List.of());
        plugins = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(plugins);
        ProxyServer.setInstance(proxy);
        console = sender(CommandSender.class, "CONSOLE", null, null);
        plugins.detectPlugins(pluginsFolder);
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    // A player or the console; permissions null holds them all.
    <T extends CommandSender> T sender(Class<T> type, String name, String displayName, List<String> permissions) {
        // Methods other than the four handled here fall back to Mockito defaults (null, zero,
        // false or empty), unlike a real BungeeCord player or console, which reports actual state
        // such as the connected server.
        return mock(type, call -> switch (call.getMethod().getName()) {
            case "getName" -> name;
            case "getDisplayName" -> displayName;
            case "hasPermission" -> permissions == null || permissions.contains(call.getArgument(0));
            case "sendMessage" -> {
                out.println("[" + name + "] " + ((BaseComponent) call.getArgument(0)).toPlainText());
                yield null;
            }
            default -> RETURNS_DEFAULTS.answer(call);
        });
    }

    public void run(String line) {
        String[] words = line.split(" ");
        if (words[0].equals("join")) {
            ProxiedPlayer player = sender(ProxiedPlayer.class, words[1], words.length > 2 ? words[2] : words[1],
                    Arrays.asList(words).subList(Math.min(3, words.length), words.length));
            players.put(words[1], player);
            plugins.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        } else if (words[0].equals("leave")) {
            plugins.callEvent(new PlayerDisconnectEvent(players.get(words[1])));
            players.remove(words[1]);
        } else if (line.startsWith("/")) {
            plugins.dispatchCommand(console, line.substring(1));
        } else {
            plugins.dispatchCommand(players.get(words[0]), line.substring(words[0].length() + 2));
        }
    }

    public static void main(String[] args) {
        StandInProxy proxy = new StandInProxy(new File(args[0]), System.out);
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine())
            proxy.run(in.nextLine());
    }
}
