package ld26.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Turns a text into an image, so the game can draw it like a sprite.
 */
public class StringAdapter
{
	/**
	 * Font size for each step of scale: 2 gives the 16-point HUD text.
	 */
	private static final int POINTS_PER_SCALE = 8;

	private static final StringAdapter instance = new StringAdapter();

	/**
	 * Measures the texts before their images are made.
	 */
	private final Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
			.createGraphics();

	private StringAdapter()
	{
	}

	public static StringAdapter get()
	{
		return instance;
	}

	/**
	 * The text in the foreground colour on a background of exactly the given colour, with no
	 * antialiasing, so no pixel blends with a key colour.
	 */
	public Image getString(String text, int background, int foreground, int scale)
	{
		Font font = new Font(Font.MONOSPACED, Font.BOLD, POINTS_PER_SCALE * scale);

		FontMetrics fm = probe.getFontMetrics(font);

		BufferedImage img = new BufferedImage(Math.max(1, fm.stringWidth(text)), fm.getHeight(),
				BufferedImage.TYPE_INT_RGB);

		Graphics2D g = img.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		g.setColor(new Color(background));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());

		g.setColor(new Color(foreground));
		g.setFont(font);
		g.drawString(text, 0, fm.getAscent());

		g.dispose();

		return img;
	}
}
