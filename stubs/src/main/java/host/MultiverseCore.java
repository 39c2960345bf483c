// Stand-in for Multiverse-Core (host stand-in, not the real plugin): "mv regen <world> [-s]", then
// "mvconfirm" unloads the world and creates it anew, empty, with a new random seed when -s was given.
package host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class MultiverseCore extends JavaPlugin {
	private final Map<CommandSender, String[]> pending = new HashMap<CommandSender, String[]>();
	private final Random random = new Random();

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (command.getName().equalsIgnoreCase("mv") && args.length > 1 && args[0].equalsIgnoreCase("regen")) {
			if (getServer().getWorld(args[1]) == null) {
				sender.sendMessage("World " + args[1] + " does not exist.");
				return true;
			}
			pending.put(sender, args);
			sender.sendMessage("Regenerate " + args[1] + "? Type /mvconfirm to go on.");
			return true;
		}
		if (command.getName().equalsIgnoreCase("mvconfirm")) {
			String[] regen = pending.remove(sender);
			World world = regen == null ? null : getServer().getWorld(regen[1]);
			if (world == null) {
				sender.sendMessage("Nothing to confirm.");
				return true;
			}
			long seed = Arrays.asList(regen).contains("-s") ? random.nextLong() : world.getSeed();
			getServer().unloadWorld(world.getName());
			getServer().loadWorld(world.getName(), seed, true);
			sender.sendMessage("World " + world.getName() + " regenerated.");
			return true;
		}
		sender.sendMessage("Usage: /mv regen <world> [-s], then /mvconfirm");
		return true;
	}
}
