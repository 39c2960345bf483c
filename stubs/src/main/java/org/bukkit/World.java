// Stand-in for Bukkit's World (host stand-in, not the real API): a name, a seed and blocks by position.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
	private final String name;
	private final Map<String, Block> blocks = new HashMap<String, Block>();
	long seed;
	boolean loaded;

	World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getSeed() {
		return seed;
	}

	public Block getBlockAt(int x, int y, int z) {
		String key = x + "," + y + "," + z;
		if (!blocks.containsKey(key)) {
			blocks.put(key, new Block(this, x, y, z));
		}
		return blocks.get(key);
	}
}
