/*
 * Fades regeneration highlights: for each registered sign that is still present and tagged,
 * colour-marked date and time lines older than ri.DeleteColorAfterDays are rewritten without the
 * colour.
 */
package org.norvetra.regeninfos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;

public class VerifySigns {
	
	private RegenInfos ri;
	public VerifySigns(RegenInfos ri){
		this.ri = ri;
	}

	public void checkallsigns(){
		
		Map<String, HashSet<Location>> Ris = ri.sdb.RegenInfoSign;
		long ltime = System.currentTimeMillis();
		DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		try{
			for(String sr : Ris.keySet()){
				if(!sr.equals("")){
					HashSet<Location> locs = Ris.get(sr);
					if(locs != null){
						for(Location lo : locs){
							if(lo != null){
								try{
									if(lo.getBlock().getType().equals(Material.SIGN_POST) || lo.getBlock().getType().equals(Material.WALL_SIGN)){
										Sign ss = (Sign)lo.getBlock().getState();
										
										if(ss.getLine(0).equalsIgnoreCase(ri.Sign_line0)){
											String col = ri.sdb.NewRegenDateColor.toString();
											String line3_4 = ss.getLine(2)+" "+ss.getLine(3);
											// only colored dates mark a recent regeneration
											if(line3_4.contains(col)){
												// The colour code prefixes both lines, so replacing
												// every occurrence leaves plain "dd/MM/yyyy HH:mm"
												// text that the shared format can parse.
												line3_4=line3_4.replace(col, "");
												long stime = format.parse(line3_4).getTime();
												long age = ltime - stime;
												// The age is truncated to whole days; for example,
												// 6.5 days gives 6, which is greater than the
												// default of 5, so the colour is removed, while
												// exactly 5 full days keeps it.
												int days = (int)(age / (1000*60*60*24));
												if(days > ri.DeleteColorAfterDays){
													String[] li3_4 = line3_4.split(" ");
													ss.setLine(2, li3_4[0]);
													ss.setLine(3, li3_4[1]);
													ss.update(true);
												}
											}
										}
									}
								}catch(Exception e){
									// skip signs that cannot be read or parsed
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
		}
		
	}


}
