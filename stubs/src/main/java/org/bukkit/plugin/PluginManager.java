// Stand-in for Bukkit's PluginManager (host stand-in, not the real API): loads, enables and disables
// plugins and hands events to their handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
	private final Server server;
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final List<Handler> handlers = new ArrayList<Handler>();

	public PluginManager(Server server) {
		this.server = server;
	}

	/** Reads the plugin.yml, creates the main class and gives it its data folder plugins/<name>. */
	public JavaPlugin loadPlugin(ClassLoader loader, URL pluginYml) throws Exception {
		Map<String, Object> yml;
		try (InputStream in = pluginYml.openStream()) {
			yml = new Yaml().load(in);
		}
		PluginDescriptionFile description = new PluginDescriptionFile(yml);
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(server, description, new File(server.getWorldContainer(), "plugins/" + description.getName()));
		plugins.add(plugin);
		return plugin;
	}

	public List<JavaPlugin> getPlugins() {
		return new ArrayList<JavaPlugin>(plugins);
	}

	public JavaPlugin getPlugin(String name) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getDescription().getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	public void enablePlugin(JavaPlugin plugin) {
		if (!plugin.isEnabled()) {
			plugin.setEnabled(true);
			plugin.onEnable();
		}
	}

	/** Calls onDisable, then drops the plugin's listeners and tasks. */
	public void disablePlugin(JavaPlugin plugin) {
		if (plugin.isEnabled()) {
			plugin.setEnabled(false);
			plugin.onDisable();
			handlers.removeIf(handler -> handler.plugin == plugin);
			server.getScheduler().cancelTasks(plugin);
		}
	}

	/** Disables every plugin, the last loaded first, and forgets them. */
	public void clearPlugins() {
		for (int i = plugins.size() - 1; i >= 0; i--) {
			disablePlugin(plugins.get(i));
		}
		plugins.clear();
	}

	/**
	 * No enabled check here; Bukkit throws when a disabled plugin registers listeners.
	 */
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null && method.getParameterTypes().length == 1) {
				handlers.add(new Handler(plugin, listener, method, annotation));
			}
		}
		handlers.sort(Comparator.comparing((Handler handler) -> handler.annotation.priority()));
	}

	/** Runs the handlers of the event by priority, skipping a cancelled event where ignoreCancelled. */
	public void callEvent(Event event) {
		for (Handler handler : new ArrayList<Handler>(handlers)) {
			if (handler.method.getParameterTypes()[0].isInstance(event)
					&& !(event.isCancelled() && handler.annotation.ignoreCancelled())) {
				try {
					handler.method.invoke(handler.listener, event);
				} catch (InvocationTargetException e) {
					// A handler's exception stops the event and reaches the caller here; Bukkit
					// logs it and goes on with the remaining handlers.
					throw new RuntimeException("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	private static class Handler {
		final JavaPlugin plugin;
		final Listener listener;
		final Method method;
		final EventHandler annotation;

		Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
			this.plugin = plugin;
			this.listener = listener;
			this.method = method;
			this.annotation = annotation;
		}
	}
}
