package com.miremex.objectmodel.elements.graphical.shapes;

import lombok.Getter;
import lombok.Setter;

/**
 * The environment of an agent's 3D scene.
 */
@Getter
@Setter
public class OMSkyboxProperties {
	private SkyboxEnum environmentType = SkyboxEnum.NONE;
}
