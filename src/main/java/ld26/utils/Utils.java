package ld26.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Utils
{
	/**
	 * Loads a classpath resource as a TYPE_INT_RGB image, so its raster holds no alpha bits.
	 */
	public static BufferedImage getBufferedImage(String path)
	{
		try (InputStream in = Utils.class.getClassLoader().getResourceAsStream(path))
		{
			if (in == null) throw new IOException("missing resource " + path);

			return copy(ImageIO.read(in), BufferedImage.TYPE_INT_RGB);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A TYPE_INT_ARGB copy, so an opaque pixel's raster value carries its alpha bits.
	 */
	public static BufferedImage toBufferedImage(Image img)
	{
		return copy(img, BufferedImage.TYPE_INT_ARGB);
	}

	private static BufferedImage copy(Image img, int type)
	{
		BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), type);

		Graphics2D g = copy.createGraphics();

		g.drawImage(img, 0, 0, null);

		g.dispose();

		return copy;
	}

	public static double getDistance(int x1, int y1, int x2, int y2)
	{
		return Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * The angle in degrees, within -180..180.
	 */
	public static double normalize(double radians)
	{
		double degrees = Math.toDegrees(radians) % 360;

		if (degrees > 180) degrees -= 360;
		else if (degrees < -180) degrees += 360;

		return degrees;
	}

	/**
	 * Lowers red, green and blue by amount each, never below 0.
	 */
	public static int dim(int color, int amount)
	{
		int r = Math.max(((color >> 16) & 0xFF) - amount, 0);
		int g = Math.max(((color >> 8) & 0xFF) - amount, 0);
		int b = Math.max((color & 0xFF) - amount, 0);

		return (r << 16) | (g << 8) | b;
	}
}
