// Stand-in for Bukkit's Material (host stand-in, not the real API): air, one plain block and the signs.
package org.bukkit;

public enum Material {
	AIR, STONE, SIGN_POST, WALL_SIGN
}
