package com.miremex.objectmodel.elements.graphical.shapes;

/**
 * The environment around a 3D scene: none, one of the built-in skies, or the user's own.
 */
public enum SkyboxEnum {
	NONE, CLEAR_DAY, CLOUDY_DAY, NIGHT, CUSTOM
}
