/*
 * Holds, per world name, the set of sign locations to restamp, and persists it to db.sign in the
 * plugin data folder. initFileVariables must run first because every file method uses FileSigns.
 * checkfile(true) schedules readfile and raises RiOnLoad so that no write happens until the read
 * is done; checkfile(false) writes the map straight away. When a world is regenerated,
 * FindAllSignAssociated stamps each of its signs with the current time in NewRegenDateColor, and
 * VerifySigns later strips that colour.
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

public class SignDatabase {
	
	private RegenInfos ri;
	public SignDatabase(RegenInfos ri){
		this.ri = ri;
	}

	/**
	 * Static flag that is true while a scheduled read is pending; writefile does nothing while it
	 * is set, so the file is not overwritten from a map that has not been filled yet.
	 */
	static boolean RiOnLoad = false; 
	private File FileSigns;
	public ChatColor NewRegenDateColor = ChatColor.AQUA;
	HashMap<String, HashSet<Location>> RegenInfoSign = new HashMap<String, HashSet<Location>>();
	
	/**
	 * An unknown world yields an empty set, so nothing is updated. All signs in one batch share a
	 * single timestamp.
	 */
	public void FindAllSignAssociated(String world){
		HashSet<Location> los = new HashSet<Location>();
		if(RegenInfoSign.get(world) != null){
			los = RegenInfoSign.get(world);
		}
		
		if(los.size()>0){
	        String datetime = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(System.currentTimeMillis());
			for(Location lo:los){
				UpdateSign(lo,datetime);
			}
		}
		return;
	}
	
	/**
	 * The block may have changed since registration, so it is stamped only if it is still a sign
	 * carrying the full tag. The colour prefix on both lines is what VerifySigns later looks for.
	 */
	public void UpdateSign(Location loc,String datetime){
		String bn = loc.getBlock().getType().name();
		if(bn.equals("WALL_SIGN") || bn.equals("SIGN_POST")){
			Sign sign = (Sign)loc.getBlock().getState();
			String line0 = sign.getLine(0);
			if(line0.equalsIgnoreCase(ri.Sign_line0)){
		        String[] dt = datetime.split(" ");
		        sign.setLine(2, this.NewRegenDateColor+dt[0]);
		        sign.setLine(3, this.NewRegenDateColor+dt[1]);
		        sign.update(true);
			}
		}
		return;
	}
	
	public boolean isondb(Sign sign,String world){
		HashSet<Location> ss = new HashSet<Location>();
        if(RegenInfoSign.get(world) != null)
        	ss = RegenInfoSign.get(world);
        return ss.contains(sign.getLocation());
	}
	
	/**
	 * The map is written only when the set actually changed. Removing the last location leaves an
	 * empty set under the key, and a remove for an unknown world stores nothing.
	 */
	public void addorremdb(Sign sign,String world,boolean add){
		
        HashSet<Location> ss = new HashSet<Location>();
        if(RegenInfoSign.get(world) != null)
        	ss = RegenInfoSign.get(world);
        Location s = sign.getLocation();
        boolean ch = false;
        if(add && (!ss.contains(s))){
        	ch = true;
        	ss.add(s);
        }else if(!add && ss.contains(s)){
        	ch = true;
        	ss.remove(s);
        }
        if(ch)
        	RegenInfoSign.put(world,ss);
        return;
	}
	
	public void initFileVariables()
	{                
		File dir = ri.getDataFolder();
		FileSigns = new File(dir, "db.sign");
	}

	public void writefile(Map<String, HashSet<Location>> Rg2)
	{
		
		// A write needs an existing file, no pending read and a non-empty map; with an empty map
		// the previous file contents stay as they are.
		if(FileSigns.exists()){
			if(!RiOnLoad){
				if(Rg2.size()>0){
					PrintWriter out = null;
					ri.log.info("Writing File...");
					boolean error = false;
					int count = 0;
					try {
						// Passing false truncates the file. Its format is a header line starting
						// with "#", then one "key;world;x;y;z" line per sign.
						out = new PrintWriter(new BufferedWriter(new FileWriter(FileSigns, false)));
						out.write("#Signs stock here, dont delete please!");
						out.println();
						for(String sr : Rg2.keySet()){
							if(!sr.equals("")){
								HashSet<Location> locs = Rg2.get(sr);
								if(locs != null){
									for(Location ss : locs){
										if(ss != null){
											try{
												// The map key and the location's own world name are
												// both written: readfile resolves the location from
												// field 2 and files it under field 1.
												out.write(sr+";"+ss.getWorld().getName()+";"+ss.getX()+";"+ss.getY()+";"+ss.getZ());
												out.println();
												count++;
											}catch(Exception e){
												ri.log.severe("Error at line "+(count+1));
											}
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						error = true;
						ri.log.severe(MessageFormat.format("Error in writing signs to {0} [{1}]!", FileSigns.getName(),ex));
					} finally {
						close(out);
						if(!error)
							ri.log.info("Writed "+count+" sign(s) to the database file!");
					}
				}
			}
		}
		return;
	}

	public void readfile()
	{
		// A file of 48 bytes or less is treated like a missing one and only clears RiOnLoad.
		if (FileSigns.exists() && FileSigns.length()>48) {
			ri.log.info("Reading File... ("+FileSigns.length()+")");
			BufferedReader b = null;
			int count = 0;
			boolean error = false;
			try {
				String strLine;
				b = new BufferedReader(new FileReader(FileSigns));
				strLine = b.readLine();
				while (strLine != null) {
					if (!strLine.startsWith("#")) {
						try{
							String[] fs = strLine.split(";");
							// A line with fewer than five fields or a non-numeric coordinate
							// throws, is logged by the inner catch, and reading continues with the
							// next line.
							Location lo = new Location(ri.getServer().getWorld(fs[1]),Double.parseDouble(fs[2]),Double.parseDouble(fs[3]),Double.parseDouble(fs[4]));
							if(lo.getBlock().getType().equals(Material.WALL_SIGN) || lo.getBlock().getType().equals(Material.SIGN_POST)){
								Sign sign = (Sign) lo.getBlock().getState();
								if(sign != null)
									if(sign.getLine(0).equalsIgnoreCase(ri.Sign_line0)){
										addorremdb(sign, fs[0],true);
										count++;
									}
							}
						}catch (Exception ex) {
							ri.log.severe(MessageFormat.format("Invalid block in file.  Please delete {0}", FileSigns.getName()));
						}
					}
					strLine = b.readLine();
				}
			} catch (Exception ex) {
				error = true;
				ri.log.severe(MessageFormat.format("Problem reading from {0}.  Please delete it.", FileSigns.getName()));
			} finally {
				close(b);
				if(!error)
					ri.log.info("Readed "+count+" sign(s) from the database file!");
				// RiOnLoad is cleared in finally, so writes are allowed again even after a read
				// error.
				RiOnLoad = false;
			}
		}else{
			ri.log.info("File are empty!");
			RiOnLoad = false;
		}
		return;
	}

	public void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ex) {
				ri.log.warning(MessageFormat.format("Failure to close a file stream, {0} ", ex));
			}
		}
	}
	
	/**
	 * Creates the data folder and db.sign if they are missing. If the folder cannot be created,
	 * the plugin is disabled. OnEnable true schedules readfile 20 ticks later; false writes the
	 * current map immediately.
	 */
	public void checkfile(final boolean OnEnable){		
		boolean firstrun = false;
		try {
			if (!ri.getDataFolder().exists()) {
				firstrun = true;
				try {
					verifyFileCreation(ri.getDataFolder().mkdirs(), ri.getDataFolder());
				} catch (Exception ex) {
					ri.log.severe(MessageFormat.format("Couldn't create plugins/RegenInfos folder {0}", ex));
					ri.getServer().getPluginManager().disablePlugin(ri);
				}
			}
			if (!FileSigns.exists()) {
				try {                         
					verifyFileCreation(FileSigns.createNewFile(), FileSigns);
				} catch (Exception ex) {
					ri.log.severe(MessageFormat.format("Unable to create log file, {0}", ex));
				}
			}
			if (firstrun) 
				ri.log.info("File created!");
			if(FileSigns.exists()){
				if(OnEnable){
					RiOnLoad = true;
					ri.getServer().getScheduler().scheduleSyncDelayedTask(ri, new Runnable() {  
						@Override
						public void run() {  
							readfile();
						}  
					}, 20L);
				}else{
					writefile(RegenInfoSign);
				}
			}
		}catch(Exception ex){
			ri.log.severe(MessageFormat.format("Error bizarre!, {0}", ex));
		}
	}

	/**
	 * A failed creation is only logged; callers carry on and check exists() themselves.
	 */
	public void verifyFileCreation(boolean created, File file) {
		if (!created) {
			ri.log.severe(MessageFormat.format("Failed to create {0}!", file.getName()));
		}
	}
	
}
