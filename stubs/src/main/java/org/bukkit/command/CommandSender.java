// Stand-in for Bukkit's CommandSender (host stand-in, not the real API): what a command answers to.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
