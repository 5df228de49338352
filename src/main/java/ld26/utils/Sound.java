package ld26.utils;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * The game's sounds. Where no audio line exists, play is silent and the game goes on.
 */
public class Sound
{
	public static final Sound start = new Sound("sounds/start.wav");
	public static final Sound mode = new Sound("sounds/mode.wav");
	public static final Sound dialog = new Sound("sounds/dialog.wav");
	public static final Sound stick = new Sound("sounds/stick.wav");
	public static final Sound split = new Sound("sounds/split.wav");
	public static final Sound match = new Sound("sounds/match.wav");
	public static final Sound victory = new Sound("sounds/victory.wav");

	private Clip clip;

	private Sound(String path)
	{
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(
				Sound.class.getClassLoader().getResourceAsStream(path))))
		{
			clip = AudioSystem.getClip();

			clip.open(in);
		}
		catch (Exception e)
		{
			// No audio line on this machine.
			clip = null;
		}
	}

	/**
	 * Plays the sound from its beginning.
	 */
	public void play()
	{
		if (clip == null) return;

		clip.stop();
		clip.setFramePosition(0);
		clip.start();
	}
}
