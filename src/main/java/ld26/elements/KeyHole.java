package ld26.elements;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

import ld26.entities.Block;
import ld26.entities.PolygonEntity;

/**
 * The key ring: the centre block, the player's place, then the level's blocks around it.
 */
public class KeyHole
{
	/**
	 * The share of each key block that the group must cover. The loose pieces keep their own
	 * turns, so the right piece, stuck the way the ring was built, may cover less than half of
	 * its key block; a piece on another side covers next to none.
	 */
	private static final double MIN_COVERAGE = 0.4;

	private final ArrayList<Block> blocks;

	public KeyHole(ArrayList<Block> blocks)
	{
		this.blocks = blocks;
	}

	public int size()
	{
		return blocks.size();
	}

	public Block get(int i)
	{
		return blocks.get(i);
	}

	public ArrayList<Block> get()
	{
		return blocks;
	}

	/**
	 * True when the group has as many members as the ring and its union covers each key block
	 * for the most part.
	 */
	public boolean match(ArrayList<PolygonEntity> group, Area groupArea)
	{
		if (group.size() != blocks.size()) return false;

		for (Block b : blocks)
		{
			Area key = new Area(b.getPolygon());

			double keyArea = area(key);

			key.intersect(groupArea);

			if (area(key) < MIN_COVERAGE * keyArea) return false;
		}

		return true;
	}

	/**
	 * The area inside the path, by the shoelace formula; holes run the other way and subtract.
	 */
	private static double area(Area a)
	{
		double sum = 0, sx = 0, sy = 0, lx = 0, ly = 0;

		double[] c = new double[6];

		for (PathIterator it = a.getPathIterator(null); !it.isDone(); it.next())
		{
			switch (it.currentSegment(c))
			{
			case PathIterator.SEG_MOVETO:
				sx = lx = c[0];
				sy = ly = c[1];
				break;
			case PathIterator.SEG_LINETO:
				sum += lx * c[1] - c[0] * ly;
				lx = c[0];
				ly = c[1];
				break;
			case PathIterator.SEG_CLOSE:
				sum += lx * sy - sx * ly;
				lx = sx;
				ly = sy;
				break;
			default:
				break;
			}
		}

		return Math.abs(sum) / 2;
	}
}
