package ld26.entities;

/**
 * The player's square, the centre of the group.
 */
public class Player extends PolygonEntity
{
	private static final int COLOR = 0x2244CC;

	private double imageAngle;

	public Player(int x, int y)
	{
		super(x, y, Block.SIZE, 4, 0, COLOR);
	}

	/**
	 * Once a frame: brings the image up to date with the frame's turns.
	 */
	public void tick()
	{
		if (angle == imageAngle) return;

		imageAngle = angle;

		updateImage();
	}
}
