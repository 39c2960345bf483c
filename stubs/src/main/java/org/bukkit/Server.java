// Stand-in for the Minecraft server (host stand-in, not the real API): worlds, plugins, scheduler, commands.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	/** Where player messages, log records and the server's own lines are printed. */
	public final PrintStream out;
	private final File container;
	private final Map<String, World> worlds = new HashMap<String, World>();
	private final PluginManager pluginManager = new PluginManager(this);
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console;

	public Server(File container, PrintStream out) {
		this.container = container;
		this.out = out;
		this.console = out::println;
	}

	public File getWorldContainer() {
		return container;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/** Like Bukkit's, the lookup ignores the name's case. */
	public World getWorld(String name) {
		World world = worlds.get(name.toLowerCase());
		return world != null && world.loaded ? world : null;
	}

	/** Loads a world, keeping the blocks it had when unloaded unless it is created anew. */
	public void loadWorld(String name, long seed, boolean anew) {
		if (getWorld(name) != null) {
			out.println("World " + name + " is already loaded.");
			return;
		}
		World world = worlds.get(name.toLowerCase());
		if (world == null || anew) {
			world = new World(name);
			worlds.put(name.toLowerCase(), world);
		}
		world.seed = seed;
		world.loaded = true;
		out.println("World " + name + " loaded, seed " + seed + ".");
		pluginManager.callEvent(new WorldLoadEvent(world));
	}

	public void unloadWorld(String name) {
		World world = getWorld(name);
		if (world == null) {
			out.println("World " + name + " is not loaded.");
			return;
		}
		pluginManager.callEvent(new WorldUnloadEvent(world));
		world.loaded = false;
		out.println("World " + name + " unloaded.");
	}

	/** Hands the command to the enabled plugin whose plugin.yml declares it. */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			if (plugin.isEnabled() && plugin.getDescription().getCommands().containsKey(words[0].toLowerCase())) {
				return plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
			}
		}
		sender.sendMessage("Unknown command. (" + words[0] + ")");
		return false;
	}
}
