/*
 * Removes the regen highlight colour from registered signs once their date is older than
 * DeleteColorAfterDays. checkallsigns walks every location in the shared registry and calls
 * checkloca on each, logging any one failure without stopping the rest. checkloca is also called
 * directly when a sign is first added by a right click.
 */
package org.norvetra.regeninfos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;

public class VerifySigns 
{
	private RegenInfos ri;
	
	public VerifySigns(RegenInfos ri) {this.ri = ri;}
	
	public void checkallsigns()
	{
		Map<String, HashSet<Location>> Ris = ri.sdb.RegenInfoSign;
		try 
		{
			for(String sr: Ris.keySet())
			{
				if(!sr.equals(""))
				{
					HashSet<Location> locs = Ris.get(sr);
					 if(locs != null)
					 {
						 for(Location lo: locs)
						 {
							// One sign that fails is logged and the others are still checked.
							try
							{
								checkloca(lo);
							}
							catch (Exception e)
							{
								ri.log.severe("Error checking a sign, " + e);
							}
						 }
					 }
				}
			}
					
		} 
		catch (Exception e) {} 
	}
	
	public void checkloca(Location lo)
	{
		if(lo != null)
		{
			long ltime = System.currentTimeMillis();
			 
			DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			 
			if(lo.getBlock().getType().equals(Material.SIGN_POST) || lo.getBlock().getType().equals(Material.WALL_SIGN))
			{
				Sign ss = (Sign) lo.getBlock().getState();
				if(ss.getLine(0).equalsIgnoreCase(ri.Sign_line0))
				{
					String col = ri.sdb.NewRegenDateColor.toString();
					String line3_4 = ss.getLine(2)+" "+ss.getLine(3);
					// a colored date marks a recent regen; strip the color once it is old enough
					if(line3_4.contains(col))
					{
						// Removing the colour leaves plain "dd/MM/yyyy HH:mm" text that the format
						// can parse.
						line3_4 = line3_4.replace(col, "");
						// If parsing fails stime stays 0, so the age becomes the whole current
						// epoch time and the colour is removed.
						long stime = 0;
						try 
						{
							stime = format.parse(line3_4).getTime();
						} 
						catch (Exception e) 
						{
						}
						long age = ltime-stime;
						// Whole days by integer division; an age of 3.5 days gives 3, which strips
						// the colour only when DeleteColorAfterDays is below 3.
						int days = (int) (age/86400000L);
						if(days > ri.DeleteColorAfterDays)
						{
							String[] li3_4 = line3_4.split(" ");
							ss.setLine(2, li3_4[0]);
							ss.setLine(3, li3_4[1]);
							ss.update(true);
						}
					}	
				}
			}
		}
	}

}
