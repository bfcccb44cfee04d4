// Stand-in for the CAD (DXF) renderer of the modelling IDE.
package com.miremex.dxf;

public class Renderer {
}
