/*
 * Keeps regeneration-info signs in step with world and player events. When a world unloads its
 * seed is remembered, and when a world of that name loads with a different seed, the shared sign
 * database redates every sign registered for it. Sign creation, breaking and clicks need the
 * "ri.createsign" permission (or op for creation and right clicks). A first left or right click on
 * a sign parks a pending confirmation under the player's name, and a second click of the same kind
 * acts on it. Any move by a permitted player clears both pending confirmations.
 */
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public class EventsListener implements Listener
{
	private RegenInfos ri;
	
	/**
	 * Seed recorded per world name at unload; an entry lives only until the next load of that
	 * name, because VerifyWorld removes it either way.
	 */
	public Map<String, Long> lastunloadedWorld = new HashMap<String, Long>();
	/**
	 * Pending break confirmations keyed by player name; only the presence of the key is checked,
	 * the stored sign and time are not read here.
	 */
	private Map<String, confsign> confirmSign_broke = new HashMap<String,confsign>();
	private Map<String, confsign> confirmSign_regen = new HashMap<String,confsign>();
	
	public EventsListener(RegenInfos ri)
	{
		this.ri = ri;
	}
	
	public void RegisterWorld(String name, long seed)
	{
		lastunloadedWorld.put(name, seed);
	}
	
	/**
	 * A world with no recorded seed, such as one loaded for the first time, is left alone;
	 * unloaded with seed 42 and reloaded with seed 7, its signs get fresh dates.
	 */
	public void VerifyWorld(String name, long seed)
	{
		// a different seed after reload means the world was regenerated
		if(lastunloadedWorld.containsKey(name))
		{
			if(lastunloadedWorld.get(name) != seed)
			{
				ri.log.info("World "+name+" is a regenerated world!");
				ri.sdb.FindAllSignAssociated(name);
			}
		}
		// Removed even when seeds match, so a later load without an unload is never compared
		// against a stale seed.
		lastunloadedWorld.remove(name);
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onWorldUnload(WorldUnloadEvent event) 
	{
        final String name = event.getWorld().getName();
        if (name != null) 
        {
            RegisterWorld(name, event.getWorld().getSeed());
           
        }
	}
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onWorldLoad(WorldLoadEvent event) 
	{
        final String name = event.getWorld().getName();
        if (name != null) 
        {
            VerifyWorld(name, event.getWorld().getSeed());
        }
	}
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onblockbreak(BlockBreakEvent event)
	{
		Block bl = event.getBlock();
		// Only wall signs whose first line exactly equals Sign_line0 are held in place; removing
		// them goes through the two-click path in onsignuse.
		if(bl.getType().equals(Material.WALL_SIGN))
		{
			Sign s = (Sign)bl.getState();
			if(s.getLine(0).equals(ri.Sign_line0)){ event.setCancelled(true); } 
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onsigncreate(SignChangeEvent event) 
	{
		
		Player pl = event.getPlayer();
		// Creation accepts either header variant, ignoring case. The header is then rewritten to the
		// canonical Sign_line0.
		if(event.getLine(0).equalsIgnoreCase(ri.Sign_line0) || event.getLine(0).equalsIgnoreCase(ri.Sign_line0_short))
		{
			if(pl.hasPermission("ri.createsign") || pl.isOp())
			{
				Sign sign = (Sign)event.getBlock().getState();
				String line2 = event.getLine(1);
				// Line index 1 is the sign's second line, where the player types the target
				// world's name; it must name a world the server can return.
				if(line2 != null && !line2.equals(""))
				{
					World wo = ri.getServer().getWorld(line2);
					if(wo != null)
					{
						String worldName = wo.getName();
						pl.sendMessage(ChatColor.DARK_GREEN+ri.logo+" " + ri.Msg_created.replace("<world>", ChatColor.GREEN+worldName));
						sign.setLine(0, ri.Sign_line0);
						sign.setLine(1, worldName);
						// The pattern has exactly one space, so the split yields the date for line
						// index 2 and the hours and minutes for line index 3.
						String datetime = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(System.currentTimeMillis());
						String[] dt = datetime.split(" ");
						sign.setLine(2, dt[0]);
						sign.setLine(3, dt[1]);
						sign.update(true);
						// Registered under the world's own name, which line index 1 now holds
						// too, so clicks find the sign under the same key.
						ri.sdb.addorremdb(sign, worldName, true);
						// Cancelling stops the player's typed lines from replacing the ones just
						// written with update(true).
						event.setCancelled(true);
					}
					else
					{
						// Each failure path drops the sign as an item, tells the player why, and
						// cancels the edit.
						event.getBlock().breakNaturally();
						pl.sendMessage(ChatColor.RED+ri.logo+" Unknown world! ("+line2+")");	
						event.setCancelled(true);
					}
				}
				else
				{
					event.getBlock().breakNaturally();
					pl.sendMessage(ChatColor.RED+ri.logo+" Write a existing world on line 2!!!");	
					event.setCancelled(true);
				}
			}
			else
			{
				event.getBlock().breakNaturally();
				pl.sendMessage(ChatColor.RED+ri.logo+" " + ri.Msg_Noperm);
				event.setCancelled(true);
			}
		}
	
		
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onplayermove(PlayerMoveEvent event) 
	{
		Player pl = event.getPlayer();
		String pn = pl.getName();
		
		// Any movement between the two clicks therefore cancels a pending break or regen for
		// players holding the permission.
		if(pl.hasPermission("ri.createsign"))
		{
			if(confirmSign_broke.containsKey(pn))
			{
				pl.sendMessage(ChatColor.RED+ri.logo+" Cancel.");
				confirmSign_broke.remove(pn);
			}
			if(confirmSign_regen.containsKey(pn))
			{
				pl.sendMessage(ChatColor.RED+ri.logo+" Cancel.");
				confirmSign_regen.remove(pn);
			}
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onsignuse(PlayerInteractEvent event) 
	{
		if(event.getClickedBlock() == null)
		{
			return;
		}
		
		// Compared by material name, so both standing and wall signs are handled here.
		String bn = event.getClickedBlock().getType().name();
		
		Player pl = event.getPlayer();
		String pn = pl.getName();
		
		String action = event.getAction().name();
		
		if(bn.equals("SIGN_POST") || bn.equals("WALL_SIGN"))
		{
			Sign sign = (Sign)event.getClickedBlock().getState();
			String line0 = sign.getLine(0);
			// Unlike creation, the header must match one of the two variants exactly, including
			// case.
			if(line0.equals(ri.Sign_line0_short) || line0.equals(ri.Sign_line0))
			{
				if(action.equals("LEFT_CLICK_BLOCK"))
				{
					if(pl.hasPermission("ri.createsign"))
					{
						// Second left click: unregister under the world named on line index 1, the
						// same key used at creation, then drop the sign.
						if(confirmSign_broke.containsKey(pn))
						{
							confirmSign_broke.remove(pn);
							String line2 = sign.getLine(1);
							ri.sdb.addorremdb(sign, line2, false);
							event.getClickedBlock().breakNaturally();
							pl.sendMessage(ChatColor.RED+ri.logo+" Sign broken!");
							return;
						}						
						
						// First left click only records the pending confirmation and asks the
						// player to click again.
						confsign cs = new confsign(sign, System.currentTimeMillis());
						confirmSign_broke.put(pn, cs);
						
						pl.sendMessage(ChatColor.YELLOW+ri.logo+" Are you sure to destroy this? LeftClick again on him!");
					}
					else
					{
						pl.sendMessage(ChatColor.RED+ri.logo+" " + ri.Msg_Noperm);
					}
					// Cancelled for everyone, so a left click on such a sign never starts breaking
					// it.
					event.setCancelled(true);
				}
			
				if(action.equals("RIGHT_CLICK_BLOCK"))
				{
					if(pl.hasPermission("ri.createsign") || pl.isOp())
					{	
						String line2 = sign.getLine(1);
						// A headed sign not yet registered is added on its first right click, and
						// its colour age is checked at once.
						if(!ri.sdb.isondb(sign, line2))
						{
							ri.sdb.addorremdb(sign, line2, true);
							pl.sendMessage(ChatColor.GREEN+ri.logo+" Sign added to the database!!!!");
							ri.vss.checkloca(sign.getLocation());
						}
						else 
						{
							if(confirmSign_regen.containsKey(pn))
							{
								confirmSign_regen.remove(pn);
								pl.sendMessage(ChatColor.AQUA+ri.logo+" Regen in progress...");
								
								// The regen command goes out as the clicking player, then the
								// confirm command follows 10 ticks later on the server's main
								// thread.
								final String cmd1 = "mv regen "+line2+" -s";
								final String cmd2 = "mvconfirm";
								
								pl.sendMessage("-> "+cmd1);
								ri.getServer().dispatchCommand(pl, cmd1);
								
								ri.getServer().getScheduler().scheduleSyncDelayedTask(ri, new Runnable()
								{ 
									public void run()
									{
										pl.sendMessage("-> "+cmd2);
										ri.getServer().dispatchCommand(pl, cmd2);
									};
								}, 10L);
								
								return;				
							}
		
							// First right click on a registered sign only parks the confirmation
							// for the regen.
							confsign cs = new confsign(sign, System.currentTimeMillis());
							confirmSign_regen.put(pn, cs);
							
							pl.sendMessage(ChatColor.YELLOW+ri.logo+" Are you sure to regen the world "+line2+"? RightClick again on this sign!");
							
						}
					}
					event.setCancelled(true);
				}
			}
		}
	}
	
	/**
	 * Holds the sign and the millisecond time of a player's first confirming click.
	 */
	class confsign
	{
		public Sign s;
		public Long time;
		
		public confsign(Sign s, Long time)
		{
			this.s = s;
			this.time = time;
		}
		
		public Sign getSign(){return s;}
		public Long getTime(){return time;}
	}

}
