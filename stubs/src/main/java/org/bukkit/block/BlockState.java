// Stand-in for Bukkit's BlockState (host stand-in, not the real API): a copy of a block taken by getState().
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState {
	protected final Block block;
	private final Material type;

	BlockState(Block block) {
		this.block = block;
		this.type = block.getType();
	}

	public Location getLocation() {
		return block.getLocation();
	}

	/** Writes the copy back; unless forced, only while the block still has the copied type. */
	public boolean update(boolean force) {
		if (!force && block.type != type) {
			return false;
		}
		block.type = type;
		return true;
	}
}
