package com.ibm.ccl.ua.generators.sitexml.example;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Does the calling plug-in's part: starts Eclipse (Equinox) with the site.xml generator on an
 * install folder and calls the generator through the bundle's own classes.
 */
public class SiteXMLExample {

	/**
	 * The fixed configuration folder that SiteXMLHelper names; it is the configuration area too.
	 */
	public static final String CONFIG = "/usr/local/eclipse/eclipse34_update/ibm_help/eclipse/configuration/rsmhelp_v7r5m0/"; //$NON-NLS-1$

	/**
	 * The plug-in's symbolic name.
	 */
	public static final String PLUGIN = "com.ibm.ccl.ua.generators.sitexml"; //$NON-NLS-1$

	/**
	 * Usage: SiteXMLExample &lt;install folder holding features/&gt;
	 * 
	 * @param args The install folder.
	 * @throws Exception When Eclipse can't start or a call fails.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: java -jar example/target/sitexml-example.jar <install folder holding features/>"); //$NON-NLS-1$
			System.exit(2);
		}
		File bundles = new File(EclipseStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		Bundle plugin = start(bundles, new File(args[0]));
		Class helper = plugin.loadClass(PLUGIN + ".SiteXMLHelper"); //$NON-NLS-1$

		call(helper, "buildLocalSiteXML"); //$NON-NLS-1$
		System.out.println("siteXMLExists: " + call(helper, "siteXMLExists")); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("getSiteXMLContents:\n" + call(helper, "getSiteXMLContents")); //$NON-NLS-1$ //$NON-NLS-2$
		call(helper, "createTestFile"); //$NON-NLS-1$
		File testFile = new File(call(helper, "getConfigurationLocation") + PLUGIN, "test.txt"); //$NON-NLS-1$ //$NON-NLS-2$
		System.out.println("test.txt: " + new String(Files.readAllBytes(testFile.toPath()))); //$NON-NLS-1$
		Object handler = plugin.loadClass(PLUGIN + ".DefaultSiteHandler").getConstructor(String.class, Locale.class) //$NON-NLS-1$
				.newInstance(new File(args[0]).toURI().toString(), Locale.getDefault());
		System.out.println("DefaultSiteHandler.writeSiteXML:"); //$NON-NLS-1$
		System.out.println("status: " + call(handler, "writeSiteXML", System.out)); //$NON-NLS-1$ //$NON-NLS-2$
		call(helper, "deleteSiteXML"); //$NON-NLS-1$
		System.out.println("after deleteSiteXML, siteXMLExists: " + call(helper, "siteXMLExists")); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.shutdown();
	}

	/**
	 * Starts Equinox with every bundle of a folder, on an install area, with the fixed
	 * configuration folder as the configuration area (both created if missing).
	 * 
	 * @param bundles The folder of the bundle jars, the framework's org.eclipse.osgi.jar among them.
	 * @param install The install area, holding features/.
	 * @return The plug-in's bundle.
	 * @throws Exception When Eclipse can't start.
	 */
	public static Bundle start(File bundles, File install) throws Exception {
		new File(CONFIG).mkdirs();
		File framework = new File(bundles, "org.eclipse.osgi.jar"); //$NON-NLS-1$
		StringBuffer osgiBundles = new StringBuffer();
		File[] jars = bundles.listFiles();
		for (int i = 0; i < jars.length; i++) {
			String name = jars[i].getName();
			if (name.equals(framework.getName()))
				continue;
			osgiBundles.append(osgiBundles.length() == 0 ? "" : ",").append("reference:file:").append(jars[i].getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (name.equals("org.eclipse.equinox.common.jar")) //$NON-NLS-1$
				osgiBundles.append("@2:start"); //$NON-NLS-1$
			else if (name.equals("org.eclipse.update.configurator.jar")) //$NON-NLS-1$
				osgiBundles.append("@3:start"); //$NON-NLS-1$
			else if (name.equals("org.eclipse.core.runtime.jar")) //$NON-NLS-1$
				osgiBundles.append("@start"); //$NON-NLS-1$
		}
		Properties p = new Properties();
		p.put("osgi.install.area", install.getAbsoluteFile().toURI().toString()); //$NON-NLS-1$
		p.put("osgi.configuration.area", new File(CONFIG).toURI().toString()); //$NON-NLS-1$
		p.put("osgi.bundles", osgiBundles.toString()); //$NON-NLS-1$
		p.put("osgi.bundles.defaultStartLevel", "4"); //$NON-NLS-1$ //$NON-NLS-2$
		p.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		p.put("osgi.noShutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		p.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// Equinox 3.3 knows no Java newer than 6.
		p.put("osgi.java.profile", "jar:" + framework.toURI() + "!/JavaSE-1.6.profile"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		EclipseStarter.setInitialProperties(p);
		BundleContext context = EclipseStarter.startup(new String[] { "-consoleLog" }, null); //$NON-NLS-1$
		Bundle[] all = context.getBundles();
		for (int i = 0; i < all.length; i++) {
			if (PLUGIN.equals(all[i].getSymbolicName()))
				return all[i];
		}
		throw new IllegalStateException(PLUGIN + " is not installed"); //$NON-NLS-1$
	}

	/**
	 * Calls a public method of a bundle's class by its name.
	 * 
	 * @param target The object, or the Class for a static method.
	 * @param name The method's name.
	 * @param args The arguments.
	 * @return What the method returns.
	 * @throws Exception What the method throws.
	 */
	public static Object call(Object target, String name, Object... args) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Method[] methods = type.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				return methods[i].invoke(target, args);
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name); //$NON-NLS-1$
	}
}
