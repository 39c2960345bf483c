// Stand-in for Bukkit's Player (host stand-in, not the real API): a name, op, permissions and a chat.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final PrintStream chat;
	private final Set<String> permissions = new HashSet<String>();
	private boolean op;

	public Player(String name, PrintStream chat) {
		this.name = name;
		this.chat = chat;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public void addPermission(String node) {
		permissions.add(node);
	}

	/** As on the server, a permission the plugin does not declare is granted to ops. */
	public boolean hasPermission(String node) {
		return op || permissions.contains(node);
	}

	@Override
	public void sendMessage(String message) {
		chat.println("[" + name + "] " + message);
	}
}
