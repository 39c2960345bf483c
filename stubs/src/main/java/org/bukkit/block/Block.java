// Stand-in for Bukkit's Block (host stand-in, not the real API): a type and, for a sign, four lines.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
	private final World world;
	private final int x, y, z;
	Material type = Material.AIR;
	String[] lines = {"", "", "", ""};

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		this.type = type;
		lines = new String[] {"", "", "", ""};
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	/** A copy of the block: a Sign for a sign block, which update(true) writes back. */
	public BlockState getState() {
		return type == Material.SIGN_POST || type == Material.WALL_SIGN ? new Sign(this) : new BlockState(this);
	}

	/** Leaves air; no event is fired. */
	public boolean breakNaturally() {
		setType(Material.AIR);
		return true;
	}
}
