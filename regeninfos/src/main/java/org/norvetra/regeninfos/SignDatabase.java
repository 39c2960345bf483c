/*
 * Keeps an in-memory registry of sign locations keyed by world name and persists it to "db.sign"
 * in the plugin data folder. initFileVariables must run first, since the read, write and check
 * methods all use FileSigns. checkfile creates the folder and file when needed, then either
 * schedules readfile 20 ticks later (on load) or writes the map out. The static RiOnLoad flag
 * makes writefile do nothing while a read is pending, until readfile clears it.
 * FindAllSignAssociated and UpdateSign rewrite date lines in NewRegenDateColor, which VerifySigns
 * strips once old.
 */
package org.norvetra.regeninfos;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;

public class SignDatabase
{
	private RegenInfos ri;

	public SignDatabase(RegenInfos ri) 
	{
		this.ri = ri;
	}
	
	/**
	 * Static, so the pending-read state is shared by every instance of this class.
	 */
	static boolean RiOnLoad = false;
	
	private File FileSigns;
	
	/**
	 * Colour prefix that marks a date as a fresh regen; VerifySigns looks for it to decide whether
	 * to strip it.
	 */
	public ChatColor NewRegenDateColor = ChatColor.AQUA;
	
	/**
	 * Key is the world name written on a sign's line index 1; the value is the set of sign block
	 * locations, matched by Location equality.
	 */
	HashMap<String, HashSet<Location>> RegenInfoSign = new HashMap<String, HashSet<Location>>();
	
	/**
	 * One timestamp is computed and written to every registered sign of the world; a world with no
	 * entry changes nothing.
	 */
	public void FindAllSignAssociated(String world)
	{
		HashSet<Location> los = new HashSet<Location>();
		if(RegenInfoSign.get(world) != null)
		{
			los = RegenInfoSign.get(world);
		}
		if(los.size() > 0)
		{
			String datetime = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(System.currentTimeMillis());
			for(Location lo: los)
			{
				UpdateSign(lo, datetime);
			}
		}
	
	}
	
	public void UpdateSign(Location loc, String datetime)
	{
		String bn = loc.getBlock().getType().name();
		if(bn.equals("WALL_SIGN") || bn.equals("SIGN_POST"))
		{
			Sign sign = (Sign)loc.getBlock().getState();
			String line0 = sign.getLine(0);
			if(line0.equalsIgnoreCase(ri.Sign_line0))
			{
				// Each half of "dd/MM/yyyy HH:mm" gets the colour code in front, for example the
				// colour code followed by the time on line index 3.
				String[] dt = datetime.split(" ");
				sign.setLine(2, NewRegenDateColor+dt[0]);
				sign.setLine(3, NewRegenDateColor+dt[1]);
				sign.update(true);
			}
		}
	}
	
	/**
	 * A world with no entry is checked against an empty set, so the result is false.
	 */
	public boolean isondb(Sign sign, String world)
	{
		HashSet<Location> ss = new HashSet<Location>();
		if(RegenInfoSign.get(world) != null)
		{
			ss = RegenInfoSign.get(world);
		}
		return ss.contains(sign.getLocation());
	}
	
	/**
	 * Adding under an unknown world creates its set; the map is only updated on a real change, and
	 * a set emptied by removals stays in the map.
	 */
	public void addorremdb(Sign sign, String world, boolean add)
	{
		HashSet<Location> ss = new HashSet<Location>();
		if(RegenInfoSign.get(world) != null)
		{
			ss = RegenInfoSign.get(world);
		}
		Location s = sign.getLocation();
		boolean ch = false;
		if(add){if(!ss.contains(s)){ch = true; ss.add(s);}}
		else
		{
			if(ss.contains(s)){ch = true; ss.remove(s);}
		}
		if(ch)
		{
			RegenInfoSign.put(world, ss);
		}
	}
	
	public void initFileVariables()
	{
		FileSigns = new File(ri.getDataFolder(), "db.sign");
	}
	
	
	public void writefile(Map<String, HashSet<Location>> signs)
	{
		// Nothing is written while a read is pending or when the map is empty, so the file then
		// keeps its previous contents.
		if(FileSigns.exists() && !RiOnLoad)
		{
			if(signs.size() > 0)
			{
				PrintWriter out = null;
				ri.log.info("Writing File...");
				boolean error = false;
				int count = 0;
				try 
				{
					// Opened with append false, so the whole file is replaced by the current map.
					out = new PrintWriter(new BufferedWriter(new FileWriter(FileSigns, false)));
					out.write("#Signs stock here, dont delete please!");
					out.println();
					for(String sr: signs.keySet())
					{
						if(!sr.equals(""))
						{
							HashSet<Location> locs = signs.get(sr);
							if(locs != null)
							{
								for(Location ss: locs)
								{
									if(ss != null)
									{
										try 
										{
											// One record per line as key;world;x;y;z, where the
											// key is the registry name and the second field is the
											// location's own world, for example
											// "name;world;10.0;64.0;-3.0".
											out.write(sr+";"+ss.getWorld().getName()+";"+ss.getX()+";"+ss.getY()+";"+ss.getZ());
											out.println();
											count += 1;
										} 
										catch (Exception e)
										{
											// A failing record is logged and skipped; the reported
											// number counts records, not the header line.
											ri.log.severe("Error at line "+(count+1));
										}
									}
								}
							}
						}
					}
				} 
				catch (Exception ex) 
				{
					error = true;
					ri.log.severe(MessageFormat.format("Error in writing signs to {0} [{1}]!", FileSigns.getName(), ex));
				} 
				finally 
				{				
					 close(out);
					 if(!error)
					 {
						 ri.log.info("Writed "+count+" sign(s) to the database file!");
					 }
				}
			
			}
		}
	}
	
	public void readfile()
	{
		// Files of 48 bytes or fewer are treated as empty and not parsed.
		if(FileSigns.exists() && FileSigns.length() > 48)
		{
			 ri.log.info("Reading File... ("+FileSigns.length()+")");
			 BufferedReader b = null;
			 int count = 0;
			 boolean error = false;
			 try 
			 {
				 b = new BufferedReader(new FileReader(FileSigns));
				 for (String strLine = b.readLine(); strLine != null; strLine = b.readLine()) 
				 {
					 if(!strLine.startsWith("#"))
					 {
						 try 
						 {
							 // A malformed line is caught and logged on its own, so the remaining
							 // lines are still read.
							 String[] fs = strLine.split(";");
							 Location lo = new Location(ri.getServer().getWorld(fs[1]), Double.parseDouble(fs[2]),Double.parseDouble(fs[3]), Double.parseDouble(fs[4]));
							 if(lo.getBlock().getType().equals(Material.WALL_SIGN) || lo.getBlock().getType().equals(Material.SIGN_POST))
							 {
								 Sign sign = (Sign) lo.getBlock().getState();
								 
								 if(sign != null)
								 {
									// Records whose block is no longer a sign with the header are
									// dropped, and the next write leaves them out of the file.
									if(sign.getLine(0).equalsIgnoreCase(ri.Sign_line0))
									{ 
									   addorremdb(sign, fs[0], true);
									   count += 1;
									}
								 }
							 }
						 } 
						 catch (Exception ex) 
						 {
							 ri.log.severe(MessageFormat.format("Invalid block in file.  Please delete {0}", FileSigns.getName()));
						 }
					 }
				 }
			 } 
			 catch (Exception ex) 
			 {
				 error = true;
				 ri.log.severe(MessageFormat.format("Problem reading from {0}.  Please delete it.", FileSigns.getName()));
			 } 
			 finally 
			 {
				 close(b);
				 if(!error)
				 {
					 ri.log.info("Readed "+count+" sign(s) from the database file!");
				 }
			 }
		}
		else
		{
			ri.log.info("File are empty!");
		}
		
		// Cleared on every path, including an empty file, so writes resume after any read.
		RiOnLoad = false;
	}
	
	public void close(Closeable stream) 
	{
        if (stream != null)
        {
            try 
            {
                stream.close();
            } 
            catch (Exception ex) 
            {
                ri.log.warning(MessageFormat.format("Failure to close a file stream, {0} ", ex));
            }
        }
    }
    
	
	public void checkfile(boolean OnLoad)
	{
		boolean firstrun = false;
		try{
		if (!ri.getDataFolder().exists()) 
		{
            firstrun = true;
            try 
            {
                verifyFileCreation(ri.getDataFolder().mkdirs(), ri.getDataFolder());
            } 
            catch (Exception ex) 
            {
            	ri.log.severe(MessageFormat.format("Couldn't create plugins/RegenInfos folder {0}", ex));
            	ri.getServer().getPluginManager().disablePlugin(ri);
            }
		}
    
        if (!FileSigns.exists()) 
        {
            try 
            {
                verifyFileCreation(FileSigns.createNewFile(), FileSigns);
            } 
            catch (Exception ex) 
            {
            	ri.log.severe(MessageFormat.format("Unable to create log file, {0}", ex));
            }
        }
        
        if(firstrun){ri.log.info("File created!");}
        
        if(FileSigns.exists())
        {
        	if(OnLoad)
        	{
        		RiOnLoad = true;
        		// The read runs on the main thread 20 ticks later; until then RiOnLoad turns
        		// writefile into a no-op.
        		ri.getServer().getScheduler().scheduleSyncDelayedTask(ri, new Runnable()
        		{ 
        			public void run()
        			{ 
        				readfile(); 
        			};
        		}, 20L);
        	}
        	else
        	{
        		writefile(RegenInfoSign);
        	}    
        }
		}
		catch(Exception ex)
		{
			ri.log.severe(MessageFormat.format("Error bizarre!, {0}", ex));
		}
	}
	
	
	/**
	 * Only logs a failed creation; callers continue as if it had worked.
	 */
	public void verifyFileCreation(boolean created, File file) 
	{
        if (!created)
        {
        	ri.log.severe(MessageFormat.format("Failed to create {0}!", file.getName()));
        }
	}

}
