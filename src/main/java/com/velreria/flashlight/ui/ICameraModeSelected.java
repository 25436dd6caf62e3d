/*
 * Callback for code that receives the chosen camera mode as an int.
 */
package com.velreria.flashlight.ui;

public interface ICameraModeSelected {
	public void onCameraModeSelected(int cameraMode);
}
