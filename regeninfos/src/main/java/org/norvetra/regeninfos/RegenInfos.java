/*
 * Entry point that starts the rest only when Multiverse-Core is present: it registers
 * EventsListener, sets the db.sign path, schedules the sign file read and starts a repeating
 * VerifySigns check. On disable it saves the signs through checkfile(false) and cancels the timer.
 * The only command handled is mvri, which prints the version.
 */
package org.norvetra.regeninfos;

import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class RegenInfos extends JavaPlugin {

    public SignDatabase sdb = new SignDatabase(this);
    public VerifySigns vss = new VerifySigns(this);
    public Logger log;
    /**
     * Zero means no timer is running; onDisable also uses a positive value as proof that onEnable
     * went through the Multiverse-Core branch.
     */
    public int TimerId = 0;
    /**
     * VerifySigns compares with "greater than", so the colour stays through this many full days.
     */
    public int DeleteColorAfterDays = 5;

    String logo = "[MvRi]";
    String Sign_line0 = "[RegenInfos]";
    String Sign_line0_short = "[Ri]";
    public String Msg_Noperm = "You dont have any perm to do that!!!!";
    public String Msg_created = "Sign created for world <world>!";

    @Override
    public void onEnable() {
        log = getLogger();
        PluginManager pm = getServer().getPluginManager();
        if (pm.getPlugin("Multiverse-Core") != null) {
            log.info("Multiverse-Core hooked");
            EventsListener listener = new EventsListener(this);
            pm.registerEvents(listener, this);
            sdb.initFileVariables();
            sdb.checkfile(true);
            StartStopTimer(true);
        } else {
            pm.disablePlugin(this);
            log.info("Multiverse-Core not found, plugin disabled!");
        }
    }

    @Override
    public void onDisable() {
        // Signs are saved to file before the timer stops. Without Multiverse-Core nothing was
        // loaded and the file path was never set, so nothing is saved.
        if (TimerId > 0) {
            sdb.checkfile(false);
        }
        StartStopTimer(false);
        getLogger().info("Deactivated");
    }

    private void StartStopTimer(boolean start) {
        if (start) {
            if (TimerId == 0) {
                // The first run happens at once (delay 0) and then every 10000 ticks, which is
                // about 500 seconds at 20 ticks per second.
                TimerId = getServer().getScheduler().
                        scheduleSyncRepeatingTask(this, new Runnable() {
                            @Override
                            public void run() {
                                vss.checkallsigns();
                            }
                        }, 0L, 10000);
            }
        } else if (TimerId > 0) {
            getServer().getScheduler().cancelTask(TimerId);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
        // The label typed is what gets compared; any other label returns false, and Bukkit then
        // shows the command's usage.
        if (cmdLabel.equalsIgnoreCase("mvri")) {
            sender.sendMessage(logo + " Regen infos v" + this.getDescription().getVersion() + " from BlockSmith7 admin of ExampleCraft server.");
            return true;
        }
        return false;
    }

}
