/*
 * Holds a single compile-time debug flag, fixed to true.
 */
package com.velreria.flashlight.util;

public class Constants {
	public static final boolean DEBUG = true;
}
