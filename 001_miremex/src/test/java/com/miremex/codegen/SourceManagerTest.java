package com.miremex.codegen;

import static com.miremex.codegen.TestWorkspace.manager;
import static com.miremex.codegen.TestWorkspace.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.miremex.objectmodel.elements.OMActiveObjectClass;
import com.miremex.objectmodel.elements.OMJavaClass;
import com.miremex.objectmodel.elements.OMModel;
import com.miremex.objectmodel.elements.graphical.shapes.OMObject3D;

class SourceManagerTest {

	@Test
	void rejectsOtherEnginesAndForeignOrNullElements() {
		OMModel model = model();
		SourceManager manager = manager(model, GenerationMode.MODE_BUILD);
		OMActiveObjectClass old = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setEngineVersion("5").setName("Old"));
		assertThrows(UnsupportedOperationException.class, () -> manager.generate(List.of(old)));
		assertNull(manager.getContext().getPreprocessedSDVariables(old));

		OMModel other = model();
		OMJavaClass foreign = other.add(other.getJavaClasses(), new OMJavaClass().setName("Foreign"));
		assertEquals("element from other model", assertThrows(IllegalArgumentException.class, () -> manager.generateJavaClassSource(foreign)).getMessage());
		assertEquals("Argument must be not null", assertThrows(IllegalArgumentException.class, () -> manager.generateOptionsListSource(null)).getMessage());
	}

	@Test
	void contextShowsTopLevelObjectsUnlessAllAreRendered() {
		OMModel model = model();
		SourceManager manager = manager(model, GenerationMode.MODE_DEVELOPMENT);
		OMActiveObjectClass main = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName("Main"));
		OMActiveObjectClass other = model.add(model.getActiveObjectClasses(), new OMActiveObjectClass().setName("Other"));
		OMObject3D inMain = main.add(main.getPresentation(), new OMObject3D().setName("a"));
		OMObject3D inOther = other.add(other.getPresentation(), new OMObject3D().setName("b"));
		IModelGenerationContext context = manager.getContext();
		manager.setRenderParams(main, false);
		assertEquals(main, context.getTopLevelActiveObjectClass());
		assertTrue(context.isVisible3DObject(inMain));
		assertFalse(context.isVisible3DObject(inOther));
		manager.setRenderParams(main, true);
		assertTrue(context.isVisible3DObject(inOther));
	}
}
