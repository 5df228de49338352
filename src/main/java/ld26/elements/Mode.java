package ld26.elements;

/**
 * The game modes that the menu offers.
 */
public enum Mode
{
	STORY, ENDLESS, CREDITS
}
