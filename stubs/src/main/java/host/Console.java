// The start of the host stand-in: runs a server stand-in with Multiverse-Core's stand-in and the given
// plugin jars, and reads verbs from standard input (see the README).
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {
	private final Server server;
	private final boolean multiverse;
	private final File[] jars;
	private final Map<String, Player> players = new HashMap<String, Player>();

	public Console(Server server, boolean multiverse, File... jars) {
		this.server = server;
		this.multiverse = multiverse;
		this.jars = jars;
		server.loadWorld("world", new Random().nextLong(), false);
	}

	public static void main(String[] args) throws Exception {
		boolean multiverse = args.length == 0 || !args[0].equals("--no-multiverse");
		List<File> jars = new ArrayList<File>();
		for (int i = multiverse ? 0 : 1; i < args.length; i++) {
			jars.add(new File(args[i]));
		}
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Console console = new Console(new Server(new File("."), out), multiverse, jars.toArray(new File[0]));
		console.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line = in.readLine();
		while (line != null && console.exec(line)) {
			line = in.readLine();
		}
		if (line == null) {
			console.exec("stop");
		}
	}

	/** Loads Multiverse-Core's stand-in and the plugin jars, then enables them in that order. */
	public void start() throws Exception {
		PluginManager pm = server.getPluginManager();
		List<JavaPlugin> loaded = new ArrayList<JavaPlugin>();
		if (multiverse) {
			loaded.add(pm.loadPlugin(Console.class.getClassLoader(), Console.class.getResource("/multiverse.yml")));
		}
		for (File jar : jars) {
			URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader());
			loaded.add(pm.loadPlugin(loader, loader.findResource("plugin.yml")));
		}
		for (JavaPlugin plugin : loaded) {
			pm.enablePlugin(plugin);
		}
	}

	/** Runs one line; false after "stop". */
	public boolean exec(String line) {
		String[] w = line.trim().split(" +");
		PluginManager pm = server.getPluginManager();
		try {
			switch (w[0]) {
			case "":
				break;
			case "world":
				server.loadWorld(w[1], Long.parseLong(w[2]), false);
				break;
			case "unload":
				server.unloadWorld(w[1]);
				break;
			case "op":
				player(w[1]).setOp(true);
				break;
			case "perm":
				player(w[1]).addPermission(w[2]);
				break;
			case "place":
				Block placed = block(w, 2);
				placed.setType(signType(w[6]));
				String[] lines = lines(rest(line, 7));
				// Placing a sign here fires only this SignChangeEvent, with the text already set.
				// In Bukkit, placing a block first fires a BlockPlaceEvent, and SignChangeEvent
				// comes later, when the player finishes editing the sign.
				SignChangeEvent change = new SignChangeEvent(placed, player(w[1]), lines);
				pm.callEvent(change);
				if (!change.isCancelled()) {
					write(placed, lines);
				}
				break;
			case "sign":
				Block sign = block(w, 1);
				sign.setType(signType(w[5]));
				write(sign, lines(rest(line, 6)));
				break;
			case "left":
			case "right":
				Action action = w[0].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
				pm.callEvent(new PlayerInteractEvent(player(w[1]), action, block(w, 2)));
				break;
			case "break":
				Block broken = block(w, 2);
				BlockBreakEvent event = new BlockBreakEvent(broken, player(w[1]));
				pm.callEvent(event);
				if (event.isCancelled()) {
					server.out.println("Breaking was cancelled.");
				} else {
					broken.breakNaturally();
					server.out.println("Block broken.");
				}
				break;
			case "move":
				// This move event has no from or to location, unlike Bukkit's PlayerMoveEvent,
				// which carries both and lets handlers change them.
				pm.callEvent(new PlayerMoveEvent(player(w[1])));
				break;
			case "as":
				server.dispatchCommand(player(w[1]), rest(line, 2));
				break;
			case "look":
				Block looked = block(w, 1);
				BlockState state = looked.getState();
				String text = looked.getType().name();
				if (state instanceof Sign) {
					Sign s = (Sign) state;
					text += " " + s.getLine(0) + "|" + s.getLine(1) + "|" + s.getLine(2) + "|" + s.getLine(3);
				}
				server.out.println(text);
				break;
			case "tick":
				for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
					server.getScheduler().tick();
				}
				break;
			case "reload":
				pm.clearPlugins();
				start();
				break;
			case "stop":
				pm.clearPlugins();
				return false;
			default:
				server.dispatchCommand(server.getConsoleSender(), line);
			}
		} catch (Exception e) {
			server.out.println("Error: " + e + (e.getCause() != null ? ", caused by " + e.getCause() : ""));
		}
		return true;
	}

	private Player player(String name) {
		if (!players.containsKey(name)) {
			players.put(name, new Player(name, server.out));
		}
		return players.get(name);
	}

	private Block block(String[] w, int i) {
		World world = server.getWorld(w[i]);
		if (world == null) {
			throw new IllegalArgumentException("unknown world " + w[i]);
		}
		return world.getBlockAt(Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]), Integer.parseInt(w[i + 3]));
	}

	private static Material signType(String kind) {
		return kind.equals("wall") ? Material.WALL_SIGN : Material.SIGN_POST;
	}

	/** The text after the first n words of the line. */
	private static String rest(String line, int n) {
		return line.trim().split(" +", n + 1)[n];
	}

	/** Four sign lines from "l1|l2|l3|l4"; missing ones are empty. */
	private static String[] lines(String text) {
		return Arrays.copyOf((text + "|||").split("\\|", -1), 4);
	}

	private static void write(Block block, String[] lines) {
		Sign sign = (Sign) block.getState();
		for (int i = 0; i < 4; i++) {
			sign.setLine(i, lines[i]);
		}
		sign.update(true);
	}
}
