package ld26.utils;

/**
 * The four sides of a block, where the key ring lays its next block.
 */
public enum Side
{
	NORTH, SOUTH, EAST, WEST;

	public static Side random()
	{
		return values()[(int) (Math.random() * values().length)];
	}
}
