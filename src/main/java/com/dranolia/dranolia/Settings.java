package com.dranolia.dranolia;

/**
 * Shared game settings; UType tags every Box2D body's UData so beginContact can tell the bodies
 * apart.
 */
public class Settings {

	public enum UType {
		PLAYER, ENEMY, POISON, PEARL, BUBBLE, CREATURE, OTHER, WALL, COIN, TELEPORT, ICE
	}
}
