/*
 * Broadcasts a configurable message to every player on the BungeeCord proxy when someone logs in
 * or disconnects, unless that player's account name is on a silent list. onEnable registers this
 * class as its own listener and registers the nmsg command, then loadConfig fills the join, leave
 * and silent fields from config.yml, copying the bundled default into the data folder first if it
 * is absent. The event handlers and the command share these fields: the command toggles the sender
 * in the silent list and saves it through saveConfig, or reruns loadConfig.
 */
package main.java.NetworkMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class NetworkMessages extends Plugin implements Listener{

    /**
     * saveConfig writes this tree rather than the fields, so field changes must be set into it
     * before saving.
     */
    Configuration config;
    String join;
    String leave;
    /**
     * Account names that suppress both the join and the leave message; the silent subcommand edits
     * this list in place.
     */
    List<String> silent;

    @Override
    public void onEnable() {
        getProxy().getPluginManager().registerListener(this,this);
        getProxy().getPluginManager().registerCommand(this, new MainCommand());

        loadConfig();
    }

    //load options from config.yml file
    private void loadConfig() {
        // The folder must exist before the default file can be copied into it.
        if (!getDataFolder().exists())
            getDataFolder().mkdir();
        File file = new File(getDataFolder(),"config.yml");
        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                // Files.copy without options fails if the target exists, which the check above
                // rules out.
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If loading fails, the fields keep their previous values on reload. On first enable, the
        // bundled default stands in for a file that can't be read.
        try (InputStream in = config == null && !(file.isFile() && file.canRead())
                ? getResourceAsStream("config.yml") : new FileInputStream(file)) {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(in);
            join = config.getString("join");
            leave = config.getString("leave");
            // Each successful reload replaces the list, so later toggles edit the freshly loaded
            // one.
            silent = config.getStringList("silent");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //overwrite the options in config.yml
    private void saveConfig() {
        try {
            // Writes the whole in-memory tree, overwriting any manual edits made to the file since
            // the last load.
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(getDataFolder(),"config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //print message on connection
    @EventHandler
    public void onConnection(PostLoginEvent e) {
        // List.contains is case-sensitive, so a name stored with different capitalization does not
        // silence the player.
        if (silent.contains(e.getPlayer().getName()))
            return;
        Collection<ProxiedPlayer> players = ProxyServer.getInstance().getPlayers();
        for (ProxiedPlayer player : players) {
            // replace fills in the display name as plain text, while the silent check uses the
            // account name.
            String output = join.replace("%player%", e.getPlayer().getDisplayName());
            // With join set to "%player% joined" and display name Alex, each player receives "Alex
            // joined".
            player.sendMessage(new TextComponent(output));
        }
    }

    //print message on disconnection
    @EventHandler
    public void onDisconnection(PlayerDisconnectEvent e) {
        if (silent.contains(e.getPlayer().getName()))
            return;
        Collection<ProxiedPlayer> players = ProxyServer.getInstance().getPlayers();
        for (ProxiedPlayer player : players) {
            // Same substitution as on login, using the leave template.
            String output = leave.replace("%player%",e.getPlayer().getDisplayName());
            player.sendMessage(new TextComponent(output));
        }
    }



    //handle /nmsg commands and subcommands
    private class MainCommand extends Command {
        public MainCommand() {
            super("nmsg");
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Holding either permission gets past this gate; each subcommand then checks its own
            // permission separately.
            if (!sender.hasPermission("networkmessages.silent") && !sender.hasPermission("networkmessages.reload")) {
                sender.sendMessage(new TextComponent("§cYou don't have permission to use this command."));
            }
            else if (args.length > 0) {
                if (args[0].equalsIgnoreCase("silent")) {
                    if (sender.hasPermission("networkmessages.silent")) {
                        // Running the subcommand twice restores the original state, since a listed
                        // name is removed and an unlisted one added.
                        if (silent.contains(sender.getName()))
                            silent.remove(sender.getName());
                        else
                            silent.add(sender.getName());
                        // Without this set, saveConfig would write the previously loaded list.
                        config.set("silent",silent);
                        saveConfig();
                        sender.sendMessage(new TextComponent("§aSilent mode toggled!"));
                    }
                    else {
                        sender.sendMessage(new TextComponent("§cYou don't have permission to use this subcommand."));
                    }
                }
                else if (args[0].equalsIgnoreCase("reload")) {
                    if (sender.hasPermission("networkmessages.reload")) {
                        // Nothing toggled is lost here, because the silent subcommand already
                        // saved each change.
                        loadConfig();
                        sender.sendMessage(new TextComponent("§aConfig reloaded!"));
                    }
                    else {
                        sender.sendMessage(new TextComponent("§cYou don't have permission to use this subcommand."));
                    }
                }
                else {
                    sender.sendMessage(new TextComponent("/nmsg <silent|reload>"));
                }
            }
            else {
                // No arguments gets the same usage line as an unknown subcommand.
                sender.sendMessage(new TextComponent("/nmsg <silent|reload>"));
            }
        }
    }
}
