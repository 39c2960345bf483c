package org.norvetra.regeninfos;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public class EventsListener implements Listener {
	
	private RegenInfos ri;
	public EventsListener(RegenInfos ri){
		this.ri = ri;
	}
	
	/**
	 * World name to seed captured at unload; an entry lives only until the next load of that name,
	 * where VerifyWorld consumes it.
	 */
	public Map<String,Long> LastunloadedWorld = new HashMap<String,Long>();
	public void RegisterWorld(String name,long seed){
		LastunloadedWorld.put(name, seed);
	}
	
	/**
	 * A world counts as regenerated only if it was seen unloading and comes back with another
	 * seed. For example, unloading "arena" with seed 42 and loading it with seed 7 logs the
	 * message and restamps the signs registered under "arena".
	 */
	public void VerifyWorld(String name,long seed){
		if(LastunloadedWorld.containsKey(name)){
			if(LastunloadedWorld.get(name) != seed){
				ri.log.info("World "+name+" is a regenerated world!");
				ri.sdb.FindAllSignAssociated(name);
			}
		}
		// The entry is dropped whether or not the seeds matched, so each unload is compared
		// against exactly one later load.
		LastunloadedWorld.remove(name);
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onWorldUnload(WorldUnloadEvent event) {
		String name = event.getWorld().getName();
		if(name != null)
			RegisterWorld(name,event.getWorld().getSeed());
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onWorldLoad(WorldLoadEvent event) {
		String name = event.getWorld().getName();
		if(name != null)
			VerifyWorld(name,event.getWorld().getSeed());
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onblockbreak(BlockBreakEvent event) {
		Block bl = event.getBlock();
		if(bl.getType().equals(Material.WALL_SIGN)){
			Sign s = (Sign)bl.getState();
			if(s.getLine(0).equals(ri.Sign_line0)){
				event.setCancelled(true);
			}
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onsigncreate(SignChangeEvent event) {
		Player pl = event.getPlayer();
		if(event.getLine(0).equalsIgnoreCase(ri.Sign_line0) || event.getLine(0).equalsIgnoreCase(ri.Sign_line0_short)){
			if(pl.hasPermission("ri.createsign") || pl.isOp()){
		        Sign sign = (Sign) event.getBlock().getState();
				String line2 = event.getLine(1);
				if(line2 != null && (!line2.equals(""))){
					World wo = ri.getServer().getWorld(line2);
					if(wo != null){
						String worldName = wo.getName();
						pl.sendMessage(ChatColor.DARK_GREEN+ri.logo +" "+ ri.Msg_created.replace("<world>", ChatColor.GREEN+worldName));
						sign.setLine(0, ri.Sign_line0);
						sign.setLine(1, worldName);
				        String datetime = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(System.currentTimeMillis());
				        String[] dt = datetime.split(" ");
						sign.setLine(2, dt[0]);
						sign.setLine(3, dt[1]);
						sign.update(true);
						// The sign is registered under the world's own name, which line 2 now
						// holds too, not the text the player typed.
						ri.sdb.addorremdb(sign, worldName, true);
						// Cancelling keeps the player's typed lines from being applied over the
						// lines written through sign.update above.
						event.setCancelled(true);
					}else{
						// Each rejected case drops the sign as an item, tells the player why and
						// cancels the text change.
						event.getBlock().breakNaturally();
						pl.sendMessage(ChatColor.RED+ri.logo +" Unknown world! ("+line2+")");
						event.setCancelled(true);
					}
				}else{
					event.getBlock().breakNaturally();
					pl.sendMessage(ChatColor.RED+ri.logo +" Write a existing world on line 2!!!");
					event.setCancelled(true);
				}
			}else{
				event.getBlock().breakNaturally();
				pl.sendMessage(ChatColor.RED+ri.logo +" "+ ri.Msg_Noperm);
				event.setCancelled(true);
			}
			
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onsignuse(PlayerInteractEvent event) {
		String bn = event.getClickedBlock().getType().name();
		Player pl = event.getPlayer();
	    String action = event.getAction().name();
		if(bn.equals("SIGN_POST") || bn.equals("WALL_SIGN")){
	        Sign sign = (Sign) event.getClickedBlock().getState();
			String line0 = sign.getLine(0);
			// This match is exact and case-sensitive, unlike the case-insensitive check when the
			// sign is created.
			if(line0.equals(ri.Sign_line0_short) || line0.equals(ri.Sign_line0)){
                if(action.equals("LEFT_CLICK_BLOCK")){
                	if(pl.hasPermission("ri.createsign")){
                		String line2 = sign.getLine(1);
                		ri.sdb.addorremdb(sign, line2,false);
                		event.getClickedBlock().breakNaturally();
                		pl.sendMessage(ChatColor.RED+ri.logo+" Panneau detruit!");
                	}else{
                		pl.sendMessage(ChatColor.RED+ri.logo+" "+ ri.Msg_Noperm);
                        event.setCancelled(true);
                	}
                	return;
                }
                if(action.equals("RIGHT_CLICK_BLOCK")){
                	if( (pl.hasPermission("ri.createsign")) || pl.isOp()){
                		String line2 = sign.getLine(1);
                		// A right click re-registers a tagged sign that is not yet stored for its
                		// line-2 world. The click is cancelled for every player, whether or not
                		// they have the permission.
                		if(!ri.sdb.isondb(sign, line2)){
                			ri.sdb.addorremdb(sign, line2, true);
                     		pl.sendMessage(ChatColor.GREEN+ri.logo+" Sign added to the database!!!!");
                		}
                	}
                    event.setCancelled(true);
                	return;
                }
			}
		}
		return;
	}
	

}
