package ld26.entities;

import java.awt.image.BufferedImage;

/**
 * A piece of the key ring, or a loose piece that sticks to the player's group.
 */
public class Block extends PolygonEntity
{
	/**
	 * Under 50 px, so that no loose block, starting at least 50 px from the player, starts stuck.
	 */
	public static final int SIZE = 40;

	/**
	 * Loose pieces and decoys share it: the player tells them by their shape.
	 */
	private static final int LOOSE_COLOR = 0x444444;

	private int borderColor;

	private double playerDistance;

	private double playerAngle;

	private boolean stuck = false;

	public Block(int x, int y, int color, int vertexes, double angle)
	{
		super(x, y, SIZE, vertexes, angle, color);

		borderColor = color;
	}

	/**
	 * A loose piece with the given corner count, at a random turn.
	 */
	public Block(int x, int y, int vertexes)
	{
		this(x, y, LOOSE_COLOR, vertexes, Math.random() * 2 * Math.PI);
	}

	/**
	 * A decoy with 3 to 8 corners.
	 */
	public Block(int x, int y)
	{
		this(x, y, 3 + (int) (Math.random() * 6));
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void increaseX()
	{
		increaseX(1);
	}

	public void decreaseX()
	{
		decreaseX(1);
	}

	public void increaseY()
	{
		increaseY(1);
	}

	public void decreaseY()
	{
		decreaseY(1);
	}

	public int getVertexes()
	{
		return vertexes;
	}

	public void setBorderColor(int borderColor)
	{
		this.borderColor = borderColor;
	}

	public BufferedImage getBorderImage()
	{
		return draw(borderColor, false);
	}

	public double getPlayerDistance()
	{
		return playerDistance;
	}

	public void setPlayerDistance(double playerDistance)
	{
		this.playerDistance = playerDistance;
	}

	public double getPlayerAngle()
	{
		return playerAngle;
	}

	public void setPlayerAngle(double playerAngle)
	{
		this.playerAngle = playerAngle;
	}

	public void stick()
	{
		stuck = true;
	}

	public void split()
	{
		stuck = false;
	}

	/**
	 * A stuck block also turns its place around the player by the same step, so the group turns
	 * as one rigid shape.
	 */
	@Override
	public void rotateLeft()
	{
		super.rotateLeft();

		if (stuck) playerAngle += ROTATION_STEP;

		updateImage();
	}

	@Override
	public void rotateRight()
	{
		super.rotateRight();

		if (stuck) playerAngle -= ROTATION_STEP;

		updateImage();
	}
}
