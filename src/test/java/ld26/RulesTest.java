package ld26;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ld26.elements.KeyHole;
import ld26.entities.Block;
import ld26.entities.Player;
import ld26.entities.PolygonEntity;
import ld26.utils.Screen;
import ld26.utils.StringAdapter;
import ld26.utils.Utils;

/**
 * The rules that the screens and the play rest on: keying, dimming, text, contact and the match.
 */
public class RulesTest
{
	@Test
	public void drawImageSkipsTheKeyAsTheRasterStoresItAndClipsAtTheEdges()
	{
		BufferedImage rgb = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, 0xFF00FF);
		rgb.setRGB(1, 0, 0x123456);

		BufferedImage argb = Utils.toBufferedImage(rgb);

		Screen screen = new Screen(3, 1);
		BufferedImage out = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);

		screen.reset(0xFFFFFF);
		screen.drawImage(rgb, 0, 0, 0xFF00FF);
		screen.drawImage(argb, 1, 0, 0xFFFF00FF);
		screen.render(out);

		assertArrayEquals(new int[] { 0xFFFFFFFF, 0xFF123456, 0xFF123456 },
				out.getRGB(0, 0, 3, 1, null, 0, 3));

		// An ARGB image's magenta is not the RGB key; an unkeyed draw is clipped at the edge.
		screen.drawImage(argb, 0, 0, 0xFF00FF);
		screen.drawImage(rgb, 2, 0);
		screen.obscure(0x20);
		screen.render(out);

		assertArrayEquals(new int[] { 0xFFDF00DF, 0xFF001436, 0xFFDF00DF },
				out.getRGB(0, 0, 3, 1, null, 0, 3));
	}

	@Test
	public void dimLowersEachChannelAndStopsAtZero()
	{
		assertEquals(0x9B9B9B, Utils.dim(0xFFFFFF, 100));
		assertEquals(0x000010, Utils.dim(0x102030, 0x20));
	}

	@Test
	public void textHasOnlyItsTwoColoursAndTheHintLineFits()
	{
		String hint = "Select mode with arrow keys, confirm with SPACE";

		BufferedImage img = Utils.toBufferedImage(StringAdapter.get().getString(hint,
				0xFFFF00FF, 0xBBBBBB, Game.TEXT_SCALE));

		assertTrue(img.getWidth() <= Game.WIDTH);

		int ink = 0;

		for (int c : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()))
		{
			if (c == 0xFFBBBBBB) ink++;
			else assertEquals(0xFFFF00FF, c);
		}

		assertTrue(ink > hint.length() * 10);
	}

	@Test
	public void polygonsIntersectOnlyWhenTheyOverlap()
	{
		// Squares turned by 45 degrees have sides 28 px long, within circles of 40 px.
		Block a = new Block(100, 100, 0, 4, Math.PI / 4);

		assertFalse(a.intersects(new Block(130, 100, 0, 4, Math.PI / 4)));
		assertTrue(a.intersects(new Block(127, 100, 0, 4, Math.PI / 4)));
	}

	/**
	 * A centre block with one block east and one north, as the key ring lays them.
	 */
	private static ArrayList<Block> ring()
	{
		ArrayList<Block> ring = new ArrayList<Block>();

		ring.add(new Block(320, 240, 0xFF0000, 4, 0.3));
		ring.add(new Block(360, 240, 0xFF0000, 3, 1.0));
		ring.add(new Block(320, 200, 0xFF0000, 5, 0.2));

		return ring;
	}

	private static boolean match(KeyHole key, List<PolygonEntity> group, int dx)
	{
		Area area = new Area();

		for (PolygonEntity e : group)
		{
			e.increaseX(dx);

			area.add(new Area(e.getPolygon()));
		}

		return key.match(new ArrayList<PolygonEntity>(group), area);
	}

	@Test
	public void matchNeedsTheRightCountOverEveryKeyBlock()
	{
		KeyHole key = new KeyHole(ring());

		// The pieces keep turns of their own: a triangle turned by 60 degrees.
		Player player = new Player(320, 240);
		Block east = new Block(360, 240, 0, 3, 1.0 + Math.PI / 3);
		Block north = new Block(320, 200, 0, 5, 0.2 + Math.PI / 5);

		assertTrue(match(key, List.of(player, east, north), 0));

		assertFalse(match(key, List.of(player, east), 0));
		assertFalse(match(key, List.of(player, east, north, new Block(280, 240, 3)), 0));
		assertFalse(match(key, List.of(player, east, new Block(320, 280, 0, 5, 0.2)), 0));
		assertFalse(match(key, List.of(player, east, north), Block.SIZE));
	}
}
