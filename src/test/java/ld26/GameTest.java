/*
 * Drives the real Game the way a player would: keys go through keyPressed and keyReleased, frames
 * are stepped with the private tick method, and private fields and methods are reached by name
 * through reflection. The helpers build on each other. game() embeds and focuses a Game, play()
 * walks the menu into a mode, and stick() or layGroupOverRing() then rebuild the level state by
 * hand before the frames that the assertions depend on. Every helper works on the test thread, so
 * each frame and key runs in a fixed order with no game loop running alongside, except in the two
 * tests that call start.
 */
package ld26;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import ld26.elements.KeyHole;
import ld26.elements.Mode;
import ld26.entities.Block;
import ld26.entities.Player;
import ld26.entities.PolygonEntity;
import ld26.utils.StringAdapter;
import ld26.utils.Utils;

/**
 * The jobs, through the real Game: keys go to keyPressed, frames are ticked one by one, and state
 * with no getter is read by reflection.
 */
public class GameTest
{
	/**
	 * The coordinate at which the tests find a block that has been held against the top or left
	 * edge for 300 frames.
	 */
	private static final int MD = 22;

	/**
	 * A Game held by a container of the test's own, as an embedding caller holds it.
	 */
	private static Game game() throws Exception
	{
		Game game = new Game();

		game.setPreferredSize(new Dimension(Game.WIDTH, Game.HEIGHT));

		// The frame is packed but never shown, so pack lays the game out at its preferred
		// Game.WIDTH by Game.HEIGHT before initApplet runs.
		Frame frame = new Frame();

		frame.add(game);

		frame.pack();

		game.initApplet();

		// With no visible window no real focus event arrives, so focus is granted by hand;
		// lostFocusDimsTheFrameOnceAndPauses shows that an unfocused game stops its timer.
		game.focusGained(null);

		return game;
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(Game game, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on Game itself, not inherited ones. The
		// unchecked cast means a wrong type fails at the caller's assignment, not here.
		Field f = Game.class.getDeclaredField(name);

		f.setAccessible(true);

		return (T) f.get(game);
	}

	private static void set(Game game, String name, Object value) throws Exception
	{
		Field f = Game.class.getDeclaredField(name);

		f.setAccessible(true);

		f.set(game, value);
	}

	private static void call(Game game, String name, Object... args) throws Exception
	{
		// Methods are matched by name and argument count only, and every such match is invoked
		// with the same arguments.
		for (Method m : Game.class.getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);

				m.invoke(game, args);
			}
		}
	}

	private static void tick(Game game, int times) throws Exception
	{
		// Each call is one frame, run on the test thread.
		for (int i = 0; i < times; i++) call(game, "tick");
	}

	private static KeyEvent key(Game game, int code)
	{
		return new KeyEvent(game, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	private static void press(Game game, int... codes)
	{
		for (int code : codes)
		{
			// Press and release follow each other with no frame between them, so this is a tap;
			// the menu tests read the result without ticking.
			game.keyPressed(key(game, code));

			game.keyReleased(key(game, code));
		}
	}

	/**
	 * Holds the key down for a number of frames.
	 */
	private static void hold(Game game, int code, int frames) throws Exception
	{
		// The key stays down across the ticks, so movement counts frames: five frames of D move
		// the player 10 px, 2 px a frame.
		game.keyPressed(key(game, code));

		tick(game, frames);

		game.keyReleased(key(game, code));
	}

	private static Game play(Mode mode) throws Exception
	{
		Game game = game();

		// Story needs six spaces, since storyTurnsFiveIntroPagesThenPlaysPhaseOne finds the game
		// started only after the sixth. Endless needs RIGHT to choose it, one space to confirm and
		// one to leave the key screen.
		if (mode == Mode.STORY) press(game, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE,
				KeyEvent.VK_SPACE, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE);
		else press(game, KeyEvent.VK_RIGHT, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE);

		// The tests see started become true only after a frame.
		tick(game, 1);

		return game;
	}

	/**
	 * On a level-2 ring, which a group of two can't match, leaves one loose block and slides it
	 * towards the player from the east (dx 1) or the west (dx -1) until it touches, then lets a
	 * frame stick it.
	 */
	private static Block stick(Game game, int dx) throws Exception
	{
		set(game, "level", 2);
		call(game, "initGame");

		Player player = get(game, "player");

		List<Block> blocks = get(game, "blocks");

		Block b = blocks.get(0);

		// Only b is kept, so no other piece or decoy can stick during the coming frame.
		blocks.retainAll(List.of(b));

		// Starting 60 px away, which is more than the two 20 px radii added together, b begins
		// clear of the player and then steps 1 px at a time until the polygons first overlap.
		b.setX(player.getX() + dx * 60);
		b.setY(player.getY());

		while (!b.intersects(player)) b.increaseX(-dx);

		tick(game, 1);

		return b;
	}

	/**
	 * Puts the level's pieces on their key blocks, stuck to the player, and drops the decoys.
	 */
	private static void layGroupOverRing(Game game) throws Exception
	{
		KeyHole ring = get(game, "keyRing");

		List<Block> blocks = get(game, "blocks");

		List<PolygonEntity> group = get(game, "group");

		for (int i = 1; i < ring.size(); i++)
		{
			// This takes blocks.get(i) as the piece for key block i; index 0 is skipped because
			// the player stands on the centre block.
			Block b = blocks.get(i);

			b.setX(ring.get(i).getX());
			b.setY(ring.get(i).getY());

			b.stick();

			group.add(b);
		}

		// Decoys and spare pieces go, so the group's count equals the ring's size, as match
		// requires.
		blocks.retainAll(group);
	}

	private static int[] pixels(BufferedImage img)
	{
		// getRGB returns default ARGB values, so opaque pixels carry 0xFF alpha whatever the image
		// type.
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	private static int[] text(String s, int color)
	{
		// The expected label is built with the same adapter, scale and magenta background, so an
		// exact pixel comparison is possible.
		return pixels(Utils.toBufferedImage(StringAdapter.get().getString(s, 0xFFFF00FF, color,
				Game.TEXT_SCALE)));
	}

	private static BufferedImage render(Game game) throws Exception
	{
		BufferedImage img = new BufferedImage(Game.WIDTH, Game.HEIGHT, BufferedImage.TYPE_INT_RGB);

		Graphics2D g = img.createGraphics();

		call(game, "render", g);

		g.dispose();

		return img;
	}

	@Test
	public void startOpensTheMenuWindowAndPrintsFps() throws Exception
	{
		PrintStream out = System.out;

		ByteArrayOutputStream printed = new ByteArrayOutputStream();

		// Output is captured to check the fps lines and is restored in the finally block even if
		// start throws.
		System.setOut(new PrintStream(printed, true));

		Game game = new Game();

		try
		{
			game.init();

			game.focusGained(null);

			game.start();

			Thread.sleep(2500);
		}
		finally
		{
			game.stop();

			System.setOut(out);
		}

		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(game);

		assertEquals("Euler, Inc.", frame.getTitle());
		assertEquals(new Dimension(Game.WIDTH, Game.HEIGHT), game.getSize());

		// The whole output must consist of lines of the form "N fps"; the 2.5 s sleep gives the
		// loop time to print at least one.
		assertTrue(printed.toString(), printed.toString().matches("(?s)(\\d+ fps\\R)+"));

		// The chosen mode is drawn in red on the menu.
		int red = 0;

		// Alpha is masked off so that only the RGB value 0xAA0000 is counted.
		for (int c : pixels(render(game))) if ((c & 0xFFFFFF) == 0xAA0000) red++;

		assertTrue(red > 50);

		frame.dispose();
	}

	@Test
	public void arrowKeysChooseTheModeAndSpaceConfirms() throws Exception
	{
		Game game = game();

		press(game, KeyEvent.VK_UP);
		// tempMode is the highlighted choice and mode changes only on SPACE. RIGHT moves from
		// story to endless, DOWN from endless to credits and UP from credits to story, while UP
		// from endless and LEFT from story change nothing.
		assertEquals(Mode.STORY, get(game, "tempMode"));

		press(game, KeyEvent.VK_RIGHT);
		assertEquals(Mode.ENDLESS, get(game, "tempMode"));

		press(game, KeyEvent.VK_UP);
		assertEquals(Mode.ENDLESS, get(game, "tempMode"));

		press(game, KeyEvent.VK_DOWN);
		assertEquals(Mode.CREDITS, get(game, "tempMode"));

		press(game, KeyEvent.VK_UP);
		assertEquals(Mode.STORY, get(game, "tempMode"));

		press(game, KeyEvent.VK_LEFT, KeyEvent.VK_SPACE);
		assertEquals(Mode.STORY, get(game, "mode"));
	}

	@Test
	public void creditsGoBackWithSpaceOrEscape() throws Exception
	{
		Game game = game();

		// Both rounds use one game, so the second also shows that the menu works again after going
		// back.
		for (int back : new int[] { KeyEvent.VK_SPACE, KeyEvent.VK_ESCAPE })
		{
			press(game, KeyEvent.VK_DOWN, KeyEvent.VK_SPACE);
			tick(game, 1);
			assertEquals(Mode.CREDITS, get(game, "mode"));

			press(game, back);
			assertNull(get(game, "mode"));
		}
	}

	@Test
	public void storyTurnsFiveIntroPagesThenPlaysPhaseOne() throws Exception
	{
		Game game = game();

		press(game, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE,
				KeyEvent.VK_SPACE);
		tick(game, 1);
		assertFalse(get(game, "started"));

		press(game, KeyEvent.VK_SPACE);
		tick(game, 1);
		assertTrue(get(game, "started"));

		assertEquals(2, ((KeyHole) get(game, "keyRing")).size());
		// The first frame has already counted time down.
		assertTrue((double) get(game, "timer") < 26);
		assertArrayEquals(text("Phase 1", 0), pixels(get(game, "currentLevelImage")));
	}

	@Test
	public void endlessShowsTheKeysThenLevelOneWithAScore() throws Exception
	{
		Game game = game();

		press(game, KeyEvent.VK_RIGHT, KeyEvent.VK_SPACE);
		tick(game, 1);
		assertFalse(get(game, "started"));

		press(game, KeyEvent.VK_SPACE);
		tick(game, 1);
		assertTrue(get(game, "started"));

		assertArrayEquals(text("Level 1", 0), pixels(get(game, "currentLevelImage")));
		assertArrayEquals(text("Score: 0", 0x666666), pixels(get(game, "currentScoreImage")));
	}

	@Test
	public void groupMovesAndTurnsAsOneWithinTheMargins() throws Exception
	{
		Game game = play(Mode.STORY);

		Block b = stick(game, 1);

		Player player = get(game, "player");

		int dx = b.getX() - player.getX(), px = player.getX();

		// The stuck block keeps its offset while the group moves.
		hold(game, KeyEvent.VK_D, 5);
		assertEquals(px + 10, player.getX());
		assertEquals(dx, b.getX() - player.getX());

		// A quarter turn left takes the east block to the north, at the same distance.
		hold(game, KeyEvent.VK_LEFT, 45);
		// After 45 frames of 2 degrees the group has turned 90 degrees; the 1 px tolerance covers
		// rounding of the turned position.
		assertEquals(player.getX(), b.getX(), 1);
		assertEquals(player.getY() - dx, b.getY(), 1);

		// The leading block stops at the margin and the player stays dx below it, so the group
		// stops as one.
		hold(game, KeyEvent.VK_W, 300);
		assertEquals(MD, b.getY());
		assertEquals(MD + dx, player.getY(), 1);
	}

	@Test
	public void touchedBlockSticksToTheGroup() throws Exception
	{
		Game game = play(Mode.ENDLESS);

		Block b = stick(game, -1);

		List<PolygonEntity> group = get(game, "group");

		assertEquals(2, group.size());

		// West of the player means an angle of pi, with angles measured counter-clockwise on
		// screen.
		assertEquals(Math.PI, b.getPlayerAngle(), 1e-9);
	}

	@Test
	public void splitPushesBlocksOutwardAndKeepsThemOnScreen() throws Exception
	{
		Game game = play(Mode.STORY);

		Block b = stick(game, -1);

		Player player = get(game, "player");

		int d = player.getX() - b.getX();

		hold(game, KeyEvent.VK_A, 300);
		assertEquals(MD, b.getX());

		// The split waits while a frame holds the game's lock.
		Thread split = new Thread(() -> press(game, KeyEvent.VK_SPACE));

		// While the test holds the game's monitor the split cannot complete, so after the 300 ms
		// join the group still has two members.
		synchronized (game)
		{
			split.start();

			split.join(300);

			assertEquals(2, ((List<?>) get(game, "group")).size());
		}

		split.join();

		assertEquals(List.of(player), get(game, "group"));

		// Pushed past the left margin, the block is nudged back onto the screen.
		assertEquals(MD, b.getX());
		// A push of 1.3 times the distance would have left the block beyond the margin, so the
		// nudge is what put it back at MD.
		assertTrue(player.getX() - (int) (d * 1.3) < MD);

		b.rotateLeft();
		// Once split, turning no longer changes the block's angle around the player.
		assertEquals(Math.PI, b.getPlayerAngle(), 1e-9);
	}

	@Test
	public void matchedRingCompletesTheLevelAndTheNextHasOneMoreBlock() throws Exception
	{
		for (Mode mode : new Mode[] { Mode.STORY, Mode.ENDLESS })
		{
			Game game = play(mode);

			layGroupOverRing(game);

			tick(game, 2);

			int points = get(game, "endlessPoints");

			assertEquals(mode == Mode.STORY ? "Phase 1 completed."
					: "Level 1 completed (+" + points + " points).", get(game, "message"));

			// Endless adds level x time left x 10: about 26 seconds were left.
			if (mode == Mode.ENDLESS) assertEquals(258, points, 3);

			assertEquals(3, ((KeyHole) get(game, "keyRing")).size());
			// The new level's timer stays at exactly 52 while the completion message is up.
			assertEquals(52.0, (double) get(game, "timer"), 0);

			set(game, "waitFor", 0L);
			tick(game, 2);

			assertNull(get(game, "message"));
			assertTrue((double) get(game, "timer") < 52);
		}
	}

	@Test
	public void lapsedTimerEndsTheGameAndSpaceGoesBack() throws Exception
	{
		Game game = play(Mode.ENDLESS);

		set(game, "timer", -0.01);
		tick(game, 1);

		assertTrue(get(game, "gameOver"));
		assertTrue(get(game, "scoreImage") != null);

		press(game, KeyEvent.VK_SPACE);
		assertNull(get(game, "mode"));
	}

	@Test
	public void storyEndsInVictoryAfterPhaseSevenButEndlessGoesOn() throws Exception
	{
		for (Mode mode : new Mode[] { Mode.STORY, Mode.ENDLESS })
		{
			Game game = play(mode);

			set(game, "level", 7);
			call(game, "initGame");

			layGroupOverRing(game);

			tick(game, 2);
			set(game, "waitFor", 0L);
			tick(game, 2);

			// Completing level 7 raises the level to 8 in both modes; only story then shows
			// victory and returns to the menu on space.
			assertEquals(8, (int) get(game, "level"));
			assertEquals(mode == Mode.STORY, get(game, "victory"));

			press(game, KeyEvent.VK_SPACE);
			assertEquals(mode == Mode.STORY ? null : mode, get(game, "mode"));
		}
	}

	@Test
	public void escapeGoesBackAndTheNextGameStartsClean() throws Exception
	{
		Game game = play(Mode.STORY);

		layGroupOverRing(game);

		tick(game, 2);
		assertEquals("Phase 1 completed.", get(game, "message"));

		press(game, KeyEvent.VK_ESCAPE);
		assertNull(get(game, "mode"));

		press(game, KeyEvent.VK_RIGHT, KeyEvent.VK_SPACE, KeyEvent.VK_SPACE);
		tick(game, 1);

		// Nothing from the abandoned story game carries over into the endless one.
		assertNull(get(game, "message"));
		assertEquals(1, (int) get(game, "level"));
		assertArrayEquals(text("Level 1", 0), pixels(get(game, "currentLevelImage")));
		assertArrayEquals(text("Score: 0", 0x666666), pixels(get(game, "currentScoreImage")));
	}

	@Test
	public void lostFocusDimsTheFrameOnceAndPauses() throws Exception
	{
		Game game = play(Mode.STORY);

		double timer = get(game, "timer");

		game.focusLost(null);

		int[] once = pixels(render(game));

		tick(game, 3);

		// The frame after three paused ticks matches the first dimmed frame exactly, so the
		// dimming is not applied again each frame.
		assertArrayEquals(once, pixels(render(game)));
		assertEquals(timer, (double) get(game, "timer"), 0);

		game.focusGained(null);
		// The sleep gives the next frame measurable elapsed time, so the timer visibly moves.
		Thread.sleep(20);
		tick(game, 1);

		assertNotEquals(timer, (double) get(game, "timer"), 0);
	}

	@Test(timeout = 10000)
	public void embeddedGameStartsOnceAndStopEndsTheLoop() throws Exception
	{
		Game game = game();

		game.start();

		Thread loop = get(game, "thread");

		game.start();
		// A second start keeps the same loop thread instead of starting another.
		assertSame(loop, get(game, "thread"));

		Thread.sleep(200);

		game.stop();

		// The loop is already dead when stop returns, so stop waits for it to end.
		assertFalse(loop.isAlive());
	}
}
