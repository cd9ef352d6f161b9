/*
 * Enemy contract covering killability, damage, score, removal, position and scale.
 */
package com.dranolia.dranolia;

public interface IEnemy {
	boolean isKillable();
	int getBite();
	int getScore();
	void markForRemoval();
	float getX();
	float getY();
	float getScaleX();
	float getScaleY();
}
