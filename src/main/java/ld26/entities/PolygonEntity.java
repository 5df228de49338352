package ld26.entities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

/**
 * A regular polygon that fits the circle of diameter size around its centre x, y.
 */
public class PolygonEntity
{
	/**
	 * Opaque magenta, the key colour that the game leaves out when it draws the images.
	 */
	private static final int BLANK_COLOR = 0xFFFF00FF;

	/**
	 * Turn of one rotateLeft or rotateRight call: two degrees.
	 */
	protected static final double ROTATION_STEP = Math.PI / 90;

	protected int x;
	protected int y;

	protected final int size;

	protected final int vertexes;

	protected double angle;

	protected final int color;

	private BufferedImage image;

	public PolygonEntity(int x, int y, int size, int vertexes, double angle, int color)
	{
		this.x = x;
		this.y = y;
		this.size = size;
		this.vertexes = vertexes;
		this.angle = angle;
		this.color = color;

		updateImage();
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getSize()
	{
		return size;
	}

	public void increaseX(int d)
	{
		x += d;
	}

	public void decreaseX(int d)
	{
		x -= d;
	}

	public void increaseY(int d)
	{
		y += d;
	}

	public void decreaseY(int d)
	{
		y -= d;
	}

	/**
	 * Counter-clockwise on the screen, as y grows downward.
	 */
	public void rotateLeft()
	{
		angle += ROTATION_STEP;
	}

	public void rotateRight()
	{
		angle -= ROTATION_STEP;
	}

	public Polygon getPolygon()
	{
		return polygon(x, y);
	}

	/**
	 * Corners at cx + r cos(a), cy - r sin(a), the convention of the game's placement.
	 */
	private Polygon polygon(double cx, double cy)
	{
		Polygon p = new Polygon();

		double r = size / 2.0;

		for (int i = 0; i < vertexes; i++)
		{
			double a = angle + 2 * Math.PI * i / vertexes;

			p.addPoint((int) Math.round(cx + r * Math.cos(a)), (int) Math.round(cy - r * Math.sin(a)));
		}

		return p;
	}

	public boolean intersects(PolygonEntity other)
	{
		// Entities whose circles are apart can't overlap.
		if (Math.hypot(x - other.x, y - other.y) > (size + other.size) / 2.0) return false;

		Area area = new Area(getPolygon());

		area.intersect(new Area(other.getPolygon()));

		return !area.isEmpty();
	}

	public BufferedImage getImage()
	{
		return image;
	}

	/**
	 * Redraws the image at the entity's current turn.
	 */
	protected void updateImage()
	{
		image = draw(color, true);
	}

	/**
	 * A size x size image of the polygon, filled or outlined in the colour, on the key colour.
	 */
	protected BufferedImage draw(int rgb, boolean filled)
	{
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = img.createGraphics();

		g.setColor(new Color(BLANK_COLOR, true));
		g.fillRect(0, 0, size, size);

		g.setColor(new Color(rgb));

		// Drawn about the image's centre; the outline keeps one pixel inside the image.
		Polygon p = polygon((size - 1) / 2.0, (size - 1) / 2.0);

		if (filled) g.fillPolygon(p);
		else g.drawPolygon(p);

		g.dispose();

		return img;
	}
}
