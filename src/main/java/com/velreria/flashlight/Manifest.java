/*
 * An empty final class in the app package that holds no members.
 */
package com.velreria.flashlight;

public final class Manifest {
}
