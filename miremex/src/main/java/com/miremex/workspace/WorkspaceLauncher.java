package com.miremex.workspace;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

import lombok.SneakyThrows;

/**
 * Starts the Eclipse runtime inside this JVM on a workspace folder, so that models are generated
 * through the real workspace, and stops it. The runtime starts once per JVM: once stopped it
 * cannot start again.
 */
public final class WorkspaceLauncher {

	private WorkspaceLauncher() {
	}

	/**
	 * Installs the Eclipse bundles found on the class path and starts them, each after the
	 * bundles it is wired to.
	 */
	public static void start(Path workspaceFolder) throws Exception {
		Path scratch = workspaceFolder.resolve(".metadata/.configuration");
		// The framework's own class loader is the bundles' parent, so that they share the classes
		// the application loaded instead of loading a second copy.
		EclipseStarter.setInitialProperties(Map.of(
				"osgi.instance.area", workspaceFolder.toUri().toString(),
				"osgi.configuration.area", scratch.toUri().toString(),
				"osgi.install.area", scratch.toUri().toString(),
				"osgi.bundles", String.join(",", classPathBundles()),
				"osgi.parentClassloader", "fwk",
				"org.osgi.framework.bootdelegation", "*",
				"osgi.clean", "true",
				"eclipse.ignoreApp", "true",
				"osgi.noShutdown", "true"));
		BundleContext context = EclipseStarter.startup(new String[0], null);
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
		Set<Bundle> started = new HashSet<>();
		// Declarative Services comes first, so that it sees every bundle that declares components.
		for (Bundle bundle : context.getBundles()) {
			if (!bundle.adapt(BundleRevision.class).getDeclaredCapabilities("osgi.extender").isEmpty()) {
				start(bundle, started);
			}
		}
		for (Bundle bundle : context.getBundles()) {
			start(bundle, started);
		}
	}

	@SneakyThrows
	public static void stop() {
		EclipseStarter.shutdown();
	}

	/**
	 * The "reference:" locations of the class path's jars that are Eclipse, OSGi, JNA or Felix SCR
	 * bundles, the framework itself excepted.
	 */
	private static List<String> classPathBundles() throws Exception {
		List<String> locations = new ArrayList<>();
		for (URL url : Collections.list(WorkspaceLauncher.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
			if (!(url.openConnection() instanceof JarURLConnection jar)) {
				continue;
			}
			String name;
			try (InputStream in = url.openStream()) {
				name = ClassPathBundles.symbolicName(new Manifest(in));
			}
			if (name != null && !name.equals("org.eclipse.osgi") && (name.startsWith("org.eclipse.")
					|| name.startsWith("org.osgi.") || name.startsWith("com.sun.jna") || name.equals("org.apache.felix.scr"))) {
				locations.add("reference:" + jar.getJarFileURL());
			}
		}
		return locations;
	}

	private static void start(Bundle bundle, Set<Bundle> started) throws BundleException {
		BundleRevision revision = bundle.adapt(BundleRevision.class);
		if (!started.add(bundle) || (revision.getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
			return;
		}
		BundleWiring wiring = bundle.adapt(BundleWiring.class);
		if (wiring != null) {
			for (BundleWire wire : wiring.getRequiredWires(null)) {
				start(wire.getProvider().getBundle(), started);
			}
		}
		bundle.start();
	}
}
