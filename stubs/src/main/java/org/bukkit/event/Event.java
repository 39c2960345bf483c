// Stand-in for Bukkit's Event (host stand-in, not the real API). Cancellable events add setCancelled.
package org.bukkit.event;

public abstract class Event {
	protected boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}
}
