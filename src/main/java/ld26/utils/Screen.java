package ld26.utils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

/**
 * The frame's pixels, drawn into before they are written to the game's buffer.
 */
public class Screen
{
	private final int width;
	private final int height;

	private final int[] pixels;

	public Screen(int width, int height)
	{
		this.width = width;
		this.height = height;

		pixels = new int[width * height];
	}

	public void reset(int color)
	{
		Arrays.fill(pixels, color);
	}

	public void putPixel(int x, int y, int color)
	{
		pixels[y * width + x] = color;
	}

	/**
	 * Copies the image's pixels as its int raster stores them, skipping those equal to key.
	 */
	public void drawImage(BufferedImage img, int x, int y, int key)
	{
		copy(img, x, y, key, true);
	}

	public void drawImage(BufferedImage img, int x, int y)
	{
		copy(img, x, y, 0, false);
	}

	private void copy(BufferedImage img, int x, int y, int key, boolean keyed)
	{
		int[] src = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

		int w = img.getWidth(), h = img.getHeight();

		// Only the part of the image that lies on the screen is copied.
		for (int j = Math.max(0, -y); j < h && y + j < height; j++)
		{
			for (int i = Math.max(0, -x); i < w && x + i < width; i++)
			{
				int c = src[j * w + i];

				if (keyed && c == key) continue;

				pixels[(y + j) * width + x + i] = c;
			}
		}
	}

	public void obscure(int amount)
	{
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = Utils.dim(pixels[i], amount);
		}
	}

	public void render(BufferedImage target)
	{
		int[] dst = ((DataBufferInt) target.getRaster().getDataBuffer()).getData();

		System.arraycopy(pixels, 0, dst, 0, pixels.length);
	}
}
