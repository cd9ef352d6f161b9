/*
 * Contract for objects that are told when they bounce.
 */
package com.dranolia.dranolia;

public interface IBouncer {
	public void bounced();
}
