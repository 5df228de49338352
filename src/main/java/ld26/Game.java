/*
 * Runs a single-window puzzle game on an AWT canvas. A thread started by start loops in run: tick
 * updates state and draws into the shared Screen, then render copies that Screen onto a
 * double-buffered strategy, and the thread sleeps out the rest of each 16 ms frame. Each tick
 * draws exactly one screen: the menu, credits, key help, victory, an intro page, game over, the
 * between-level countdown or play, chosen by mode, level, introPage, timer and message. The key
 * and focus listeners change that state under the same lock as the frame. During play, the player
 * and every block it has touched move as one group, and a group that fits the key ring ends the
 * level, after which reset rebuilds everything for the next one.
 */
package ld26;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Area;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;

import ld26.elements.KeyHole;
import ld26.elements.Mode;
import ld26.entities.Block;
import ld26.entities.Player;
import ld26.entities.PolygonEntity;
import ld26.utils.Screen;
import ld26.utils.Side;
import ld26.utils.Sound;
import ld26.utils.StringAdapter;
import ld26.utils.Utils;

public class Game extends Canvas implements Runnable, KeyListener, FocusListener
{
	private static final long serialVersionUID = 1L;

	private static final String gameName = "Euler, Inc.";

	/**
	 * Logical resolution of the screen, the buffer and all centering math; SCALE multiplies only
	 * the window and the final draw size.
	 */
	public static final int WIDTH = 640;
	public static final int HEIGHT = 480;

	private static final int SCALE = 1;

	/**
	 * Passed to StringAdapter as the text size; the title uses three times this and the mode
	 * labels twice.
	 */
	public static final int TEXT_SCALE = 2;

	private static final int BUFFERS = 2;

	private static final int TARGET_FPS = 60;

	/**
	 * Upper bound on the extra ticks run without rendering when one frame overruns its budget.
	 */
	private static final int FPS_SKIP = 5; // rendering

	/**
	 * Integer division: 1000 / 60 = 16, so each frame gets 16 ms and the level timer drops 0.016 s
	 * per step.
	 */
	private static final int FRAME_DURATION = 1000 / TARGET_FPS;

	private static final int STATS_INTERVAL = 1000;

	/**
	 * Or-ing in a full alpha byte gives 0xFFFF00FF. This value is the second argument to getString
	 * for every generated text image and is passed again when those images are drawn;
	 * BLANK_COLOR_R, without the alpha byte, goes with the loaded sprite images.
	 */
	private static final int BLANK_COLOR = 0xFF00FF | (255 << 24);

	private static final int BLANK_COLOR_R = 0xFF00FF;

	/**
	 * Story ends once level reaches 8, which means seven levels have been completed.
	 */
	private static final int TARGET_STORY_LEVEL = 8;

	/**
	 * Seconds per key-ring block: initKeyRing sets the timer to level * 26, so level 3 starts with
	 * 78 s.
	 */
	private static final int TIMER_AMOUNT = 26;

	/**
	 * Matches the five intro images drawn by the introPage switch in tick.
	 */
	private static final int INTRO_PAGES = 5;

	private static final int WIDTH_H = WIDTH / 2;
	private static final int HEIGHT_H = HEIGHT / 2;

	/**
	 * Border color of the key ring's central block, the shape the player itself must fill.
	 */
	private static final int PLAYER_SHADOW_COLOR = 0xaaaaff;

	/**
	 * Random spawn coordinates are drawn from [0, 590) by [0, 430).
	 */
	private static final int SPAWN_WIDTH = WIDTH - 50;
	private static final int SPAWN_HEIGHT = HEIGHT - 50;

	/**
	 * Margin used by computePosition and splitGroup: centers are kept between 22 and 618
	 * horizontally and between 22 and 436 (HEIGHT - 2 * MD) vertically.
	 */
	private static final int MD = 22;
	
	/**
	 * Both rates are handed to addNoise as its dimming bound: 70 behind the menus and story
	 * screens, 27 during play.
	 */
	private static final int MAIN_NOISE_RATE = 70;
	
	private static final int GAME_NOISE_RATE = 27;

	// load images
	private static final BufferedImage intro1 = Utils.getBufferedImage("images/sprites/intro1.png");
	private static final BufferedImage intro2 = Utils.getBufferedImage("images/sprites/intro2.png");
	private static final BufferedImage intro3 = Utils.getBufferedImage("images/sprites/intro3.png");
	private static final BufferedImage intro4 = Utils.getBufferedImage("images/sprites/intro4.png");
	private static final BufferedImage intro5 = Utils.getBufferedImage("images/sprites/intro5.png");
	private static final BufferedImage keysImage = Utils.getBufferedImage("images/sprites/keys.png");
	private static final BufferedImage creditsImage = Utils.getBufferedImage("images/sprites/credits.png");
	private static final BufferedImage scientistImage = Utils.getBufferedImage("images/sprites/scientist.png");
	private static final BufferedImage victoryImage = Utils.getBufferedImage("images/sprites/victory.png");
	private static final BufferedImage victoryScientistImage = Utils
			.getBufferedImage("images/sprites/victory-scientist.png");
	private static final BufferedImage biohazardImage = Utils.getBufferedImage("images/sprites/biohazard.png");

	// prepare some texts
	private static final BufferedImage ludumDareImage = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"Ludum Dare #26",
					BLANK_COLOR, 0xaaaaaa,
					TEXT_SCALE)
			);

	/**
	 * Text labels are rendered once when the class loads. Bracketed red variants mark the
	 * highlighted menu entry and the plain black ones the others; tick draws one of each pair.
	 */
	private static final BufferedImage gameNameImage = Utils
			.toBufferedImage(StringAdapter.get().getString(
					gameName,
					BLANK_COLOR, 0x000000,
					TEXT_SCALE * 3)
			);

	private static final BufferedImage storyModeImageUn = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"Story",
					BLANK_COLOR, 0x000000,
					TEXT_SCALE * 2)
			);

	private static final BufferedImage storyModeImage = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"[Story]",
					BLANK_COLOR, 0xAA0000,
					TEXT_SCALE * 2)
			);

	private static final BufferedImage endlessModeImageUn = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"Endless",
					BLANK_COLOR, 0x000000,
					TEXT_SCALE * 2)
			);

	private static final BufferedImage endlessModeImage = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"[Endless]",
					BLANK_COLOR, 0xAA0000,
					TEXT_SCALE * 2)
			);
	
	private static final BufferedImage creditsModeImageUn = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"Credits",
					BLANK_COLOR, 0x000000,
					TEXT_SCALE * 2)
			);

	private static final BufferedImage creditsModeImage = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"[Credits]",
					BLANK_COLOR, 0xAA0000,
					TEXT_SCALE * 2)
			);

	private static final BufferedImage selectImage = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"Select mode with arrow keys, confirm with SPACE",
					BLANK_COLOR, 0xBBBBBB,
					TEXT_SCALE)
			);

	private static final BufferedImage gameOverImg = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"Isotope decaying time has lapsed.",
					BLANK_COLOR, 0x440000,
					TEXT_SCALE)
			);

	private static final BufferedImage taskFailedImg = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"Task failed, employee.",
					BLANK_COLOR, 0x440000,
					TEXT_SCALE)
			);

	/**
	 * Drawn by render on top of the darkened screen while the canvas lacks focus.
	 */
	private static final BufferedImage noFocusImage = Utils
			.toBufferedImage(StringAdapter.get().getString(
					"Click here to focus",
					BLANK_COLOR, 0xFFFFFF,
					TEXT_SCALE * 2)
			);

	
	
	// pick fixed texts locations
	private static final int nfw = (WIDTH - noFocusImage.getWidth()) / 2;
	private static final int nfh = (HEIGHT - noFocusImage.getHeight()) / 2;

	/**
	 * Each w/h pair centers an image: (WIDTH - width) / 2, so a 200 px wide image starts at x =
	 * 220.
	 */
	private static final int wbh = (WIDTH - biohazardImage.getWidth()) / 2;
	private static final int hbh = (HEIGHT - biohazardImage.getHeight()) / 2;

	private static final int ldh = (WIDTH - ludumDareImage.getWidth()) / 2;

	private static final int gnw = (WIDTH - gameNameImage.getWidth()) / 2;
	private static final int gnh = (HEIGHT - gameNameImage.getHeight()) / 2;
	/**
	 * Rows for the mode labels under the title: Story and Endless share the first row, shifted 120
	 * px left and right, and Credits sits centered on the second.
	 */
	private static final int gnh90 = gnh + 90;
	private static final int gnh140 = gnh + 140;

	/**
	 * Selected and unselected labels differ in width, so each variant has its own centered x.
	 */
	private static final int smw = (WIDTH - storyModeImage.getWidth()) / 2;
	private static final int emwu = (WIDTH - endlessModeImageUn.getWidth()) / 2;
	private static final int cmwu = (WIDTH - creditsModeImageUn.getWidth()) / 2;

	private static final int smwu = (WIDTH - storyModeImageUn.getWidth()) / 2;
	private static final int emw = (WIDTH - endlessModeImage.getWidth()) / 2;
	private static final int cmw = (WIDTH - creditsModeImage.getWidth()) / 2;

	private static final int siw = (WIDTH - selectImage.getWidth()) / 2;
	/**
	 * Places the hint four label heights above the bottom; a 16 px label gives y = 416.
	 */
	private static final int sih = HEIGHT - selectImage.getHeight() * 4;

	private static final int ciw = (WIDTH - creditsImage.getWidth()) / 2;
	private static final int cih = (HEIGHT - creditsImage.getHeight()) / 2;

	/**
	 * sciw puts the scientist against the right edge for the intro pages; sciwh centers it for the
	 * credits.
	 */
	private static final int sciw = WIDTH - scientistImage.getWidth();
	private static final int sciwh = (WIDTH - scientistImage.getWidth()) / 2;

	private static final int kiw = (WIDTH - keysImage.getWidth()) / 2;
	private static final int kih = (HEIGHT - keysImage.getHeight()) / 2;

	private static final int viw = (WIDTH - victoryImage.getWidth()) / 2;
	private static final int vsiw = (WIDTH - victoryScientistImage.getWidth()) / 2;
	private static final int vih = (HEIGHT - victoryImage.getHeight()) / 2;

	private static final int i1w = (WIDTH - intro1.getWidth()) / 2;
	private static final int i1h = (HEIGHT - intro1.getHeight()) / 2;

	private static final int i2w = (WIDTH - intro2.getWidth()) / 2;
	private static final int i2h = (HEIGHT - intro2.getHeight()) / 2;

	private static final int i3w = (WIDTH - intro3.getWidth()) / 2;
	/**
	 * The third and fourth intro pages sit 10 px above center.
	 */
	private static final int i3h = (HEIGHT - intro3.getHeight()) / 2 - 10;

	private static final int i4w = (WIDTH - intro4.getWidth()) / 2;
	private static final int i4h = (HEIGHT - intro4.getHeight()) / 2 - 10;

	private static final int i5w = (WIDTH - intro5.getWidth()) / 2;
	private static final int i5h = (HEIGHT - intro5.getHeight()) / 2;

	private static final int gow = (WIDTH - gameOverImg.getWidth()) / 2;
	private static final int goh = (HEIGHT - gameOverImg.getHeight()) / 2;

	private static final int tfw = (WIDTH - taskFailedImg.getWidth()) / 2;
	private static final int tfh = (HEIGHT - taskFailedImg.getHeight()) / 2;

	/**
	 * Average frame rate as text; it is only printed to the console.
	 */
	private String fps;

	private BufferStrategy strategy;

	/**
	 * Ring of the last storedFpsCount per-second frame counts, averaged by storeStats.
	 */
	private double[] storedFps;

	private double averageFps = 0.0;

	/**
	 * Seconds left in the current level; a negative value switches tick to the game-over screen.
	 */
	private double timer;

	private int storedFpsCount = 10;

	private long lastInterval = 0L;

	private long timeInterval = 0L;

	private int frameCountPerStatCycle = 0;

	/**
	 * Pixel surface that tick draws into and render copies out; it is reset to white at the start
	 * of every focused tick.
	 */
	private Screen screen;

	/**
	 * Reused RGB image that render copies the screen into before drawing it onto the frame image.
	 */
	private BufferedImage buffer;

	private BufferedImage timerImage;

	private BufferedImage messageImage;

	private BufferedImage scoreImage;

	/**
	 * currentScoreImage and currentLevelImage are cached labels, built lazily by drawInfo when
	 * null and rebuilt when a level is completed.
	 */
	private BufferedImage currentScoreImage;

	/**
	 * Count of finished stat intervals; modulo storedFpsCount it picks the ring slot to overwrite.
	 */
	private long statsTicks = 0L;

	/**
	 * Time of the last timer subtraction; reset sets it to 0, so the first playing tick subtracts
	 * at once.
	 */
	private long tickMs = 0;

	/**
	 * Seconds left on the between-level countdown; message is cleared when it reaches 0.
	 */
	private long waitFor = 0;

	/**
	 * Time of the last countdown decrement.
	 */
	private long waitingTimer = 0;

	private Player player;

	/**
	 * Every block on the field. Blocks that stick stay in this list as well as joining group, so
	 * they are still drawn and checked.
	 */
	private ArrayList<Block> blocks;

	/**
	 * The player at index 0 plus every block it has touched; members are moved, rotated and
	 * clamped together, and their combined area is tested against keyRing.
	 */
	private ArrayList<PolygonEntity> group;

	private KeyHole keyRing;

	private Thread thread;

	/**
	 * While false, tick returns at once, so play, the level timer and the countdown all pause, and
	 * render shows the focus prompt.
	 */
	private boolean hasFocus = false;

	private volatile boolean running = false;

	/**
	 * Pressed state indexed by key code; codes of 200 or more are ignored by both key handlers.
	 */
	private boolean[] keys = new boolean[200];

	private boolean matching = false;

	private boolean matched = false;

	/**
	 * Set when the group matches the key ring and handled at the start of the next playing tick.
	 */
	private boolean done = false;

	/**
	 * gameOver and victory are set by their screens in tick; either one lets space return to the
	 * menu through reset(true).
	 */
	private boolean gameOver = false;

	private boolean victory = false;

	/**
	 * Set when space dismisses the Endless key-help screen, which otherwise stays up before the
	 * first level.
	 */
	private boolean keysShown = false;

	/**
	 * Set on the first playing tick; afterwards space splits the group instead of turning intro
	 * pages.
	 */
	private boolean started = false;

	/**
	 * Records that the current loss of focus has already darkened the screen.
	 */
	private boolean obscured = false;

	/**
	 * Counts intro pages shown, 0 to 5; 5 means no intro, and tick sets it to 5 after each level
	 * so Story shows it only once.
	 */
	private int introPage = 0;

	/**
	 * 1-based level; it sets the number of key-ring blocks and the timer.
	 */
	private int level = 1;

	/**
	 * Accumulates in both modes but is displayed only in Endless.
	 */
	private int endlessPoints = 0;
	
	private int scoiw;

	/**
	 * Centered position of messageImage, computed when the message is created.
	 */
	private int miw;
	private int mih;

	/**
	 * A null mode means the menu is showing; tempMode is the entry highlighted there and becomes
	 * mode when space is pressed.
	 */
	private Mode mode = null;
	private Mode tempMode = Mode.STORY;

	/**
	 * When not null, tick shows the message and countdown instead of play.
	 */
	private String message = null;

	private BufferedImage currentLevelImage;

	public static void main(String[] args)
	{
		Game game = new Game();

		// init must come first, because the loop started by start uses the screen and strategy it
		// creates.
		game.init();

		game.start();
	}

	/**
	 * Builds a fixed-size window around this canvas, prepares rendering and input, then the first
	 * level.
	 */
	public void init()
	{
		storedFps = new double[storedFpsCount];

		buffer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);

		screen = new Screen(WIDTH, HEIGHT);

		final JFrame frame = new JFrame( gameName );

		frame.setPreferredSize(new Dimension(WIDTH * SCALE, HEIGHT * SCALE));

		frame.setResizable(false);

		Container panel = frame.getContentPane();

		// With no layout manager, setBounds alone sizes and places the canvas to fill the content
		// pane.
		panel.setLayout(null);

		setBounds(0, 0, WIDTH * SCALE, HEIGHT * SCALE);

		panel.add(this);

		// Active rendering: the loop draws every frame itself, so system paint requests are
		// ignored.
		setIgnoreRepaint(true);

		frame.pack();
		// The frame must be shown first, since a Canvas can create a buffer strategy only once it
		// is displayable.
		frame.setVisible(true);

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		createBufferStrategy(BUFFERS);

		strategy = getBufferStrategy();

		this.setFocusable(true);

		frame.setLocationRelativeTo(null);

		// Reads the current focus once; focusGained and focusLost keep it current afterwards.
		hasFocus = this.isFocusOwner();

		this.addKeyListener(this);

		this.addFocusListener(this);

		// Asks for keyboard focus so key events reach this canvas without a click.
		this.requestFocus();

		initGame();
	}
	
	/**
	 * Same setup as init but without a frame; the canvas must already be in a displayed container,
	 * because createBufferStrategy needs it displayable.
	 */
	public void initApplet()
	{
		storedFps = new double[storedFpsCount];

		buffer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);

		screen = new Screen(WIDTH, HEIGHT);
		
		this.addKeyListener(this);

		this.addFocusListener(this);
		
		this.setFocusable(true);

		hasFocus = this.isFocusOwner();

		createBufferStrategy(BUFFERS);

		strategy = getBufferStrategy();

		initGame();	
	}

	/**
	 * With lvl false it rebuilds the field for the current level, keeping mode, level and score;
	 * with lvl true it also returns to the menu with level 1 and score 0. initGame runs first and
	 * reads level as it stands.
	 */
	private void reset(boolean lvl)
	{
		initGame();

		keysShown = false;
		matching = false;
		victory = false;
		done = false;
		gameOver = false;
		
		// Clearing scoreImage makes the next game-over build its text from the new numbers.
		if(mode == Mode.ENDLESS) scoreImage = null;

		introPage = 0;

		waitingTimer = 0;
		tickMs = 0;

		// The menu always reopens with Story highlighted.
		tempMode = Mode.STORY;

		if(lvl)
		{
			Sound.start.play();
			mode = null;

			level = 1;

			started = false;
			endlessPoints = 0;

			// The next game builds its own labels and starts with no message.
			currentLevelImage = null;
			currentScoreImage = null;
			message = null;
		}
	}

	@Override
	public void run()
	{
		Sound.start.play();

		int sleepTime = 0;
		// Final draw size of each frame in the window.
		int ws = WIDTH * SCALE;
		int hs = HEIGHT * SCALE;

		while (running)
		{
			// Ticking and rendering hold the lock on this object, the same one start and
			// keyPressed synchronize on.
			synchronized (this)
			{
				int framesSkipped = 0;

				long beginTime = System.currentTimeMillis();

				tick();
				
				// A fresh frame image each iteration: render copies the buffer into it and it is
				// then scaled onto the strategy's back buffer.
				BufferedImage bi = new BufferedImage(WIDTH, HEIGHT,
						BufferedImage.TYPE_INT_RGB);
				
				Graphics2D gg = bi.createGraphics();
				
				render(gg);
				
				// Draw into the back buffer, release its graphics, then show flips it to the
				// window.
				Graphics g = strategy.getDrawGraphics();

				g.drawImage(bi, 0, 0, ws, hs, null);

				g.dispose();
				
				strategy.show();

				long timeDiff = (System.currentTimeMillis() - beginTime);

				// Budget left in the frame; a frame that took 10 ms leaves 16 - 10 = 6 ms to wait.
				sleepTime = (int) (FRAME_DURATION - timeDiff);

				if (sleepTime > 0)
				{
					// wait gives up the lock while the frame sleeps, so key presses get in.
					try
					{
						wait(sleepTime);
					}
					catch (InterruptedException ex)
					{

					}
				}

				// Catch-up for overrun frames: a 50 ms frame gives -34, then ticks at -34, -18 and
				// -2 bring it to 14, so three extra ticks run without being shown.
				while (sleepTime < 0 && framesSkipped < FPS_SKIP)
				{
					tick();

					sleepTime += FRAME_DURATION;
					framesSkipped++;
				}

				// Called once per loop, so it counts rendered frames, not catch-up ticks.
				storeStats();
			}
		}
	}

	/**
	 * Order matters: initBlocks reads the player's position and copies vertex counts from the key
	 * ring, so both must exist first.
	 */
	private void initGame()
	{
		initPlayer();

		initKeyRing();

		initBlocks();
	}

	/**
	 * Builds n blocks around the first block of g in rings of up to four, one per side. For n = 5,
	 * times = 2: the first ring fills all four sides and the second has one block. Each block
	 * starts at a screen edge and slides inward until it touches the block on the same side of the
	 * previous ring, or the first block for ring 0.
	 */
	private void setKeyRingGroup(int n, ArrayList<Block> g)
	{
		final int times = (int) Math.ceil((double) n / 4);
		final Block[][] cb = new Block[times][4];

		int c = 0;

		Side side = null;

		for(int t = 0; t < times; t++)
		{
			// Tracks which sides this ring has used, so the random pick below retries until it
			// finds a free one; at most four picks succeed per ring.
			final boolean[] sides = new boolean[4];

			for(int i = 0; i < 4; i++)
			{
				// Stops once n blocks are placed, leaving the last ring partly filled.
				if(++c > n) break;

				do
				{
					side = Side.random();
				}
				while(sides[side.ordinal()]);

				sides[side.ordinal()] = true;

				// Yields 3 to 8 vertices.
				int vertexes = 2 + (int) (1 + Math.floor(Math.random() * 6));

				Block block = new Block(WIDTH_H, HEIGHT_H,
						0xFF0000, vertexes,
						Math.random() * Math.PI), pb = null;

				// Recorded by side so the next ring's block on that side can slide up to this one.
				cb[t][side.ordinal()] = block;

				if(t == 0) pb = g.get(0);
				else pb = cb[t - 1][side.ordinal()];

				switch(side)
				{
				case NORTH:
					block.setY(0);

					while(!block.intersects(pb)) block.increaseY();

					break;
				case SOUTH:
					block.setY(HEIGHT);

					while(!block.intersects(pb)) block.decreaseY();

					break;
				case EAST:
					block.setX(WIDTH);

					while(!block.intersects(pb)) block.decreaseX();

					break;
				case WEST:
					block.setX(0);

					while(!block.intersects(pb)) block.increaseX();

					break;
				default:
					break;
				}

				g.add(block);
			}
		}
	}

	/**
	 * The ring's first block sits at the player's start point with four vertices and the
	 * player-colored border, and the other level blocks grow out from it.
	 */
	private void initKeyRing()
	{
		ArrayList<Block> g = new ArrayList<Block>();

		Block playerBlock = new Block(WIDTH_H, HEIGHT_H,
				0xFF0000, 4, Math.random() * Math.PI);

		playerBlock.setBorderColor(PLAYER_SHADOW_COLOR);

		g.add(playerBlock);

		setKeyRingGroup(level, g);

		// The timer is set here, so every reset restarts it for the current level.
		timer = level * TIMER_AMOUNT;

		keyRing = new KeyHole(g);
	}

	private void initBlocks()
	{
		blocks = new ArrayList<Block>();

		int px = player.getX(), py = player.getY();

		// One loose block per key block, with the same vertex count, so every key shape has a
		// piece to collect. Each starts at least 50 px from the player, and SPAWN_WIDTH and
		// SPAWN_HEIGHT keep positions 50 px short of the right and bottom edges.
		for(int i = 0; i < keyRing.size(); i++)
		{
			int ey = 0, ex = 0;

			do
			{
				ex = (int) (Math.random() * SPAWN_WIDTH);
				ey = (int) (Math.random() * SPAWN_HEIGHT);
			}
			while(Utils.getDistance(px, py, ex, ey) < 50);

			blocks.add(new Block(ex, ey, keyRing.get(i).getVertexes()));
		}

		// Adds 5 to 19 extra blocks with default shapes.
		int n = (int) (Math.random() * 15) + 5;

		for(int i = 0; i < n; i++)
		{
			int ey = 0, ex = 0;

			do
			{
				ex = (int) (Math.random() * SPAWN_WIDTH);
				ey = (int) (Math.random() * SPAWN_HEIGHT);
			}
			while(Utils.getDistance(px, py, ex, ey) < 50);

			blocks.add(new Block(ex, ey));
		}
	}

	private void initPlayer()
	{
		// The list is reused so the same group object survives resets.
		if(group == null) group = new ArrayList<PolygonEntity>(); else group.clear();

		player = new Player(WIDTH_H, HEIGHT_H);

		group.add(player);
	}

	/**
	 * Moves the whole group by 2 px per tick for each held direction key, rotates it for Q/E or
	 * the left/right arrows, then shifts it back inside the margins. Note that A and D move while
	 * the left and right arrows rotate.
	 */
	private void computePosition()
	{
		// W
		if(keys[KeyEvent.VK_W] || keys[KeyEvent.VK_UP])
		{
			for(PolygonEntity b : group)
			{
				b.decreaseY(2);
			}
		}

		// S
		if(keys[KeyEvent.VK_S] || keys[KeyEvent.VK_DOWN])
		{
			for(PolygonEntity b : group)
			{
				b.increaseY(2);
			}
		}

		// A
		if(keys[KeyEvent.VK_A])
		{
			for(PolygonEntity b : group)
			{
				b.decreaseX(2);
			}
		}

		// D
		if(keys[KeyEvent.VK_D])
		{
			for(PolygonEntity b : group)
			{
				b.increaseX(2);
			}
		}

		// Read after the translations, so rotation pivots on the player's current center.
		int px = player.getX(), py = player.getY();

		if(keys[KeyEvent.VK_LEFT] || keys[KeyEvent.VK_Q])
		{
			for(PolygonEntity b : group)
			{
				b.rotateLeft();

				// The player only turns in place; each block is then placed again at its stored
				// distance and angle from the player.
				if(b instanceof Player) continue;

				Block bb = (Block) b;

				double pd = bb.getPlayerDistance();
				double pa = bb.getPlayerAngle();

				bb.setX((int) (px + pd * Math.cos(pa)));
				// Subtracting the sine term turns the mathematical angle into screen coordinates,
				// where y grows downward.
				bb.setY((int) (py - pd * Math.sin(pa)));
			}
		}

		if(keys[KeyEvent.VK_RIGHT] || keys[KeyEvent.VK_E])
		{
			for(PolygonEntity b : group)
			{
				b.rotateRight();

				if(b instanceof Player) continue;

				Block bb = (Block) b;

				double pd = bb.getPlayerDistance();
				double pa = bb.getPlayerAngle();

				bb.setX((int) (px + pd * Math.cos(pa)));
				bb.setY((int) (py - pd * Math.sin(pa)));
			}
		}

		// Any member past a margin shifts every member by the overshoot, so the group keeps its
		// shape. A member at y = 10 moves the whole group down 12.
		for(PolygonEntity b : group)
		{
			int bx = b.getX(), by = b.getY();

			if(by < MD)
			{
				int d = MD - by;

				for(PolygonEntity p : group)
				{
					p.increaseY(d);
				}
			}
			else if(by > HEIGHT - MD * 2)
			{
				int d = by - (HEIGHT - MD * 2);

				for(PolygonEntity p : group)
				{
					p.decreaseY(d);
				}
			}

			if(bx > WIDTH - MD)
			{
				int d = bx - (WIDTH - MD);

				for(PolygonEntity p : group)
				{
					p.decreaseX(d);
				}
			}
			else if(bx < MD)
			{
				int  d = MD - bx;

				for(PolygonEntity p : group)
				{
					p.increaseX(d);
				}
			}
		}
	}
	
	/**
	 * Each pixel has a 1 in 30 chance per call, about 10240 pixels a frame, of being set to white
	 * dimmed by a random amount below dimming.
	 */
	private void addNoise(final int dimming)
	{
		for(int i = 0; i < WIDTH; i++)
		{
			for(int j = 0; j < HEIGHT; j++)
			{
				if(((int) (Math.random() * 30) + 1) == 1)
				{
					screen.putPixel(i, j,
							Utils.dim(0xFFFFFF,
									(int) (Math.random() * dimming))
							);
				}
			}
		}
	}

	private void tick()
	{
		// Returning before screen.reset leaves the last frame in place for render to darken.
		if(!hasFocus) return;

		screen.reset(0xFFFFFF);

		// Branch order sets priority: menu, credits, Endless key help, Story victory, intro, game
		// over, then countdown or play. Victory is checked before the timer, so it wins even if
		// the timer is negative.
		if(mode==null)
		{
			screen.drawImage(biohazardImage, wbh, hbh);
			
			addNoise(MAIN_NOISE_RATE);

			screen.drawImage(ludumDareImage, ldh, 30, BLANK_COLOR);
			screen.drawImage(gameNameImage, gnw, gnh - 8, BLANK_COLOR);

			switch(tempMode)
			{
			case STORY:
				screen.drawImage(storyModeImage, smw - 120, gnh90, BLANK_COLOR);
				screen.drawImage(endlessModeImageUn, emwu + 120, gnh90, BLANK_COLOR);
				screen.drawImage(creditsModeImageUn, cmwu, gnh140, BLANK_COLOR);
				
				break;

			case ENDLESS:
				screen.drawImage(storyModeImageUn, smwu - 120, gnh90, BLANK_COLOR);
				screen.drawImage(endlessModeImage, emw + 120, gnh90, BLANK_COLOR);
				screen.drawImage(creditsModeImageUn, cmwu, gnh140, BLANK_COLOR);
				
				break;
				
			case CREDITS:
				screen.drawImage(storyModeImageUn, smwu - 120, gnh90, BLANK_COLOR);
				screen.drawImage(endlessModeImageUn, emwu + 120, gnh90, BLANK_COLOR);
				screen.drawImage(creditsModeImage, cmw, gnh140, BLANK_COLOR);
				
				break;
			default:
				break;			
			}
			
			screen.drawImage(selectImage, siw, sih, BLANK_COLOR);
		}
		else if(mode == Mode.CREDITS)
		{
			addNoise(MAIN_NOISE_RATE);
			
			screen.drawImage(scientistImage, sciwh, 8, BLANK_COLOR_R);
			screen.drawImage(creditsImage, ciw, cih + 30, BLANK_COLOR_R);
		}
		else if(!started && mode == Mode.ENDLESS && !keysShown)
		{
			screen.drawImage(biohazardImage, wbh, hbh);
			
			addNoise(MAIN_NOISE_RATE);
			
			screen.drawImage(keysImage, kiw, kih);
		}
		else if(mode == Mode.STORY && level >= TARGET_STORY_LEVEL)
		{
			screen.drawImage(biohazardImage, wbh, hbh);
			
			addNoise(MAIN_NOISE_RATE);
			
			// Reached at level 8 in Story mode. Setting victory lets space return to the menu.
			victory = true;
			screen.drawImage(victoryImage, viw, vih - 10, BLANK_COLOR_R);
			screen.drawImage(victoryScientistImage, vsiw, 330, BLANK_COLOR_R);
		}
		else if(introPage < INTRO_PAGES && mode == Mode.STORY)
		{
			screen.drawImage(biohazardImage, wbh, hbh);
			
			addNoise(MAIN_NOISE_RATE);
			
			screen.drawImage(scientistImage, sciw - 4, 360, BLANK_COLOR_R);

			switch (introPage)
			{
			case 0:
				screen.drawImage(intro1, i1w, i1h, BLANK_COLOR_R);
				break;
			case 1:
				screen.drawImage(intro2, i2w, i2h, BLANK_COLOR_R);
				break;
			case 2:
				screen.drawImage(intro3, i3w, i3h, BLANK_COLOR_R);
				break;
			case 3:
				screen.drawImage(intro4, i4w, i4h, BLANK_COLOR_R);
				break;
			case 4:
				screen.drawImage(intro5, i5w, i5h, BLANK_COLOR_R);
				break;
			default:
				break;
			}
		}
		else if(timer < 0)
		{
			screen.drawImage(biohazardImage, wbh, hbh);
			
			addNoise(MAIN_NOISE_RATE);
			
			gameOver = true;
			
			screen.drawImage(gameOverImg, gow, goh - 20, BLANK_COLOR);
			screen.drawImage(taskFailedImg, tfw, tfh + 20, BLANK_COLOR);
			
			if(mode == Mode.ENDLESS)
			{
				// Built once per game over, from the score and level at that moment.
				if(scoreImage == null)
				{
					scoreImage = Utils
							.toBufferedImage(StringAdapter.get().getString(
									"You scored " + endlessPoints + " points, after " + level + " level" + (level > 1 ? "s" : "") + ".",
									BLANK_COLOR, 0x666666,
									TEXT_SCALE)
							);
					
					scoiw = (WIDTH - scoreImage.getWidth()) / 2;
				}
				
				screen.drawImage(scoreImage, scoiw, tfh + 70, BLANK_COLOR);
			}
		}
		else
		{
			// Play runs only while no message is pending; a set message shows the countdown screen
			// instead.
			if(message == null)
			{
				started = true;
				
				addNoise(GAME_NOISE_RATE);
				
				// Each tick at least 10 ms after the last subtraction takes off one frame's
				// duration, so the timer follows real time at TARGET_FPS.
				if(System.currentTimeMillis() - tickMs >= 10)
				{
					tickMs = System.currentTimeMillis();
					timer -= FRAME_DURATION / 1000d;
				}

				// done was set by a match in the previous tick.
				if(done)
				{
					// Remaining time earns points: level 2 with 30.5 s left gives 2 * 30.5 * 10 =
					// 610.
					int points = (int) (level * timer * 10);

					endlessPoints += points;

					// Incremented before reset so initGame builds the larger ring and longer timer
					// of the next level.
					level++;

					reset(false);

					message = (mode == Mode.STORY ? "Phase" : "Level") + " "
							+ (level - 1) + " completed"
							+ (mode == Mode.ENDLESS ? " (+" + points + " points)" : "")
							+ ".";

					messageImage = Utils
							.toBufferedImage(StringAdapter.get().getString(
									message,
									BLANK_COLOR, 0,
									TEXT_SCALE)
							);

					miw = (WIDTH - messageImage.getWidth()) / 2;
					mih = (HEIGHT - messageImage.getHeight()) / 2;

					// This starts a five-second countdown. introPage is set to INTRO_PAGES after
					// the reset so the story intro pages are skipped.
					waitFor = 5;
					// Set after reset, because reset puts introPage back to 0.
					introPage = INTRO_PAGES;
					
					currentLevelImage = Utils.toBufferedImage(StringAdapter.get().getString(
							(mode == Mode.STORY ? "Phase " : "Level ") + level,
							BLANK_COLOR, 0,
							TEXT_SCALE)
					);
					
					currentScoreImage = Utils.toBufferedImage(StringAdapter.get().getString(
							"Score: " + endlessPoints,
							BLANK_COLOR, 0x666666,
							TEXT_SCALE)
					);

					// Reaching TARGET_STORY_LEVEL in Story mode plays the victory sound. The next tick
					// takes the victory branch.
					if(mode == Mode.ENDLESS || level < TARGET_STORY_LEVEL) Sound.match.play();
					else Sound.victory.play();
				}

				// Block positions are centers, so each image is drawn half its size up and left.
				for (int i = 0; i < blocks.size(); i++)
				{
					Block e = blocks.get(i);

					int ex = e.getX(), ey = e.getY(), es = e.getSize();

					screen.drawImage(e.getImage(), ex - es / 2,
							ey - es / 2, BLANK_COLOR);
				}

				int px = player.getX(), py = player.getY(), size = player
						.getSize();

				screen.drawImage(player.getImage(), px - size / 2,
						py - size / 2, BLANK_COLOR);

				// The frame is drawn before computePosition moves the group, so the picture shows
				// the positions from the start of this tick.
				drawInfo();
				computePosition();

				for (int i = 0; i < blocks.size(); i++)
				{
					Block b = blocks.get(i);

					int bx = b.getX(), by = b.getY();

					// The group grows inside this loop, so a block later in the list can attach
					// through one that joined earlier in the same tick.
					for (int j = 0; j < group.size(); j++)
					{
						PolygonEntity bb = group.get(j);

						if (bb.intersects(b))
						{
							if (!group.contains(b))
							{
								Sound.stick.play();

								group.add(b);

								double dist = Utils.getDistance(px, py, bx, by);

								b.setPlayerDistance(dist);

								// The angle comes from the slope between player and block at
								// contact. Because arctangent alone spans half a turn, π is added
								// when the block lies left of the player, and an exact ±90° result
								// has its sign flipped. computePosition and splitGroup place the
								// block using the stored distance and angle.
								double m = ((double) py - by)
										/ ((double) px - bx);

								double angle = Math.toRadians(Utils
										.normalize(Math.atan(-m)));

								if (px > bx) angle += Math.PI;

								if (Math.abs(Math.toDegrees(angle)) == 90.0) angle *= -1.0;

								b.setPlayerAngle(angle);

								b.stick();
							}
						}
					}
				}

				player.tick();

				// The group's combined outline is what gets matched, so overlapping blocks count
				// once.
				matching = keyRing.match(group, getGroupArea());

				if (matching) done = true;

				if (matched && !matching) matched = false;

				// Drawn last, so the key-ring outlines stay visible on top of the blocks and the
				// player.
				for (Block b : keyRing.get())
				{
					int bx = b.getX(), by = b.getY(), bs = b.getSize();

					screen.drawImage(b.getBorderImage(),
							bx - bs / 2, by - bs / 2, BLANK_COLOR);
				}
			}
			else
			{
				screen.drawImage(biohazardImage, wbh, hbh);
				
				addNoise(MAIN_NOISE_RATE);
				
				// The countdown ends with the start sound, and the next tick resumes play with the
				// rebuilt field.
				if (waitFor <= 0)
				{
					Sound.start.play();

					message = null;
					messageImage = null;
				}
				else
				{
					timerImage = Utils
							.toBufferedImage(StringAdapter.get().getString(
									waitFor + "",
									BLANK_COLOR, 0,
									TEXT_SCALE)
							);

					screen.drawImage(messageImage, miw, mih, BLANK_COLOR);

					screen.drawImage(timerImage,
							(WIDTH - timerImage.getWidth()) / 2,
							((HEIGHT - messageImage.getHeight()) / 2) + 50,
							BLANK_COLOR);

					// Decrements at most once per second of wall time, however many frames pass.
					if (System.currentTimeMillis() - waitingTimer >= 1000)
					{
						waitingTimer = System.currentTimeMillis();

						waitFor--;
					}
				}
			}
		}
	}

	/**
	 * Unions the polygons of all group members into one shape for the key-ring test.
	 */
	private Area getGroupArea()
	{
		Area garea = new Area();

		for (PolygonEntity pe : group)
		{
			garea.add(new Area(pe.getPolygon()));
		}

		return garea;
	}

	/**
	 * While unfocused, obscure runs once per loss of focus; tick leaves the screen untouched, so
	 * repeating it every frame would darken the same pixels again.
	 */
	private void render(Graphics2D g)
	{
		if(!hasFocus)
		{
			if(!obscured)
			{
				screen.obscure(220);
				obscured = true;
			}

			screen.drawImage(noFocusImage, nfw, nfh, BLANK_COLOR);
		}
		else obscured = false;

		screen.render(buffer);

		g.drawImage(buffer, 0, 0, null);
	}

	private void drawInfo()
	{	
		// Formats the timer as mm:ss.hh; 75.5 s gives mins 1, secs 15.5 and dsecs 50, printed as
		// 01:15.50.
		int mins = (int) (timer / 60);
		double secs = timer % 60;
		double dsecs = ((secs % 1) * 100);

		String timerStr = (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + (int) secs + "." + (dsecs < 10 ? "0" : "") + (int) dsecs;

		BufferedImage timerImg = Utils
				.toBufferedImage(StringAdapter.get().getString(
						timerStr,
						BLANK_COLOR, 0xfb712d,
						TEXT_SCALE)
				);

		screen.drawImage(timerImg, WIDTH - timerImg.getWidth() - 4, 4, BLANK_COLOR);
		
		if(currentLevelImage == null)
		{
			currentLevelImage = Utils.toBufferedImage(StringAdapter.get().getString(
					(mode == Mode.STORY ? "Phase " : "Level ") + level,
					BLANK_COLOR, 0,
					TEXT_SCALE)
			);
		}
		
		screen.drawImage(currentLevelImage, 4, 4, BLANK_COLOR);
		
		// The count includes the player, so a lone player shows 1.
		screen.drawImage(Utils.toBufferedImage(StringAdapter.get().getString(
				group.size() + "",
				BLANK_COLOR, 0x999999,
				TEXT_SCALE)),
				4, HEIGHT - 42, BLANK_COLOR);
		
		if(mode == Mode.ENDLESS)
		{
			if(currentScoreImage == null)
			{
				currentScoreImage = Utils.toBufferedImage(StringAdapter.get().getString(
						"Score: " + endlessPoints,
						BLANK_COLOR, 0x666666,
						TEXT_SCALE)
				);
			}
			
			screen.drawImage(currentScoreImage, WIDTH - currentScoreImage.getWidth() - 4, HEIGHT - 42, BLANK_COLOR);
		}
	}

	/**
	 * Releases every stuck block: each is pushed out from the player along its stored angle,
	 * clamped on its own, and the group shrinks back to just the player.
	 */
	private void splitGroup()
	{
		if(group.size() > 1) Sound.split.play();

		int px = player.getX(), py = player.getY();

		for(PolygonEntity b : group)
		{
			if(b instanceof Player) continue;

			Block bb = (Block) b;

			double pa = bb.getPlayerAngle();
			double pd = bb.getPlayerDistance();

			// Splitting pushes each block out to 1.3 times its distance along its stored angle. It
			// is then nudged off the edges using its position after the push.
			bb.setX((int) (px + pd * 1.3 * Math.cos(pa)));
			bb.setY((int) (py - pd * 1.3 * Math.sin(pa)));

			int bx = bb.getX(), by = bb.getY();

			if(by < MD)
			{
				int d = MD - by;

				bb.increaseY(d);
			}
			else if(by > HEIGHT - MD * 2)
			{
				int d = by - (HEIGHT - MD * 2);

				bb.decreaseY(d);
			}

			if(bx < MD)
			{
				int d = MD - bx;

				bb.increaseX(d);
			}
			else if(bx > WIDTH - MD)
			{
				int d = bx - (WIDTH - MD);

				bb.decreaseX(d);
			}

			// Distance is cleared; contact in a later tick measures it again.
			bb.setPlayerDistance(0);
			bb.split();

		}

		group.clear();
		group.add(player);
	}

	/**
	 * Counts frames and, once at least STATS_INTERVAL ms have passed, stores the count in the ring
	 * and averages the filled slots. After three intervals of 60, 58 and 62 frames the average is
	 * 180 / 3 = 60; from the tenth interval on, all ten slots are averaged.
	 */
	private void storeStats()
	{
		frameCountPerStatCycle++;

		timeInterval = System.currentTimeMillis();

		if (timeInterval >= lastInterval + STATS_INTERVAL)
		{
			storedFps[(int) statsTicks % storedFpsCount] = frameCountPerStatCycle;

			statsTicks++;

			double totalFps = 0d;

			for (int i = 0; i < storedFpsCount; i++)
			{
				totalFps += storedFps[i];
			}

			if (statsTicks < storedFpsCount)
			{
				averageFps = totalFps / statsTicks;
			}
			else
			{
				averageFps = totalFps / storedFpsCount;
			}

			frameCountPerStatCycle = 0;

			lastInterval = timeInterval;

			fps = (int) averageFps + "";

			System.out.println(fps + " fps");
		}
	}

	// Holds the frame lock, so the lists are not changed while a frame uses them.
	@Override
	public synchronized void keyPressed(KeyEvent e)
	{
		// Ignored while unfocused, and for key codes beyond the keys array.
		if(!hasFocus || e.getKeyCode() >= keys.length) return;

		final int kc = e.getKeyCode();

		// The keys check makes each branch fire only on the first press; auto-repeat events find
		// the key already marked down.
		if(!keys[KeyEvent.VK_SPACE] && kc == KeyEvent.VK_SPACE)
		{
			if(mode == null)
			{
				mode = tempMode;
				
				Sound.dialog.play();
			}
			else if(mode == Mode.ENDLESS && !keysShown)
			{
				Sound.dialog.play();
				
				keysShown=true;
			}
			else if(mode == Mode.CREDITS || gameOver || victory)
			{
				reset(true);
			}
			else
			{
				// In Story the first five presses turn the intro pages; once play has started,
				// space splits the group.
				if(!started && introPage < INTRO_PAGES)
				{
					introPage++;
					Sound.dialog.play();
				}
				else
				{
					splitGroup();
				}
			}
		}
		else if(!keys[KeyEvent.VK_LEFT] && kc == KeyEvent.VK_LEFT &&
				mode == null && tempMode != Mode.STORY)
		{
			Sound.mode.play();
			tempMode = Mode.STORY;
		}
		else if(!keys[KeyEvent.VK_RIGHT] && kc == KeyEvent.VK_RIGHT &&
				mode == null && tempMode != Mode.ENDLESS)
		{
			Sound.mode.play();
			tempMode = Mode.ENDLESS;
		}			
		else if(!keys[KeyEvent.VK_DOWN] && kc == KeyEvent.VK_DOWN &&
				mode == null && tempMode != Mode.CREDITS)
		{
			Sound.mode.play();
			tempMode = Mode.CREDITS;	
		}			
		else if(!keys[KeyEvent.VK_UP] && kc == KeyEvent.VK_UP &&
				mode == null && tempMode  ==Mode.CREDITS)
		{
			Sound.mode.play();
			tempMode = Mode.STORY;	
		}
		else if(!keys[KeyEvent.VK_ESCAPE] && kc == KeyEvent.VK_ESCAPE && mode != null)
		{
			Sound.start.play();
			
			reset(true);
		}

		// Marked after the branches, so the checks above still see the state from before this
		// press.
		keys[kc] = true;
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if(e.getKeyCode() < keys.length) keys[e.getKeyCode()] = false;
	}

	@Override
	public void keyTyped(KeyEvent e) { }

	/**
	 * Synchronized and guarded by running, so repeated calls start only one loop thread.
	 */
	public synchronized void start()
	{
		if (!running)
		{
			running = true;

			thread = new Thread(this);

			thread.start();
		}
	}

	/**
	 * Clearing running ends the loop after its current frame, and join waits for that frame to
	 * finish.
	 */
	public void stop()
	{
		if (running)
		{
			running = false;

			try
			{
				thread.join();
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		hasFocus = true;
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		hasFocus = false;

		// A key released in another window sends no release here.
		Arrays.fill(keys, false);
	}
}
