/*
 * Static helpers over the object model. They check ignore flags up the parent chain, walk
 * presentations depth first and find an object's agent class or an agent's GIS map. They also run
 * small emptiness tests on colour tables, extends references and code values. The walk hands each
 * element to the visitor before its children, and only container elements, levels and groups have
 * children.
 */
package com.miremex.objectmodel.elements.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.miremex.objectmodel.elements.OMAbstractContainerElement;
import com.miremex.objectmodel.elements.OMAbstractModelElement;
import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMCodeValue;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.graphical.markup.OMLevel;
import com.miremex.objectmodel.elements.graphical.shapes.GISMap;
import com.miremex.objectmodel.elements.graphical.shapes.OMGroup;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;
import com.miremex.objectmodel.elements.graphical.variables.OMParameter;
import com.miremex.objectmodel.elements.resources.OMResource;
import com.miremex.objectmodel.elements.resources.ResourceGroupType;

public class ModelUtilities {

	/**
	 * An element is ignored when it or any element that holds it is ignored.
	 */
	public static boolean isIgnored(OMAbstractModelElement element) {
		// Climbs through getParent until it reaches null, so a null element gives false.
		for (OMAbstractModelElement e = element; e != null; e = e.getParent()) {
			if (e.isIgnored()) {
				return true;
			}
		}
		return false;
	}

	public static boolean notIgnored(OMAbstractModelElement element) {
		return !isIgnored(element);
	}

	/**
	 * Enum values compare exactly by identity, and a resource whose group type is null matches
	 * only a null type.
	 */
	public static Stream<OMResource> streamAllResources(OMModel model, ResourceGroupType type) {
		return model.getResources().stream().filter(r -> r.getGroupType() == type);
	}

	/**
	 * Hands each element to the visitor, then descends into the shapes it holds when the filter
	 * accepts it.
	 */
	public static void visitChildrenDeep(Collection<? extends OMAbstractModelElement> elements,
			Predicate<OMAbstractModelElement> descend, Consumer<OMAbstractModelElement> visitor) {
		// Pre-order: the filter is tested after the visit, so an element the filter rejects is
		// still visited, but its children are not.
		for (OMAbstractModelElement e : elements) {
			visitor.accept(e);
			if (descend.test(e)) {
				visitChildrenDeep(getChildren(e), descend, visitor);
			}
		}
	}

	/**
	 * A container gives its presentation, and a level or group gives its shapes. Any other element
	 * gives an empty immutable list, which ends the descent.
	 */
	private static List<OMAbstractModelElement> getChildren(OMAbstractModelElement e) {
		if (e instanceof OMAbstractContainerElement) {
			return ((OMAbstractContainerElement) e).getPresentation();
		} else if (e instanceof OMLevel) {
			return ((OMLevel) e).getShapes();
		} else if (e instanceof OMGroup) {
			return ((OMGroup) e).getShapes();
		}
		return List.of();
	}

	/**
	 * The agent class whose presentation holds the object, or null.
	 */
	public static OMActiveObjectClass getParentAoc(OMObject3D object3D) {
		// Starts at the parent and returns the nearest agent class up the chain.
		for (OMAbstractModelElement e = object3D.getParent(); e != null; e = e.getParent()) {
			if (e instanceof OMActiveObjectClass) {
				return (OMActiveObjectClass) e;
			}
		}
		return null;
	}

	/**
	 * The first GIS map in the agent's presentation, or null.
	 */
	public static GISMap getGISMap(OMActiveObjectClass aoc) {
		// Descends only through levels and groups, so a map inside another container is not
		// reached. The first map in pre-order wins.
		List<GISMap> maps = new ArrayList<>();
		visitChildrenDeep(aoc.getPresentation(), e -> e instanceof OMLevel || e instanceof OMGroup, e -> {
			if (e instanceof GISMap) {
				maps.add((GISMap) e);
			}
		});
		return maps.isEmpty() ? null : maps.get(0);
	}

	/**
	 * A null table and an empty table both mean the file's own colours are kept.
	 */
	public static boolean isUserDefinedColors(OMObject3D object3D) {
		return object3D.getColorTable() != null && !object3D.getColorTable().isEmpty();
	}

	/**
	 * True only when an extends reference exists and has resolved to an element.
	 */
	public static boolean isAOCExtendsAOC(OMActiveObjectClass aoc) {
		return aoc.getExtendsReference() != null && aoc.getExtendsReference().isResolved();
	}

	/**
	 * A null value, null code and code that is only white space all count as empty.
	 */
	public static boolean isEmpty(OMCodeValue value) {
		return value == null || value.getCode() == null || value.getCode().isBlank();
	}

	public static String getGeneratedType(OMParameter parameter) {
		return parameter.getType();
	}
}
