// Stand-in for Bukkit's ChatColor (host stand-in, not the real API): the colours the plugin uses.
package org.bukkit;

public enum ChatColor {
	DARK_GREEN('2'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
