package com.miremex.workspace;

import java.io.File;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Finds the installed bundle of a class that the application class loader loaded from a bundle
 * jar on the class path, by the jar's symbolic name and version: the bundles' own activators look
 * themselves up this way. Registered in META-INF/services.
 */
public class ClassPathBundles implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		BundleContext context = EclipseStarter.getSystemBundleContext();
		CodeSource source = classFromBundle.getProtectionDomain().getCodeSource();
		if (context == null || source == null) {
			return Optional.empty();
		}
		try (JarFile jar = new JarFile(new File(source.getLocation().toURI()))) {
			Manifest manifest = jar.getManifest();
			String name = symbolicName(manifest);
			Version version = Version.parseVersion(manifest.getMainAttributes().getValue("Bundle-Version"));
			return Arrays.stream(context.getBundles())
					.filter(bundle -> bundle.getSymbolicName().equals(name) && bundle.getVersion().equals(version))
					.findFirst();
		} catch (Exception e) {
			// not a jar, or not a bundle
			return Optional.empty();
		}
	}

	/**
	 * The manifest's Bundle-SymbolicName without its directives, or null.
	 */
	static String symbolicName(Manifest manifest) {
		String value = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		return value == null ? null : value.split(";")[0].trim();
	}
}
