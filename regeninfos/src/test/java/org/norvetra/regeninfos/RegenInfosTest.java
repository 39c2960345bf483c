package org.norvetra.regeninfos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Console;

/**
 * Starts the plugin as the console does: the server stand-in loads it from its plugin.yml, then
 * the test types the console's verbs and reads what they print.
 */
class RegenInfosTest
{
	/**
	 * JUnit gives each test a new folder, and the server uses it as its world container, so the
	 * plugin's data folder and db.sign end up inside it.
	 */
	@TempDir
	File dir;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private Console console;

	private String start(boolean multiverse) throws Exception
	{
		console = new Console(new Server(dir, new PrintStream(bytes, true, "UTF-8")), multiverse, new File("target/classes"));
		console.start();
		return run();
	}

	/** Starts with Multiverse-Core, op alice and a world mining; the pending read has run. */
	private void started() throws Exception
	{
		start(true);
		// Twenty ticks let the delayed read run before mining exists; op gives alice every
		// permission, and seed 42 is what later tests compare against.
		run("tick 20", "op alice", "world mining 42");
	}

	private String run(String... lines)
	{
		for(String line: lines)
		{
			console.exec(line);
		}
		String out = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		bytes.reset();
		return out;
	}

	private File dbFile()
	{
		return new File(dir, "plugins/RegenInfos/db.sign");
	}

	private String db() throws Exception
	{
		return new String(Files.readAllBytes(dbFile().toPath()), StandardCharsets.UTF_8);
	}

	/** "date|time" of now less the days, each with the aqua colour when asked. */
	private static String date(int daysAgo, boolean aqua)
	{
		String col = aqua ? "\u00a7b" : "";
		// The L keeps the day arithmetic in long; five days subtracts 432000000 ms from now before
		// formatting and splitting at the single space.
		String[] dt = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(System.currentTimeMillis() - daysAgo * 86400000L).split(" ");
		return col + dt[0] + "|" + col + dt[1];
	}

	@Test
	void startWithMultiverseHooksAndReadsTheFile20TicksLater() throws Exception
	{
		String out = start(true);
		assertTrue(out.contains("Multiverse-Core hooked"));
		assertTrue(dbFile().exists());
		// After 19 ticks the read has not run; the 20th tick triggers it, and the file is reported
		// empty.
		assertFalse(run("tick 19").contains("File are empty!"));
		assertTrue(run("tick").contains("File are empty!"));
	}

	@Test
	void startWithoutMultiverseDisablesThePlugin() throws Exception
	{
		assertTrue(start(false).contains("Multiverse-Core not found, plugin disabled!"));
		// Commands reach only enabled plugins, so the disabled plugin's mvri is unknown.
		assertTrue(run("mvri").contains("Unknown command"));
	}

	@Test
	void mvriShowsTheVersionToConsoleAndPlayers() throws Exception
	{
		started();
		assertTrue(run("mvri").contains("[MvRi] Regen infos v1.0 from"));
		assertTrue(run("as bob mvri").contains("[bob] [MvRi] Regen infos v1.0 from"));
	}

	@Test
	void creatingASignRewritesAndRegistersIt() throws Exception
	{
		started();
		// The lower-case marker is accepted; the sign is expected to read [RegenInfos], keep the
		// world name, and show today's uncoloured date in place of x and y.
		assertTrue(run("place alice world 0 64 0 wall [ri]|mining|x|y").contains("[alice] \u00a72[MvRi] Sign created for world \u00a7amining!"));
		assertEquals("WALL_SIGN [RegenInfos]|mining|" + date(0, false), run("look world 0 64 0").trim());
		// stop disables the plugin, which writes the file; each entry is the regen world, the
		// sign's world and its coordinates as doubles.
		run("stop");
		assertTrue(db().contains("mining;world;0.0;64.0;0.0"));
	}

	@Test
	void creationIsRefusedAndTheSignBroken() throws Exception
	{
		started();
		assertTrue(run("place carol world 0 64 0 wall [RegenInfos]|mining||").contains("[carol] \u00a7c[MvRi] You dont have any perm to do that!!!!"));
		assertTrue(run("place alice world 1 64 0 post [Ri]|||").contains("\u00a7c[MvRi] Write a existing world on line 2!!!"));
		assertTrue(run("place alice world 2 64 0 post [Ri]|nowhere||").contains("\u00a7c[MvRi] Unknown world! (nowhere)"));
		for(int x = 0; x < 3; x++)
		{
			assertEquals("AIR", run("look world " + x + " 64 0").trim());
		}
	}

	@Test
	void aMarkerWallSignCannotBeBrokenByHand() throws Exception
	{
		started();
		run("place alice world 0 64 0 wall [Ri]|mining||");
		assertTrue(run("break alice world 0 64 0").contains("Breaking was cancelled."));
		assertTrue(run("look world 0 64 0").startsWith("WALL_SIGN [RegenInfos]"));
	}

	@Test
	void removingASignTakesASecondLeftClick() throws Exception
	{
		started();
		run("place alice world 0 64 0 wall [Ri]|mining||", "place alice world 1 64 0 wall [Ri]|mining||");
		assertTrue(run("left alice world 0 64 0").contains("Are you sure to destroy this?"));
		assertTrue(run("left alice world 0 64 0").contains("[alice] \u00a7c[MvRi] Sign broken!"));
		assertEquals("AIR", run("look world 0 64 0").trim());
		run("stop");
		String db = db();
		assertFalse(db.contains("world;0.0;64.0;0.0"));
		assertTrue(db.contains("world;1.0;64.0;0.0"));
	}

	@Test
	void removalIsRefusedWithoutPermissionAndCancelledByMoving() throws Exception
	{
		started();
		run("place alice world 0 64 0 wall [Ri]|mining||");
		assertTrue(run("left dave world 0 64 0").contains("[dave] \u00a7c[MvRi] You dont have any perm to do that!!!!"));
		// This click arms the removal and the move cancels it, so the next left click asks again
		// instead of breaking.
		run("left alice world 0 64 0");
		assertTrue(run("move alice").contains("[alice] \u00a7c[MvRi] Cancel."));
		assertTrue(run("left alice world 0 64 0").contains("Are you sure to destroy this?"));
		assertTrue(run("look world 0 64 0").startsWith("WALL_SIGN"));
	}

	@Test
	void rightClickRegistersAnUnregisteredSign() throws Exception
	{
		started();
		// The sign verb writes text without firing any event, so the plugin does not yet know this
		// sign.
		run("sign world 5 64 0 post [RegenInfos]|mining||");
		assertTrue(run("right alice world 5 64 0").contains("[alice] \u00a7a[MvRi] Sign added to the database!!!!"));
		run("stop");
		assertTrue(db().contains("mining;world;5.0;64.0;0.0"));
	}

	@Test
	void aSecondRightClickRegeneratesTheWorldAndStampsTheSign() throws Exception
	{
		started();
		run("place alice world 0 64 0 wall [Ri]|mining||");
		assertTrue(run("right alice world 0 64 0").contains("Are you sure to regen the world mining? RightClick again on this sign!"));
		assertTrue(run("right alice world 0 64 0").contains("-> mv regen mining -s"));
		String out = run("tick 10");
		assertTrue(out.contains("World mining unloaded."));
		assertTrue(out.contains("World mining is a regenerated world!"));
		// The server prints each load with its seed; with -s the new seed is random, so 42 is not
		// expected.
		assertFalse(out.contains("seed 42"));
		assertEquals("WALL_SIGN [RegenInfos]|mining|" + date(0, true), run("look world 0 64 0").trim());
	}

	@Test
	void aWorldBackWithAnotherSeedStampsItsSigns() throws Exception
	{
		started();
		// Unloading keeps the world's blocks, so the sign is still there when mining comes back
		// with seed 43 instead of 42.
		run("place alice world 0 64 0 wall [Ri]|mining||", "unload mining", "world mining 43");
		assertEquals("WALL_SIGN [RegenInfos]|mining|" + date(0, true), run("look world 0 64 0").trim());
	}

	@Test
	void aWorldBackWithItsSeedOrNeverUnloadedIsNotStamped() throws Exception
	{
		started();
		run("place alice world 0 64 0 wall [Ri]|mining||", "unload mining", "world mining 42");
		run("sign world 1 64 0 wall [RegenInfos]|fresh||", "right alice world 1 64 0", "world fresh 5");
		assertFalse(run("look world 0 64 0", "look world 1 64 0").contains("\u00a7b"));
	}

	@Test
	void theTimerTakesTheColourOffAfterMoreThanFiveDays() throws Exception
	{
		started();
		run("sign world 0 64 0 wall [RegenInfos]|mining||", "sign world 1 64 0 wall [RegenInfos]|mining||");
		run("right alice world 0 64 0", "right alice world 1 64 0");
		run("sign world 0 64 0 wall [RegenInfos]|mining|" + date(6, true), "sign world 1 64 0 wall [RegenInfos]|mining|" + date(5, true));
		run("tick 10000");
		// Six days is more than five, so the colour goes; exactly five days keeps it.
		assertEquals("WALL_SIGN [RegenInfos]|mining|" + date(6, false), run("look world 0 64 0").trim());
		assertEquals("WALL_SIGN [RegenInfos]|mining|" + date(5, true), run("look world 1 64 0").trim());
	}

	@Test
	void signsAreSavedOnDisableAndReadBackOnEnable() throws Exception
	{
		started();
		run("place alice world 0 64 0 wall [Ri]|mining||", "reload");
		assertTrue(db().contains("mining;world;0.0;64.0;0.0"));
		assertTrue(run("tick 20").contains("Readed 1 sign(s) from the database file!"));
		assertTrue(run("left alice world 0 64 0", "left alice world 0 64 0").contains("Sign broken!"));
	}

	@Test
	void readingDropsLostSignsAndBadLinesAndWaitsBeforeWriting() throws Exception
	{
		started();
		run("place alice world 0 64 0 wall [Ri]|mining||", "place alice world 1 64 0 wall [Ri]|mining||", "reload");
		FileWriter w = new FileWriter(dbFile(), true);
		w.write("mining;world;1.0;oops\n");
		w.close();
		// This reload follows the previous one with no tick between them, so the pending read has
		// not run yet.
		run("place alice world 2 64 0 wall [Ri]|mining||", "reload");
		// The file is left as it was: the bad line stays and the third sign is not written.
		String pending = db();
		assertTrue(pending.contains("oops"));
		assertFalse(pending.contains("world;2.0;64.0;0.0"));
		// The sign at x 1 loses its marker, so its stored entry no longer points at a marker sign.
		run("sign world 1 64 0 wall Hello|||");
		String out = run("tick 20");
		assertTrue(out.contains("Invalid block in file."));
		// Only the sign at x 0 survives the read; the bad line and the unmarked sign are dropped.
		assertTrue(out.contains("Readed 1 sign(s) from the database file!"));
		run("stop");
		String db = db();
		assertTrue(db.contains("world;0.0;64.0;0.0"));
		assertFalse(db.contains("world;1.0;64.0;0.0"));
		assertFalse(db.contains("oops"));
	}
}
