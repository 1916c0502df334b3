package com.vmware.o6jia.context.support;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleWiring;

public class OsgiBundleUtils {

	public static boolean isBundleActive(Bundle bundle) {
		// ACTIVE is the highest state, so this is true only for ACTIVE.
		return bundle.getState() >= Bundle.ACTIVE;
	}

	/**
	 * Specifies whether the given bundle is installed (not necessarily started).
	 * 
	 * @param bundle to be tested
	 * @return true if the bundle is installed and false otherwise
	 */
	public static boolean isBundleInstalled(Bundle bundle) {
		if (bundle != null) {
			// INSTALLED is the lowest state apart from UNINSTALLED, so any other state counts.
			return bundle.getState() >= Bundle.INSTALLED;
		} else {
			return false;
		}
	}

	/**
	 * Return the classloader for the given bundle object.
	 * 
	 * @param bundle
	 * @return Returns the class loader of the given bundle.
	 */
	public static ClassLoader getBundleClassLoader(Bundle bundle) {
		return bundle.adapt(BundleWiring.class).getClassLoader();
	}
	public static String getContextPath(Bundle bundle) {
	     if(bundle == null)
	      return null;

	     Dictionary<String, String>headers = bundle.getHeaders();
	     String contextPath = headers.get("Web-ContextPath");
	     // Null and empty values are returned as they are.
	     if (contextPath == null || contextPath.isEmpty())
	      return contextPath;

	     // For example, "myapp" becomes "/myapp".
	     if (!contextPath.startsWith("/"))
	         // ensure a leading slash
	         contextPath = "/" + contextPath;

	     // context paths that still refer to vsphere-client are switched to the ui context path
	     if(contextPath.startsWith("/vsphere-client"))
	     {
	     // String.replace changes every occurrence of the segment, not only the leading one.
	     contextPath = contextPath.replace("vsphere-client", "ui");
	     }

	     return contextPath;
	    }


    /**
     * Returns true if the bundle is a system bundle
     * @param bundle
     * @return true if the bundle is the system bundle
     */
    static boolean isSystemBundle(Bundle bundle) {
        // The OSGi system bundle always has id 0.
        return bundle.getBundleId() == 0;
    }

    /**
     * Returns true if a bundle is in resolved state
     * @param bundle
     * @return true if bundle is resolved
     */
    static boolean isBundleResolved(Bundle bundle) {
        return bundle.getState() >= Bundle.RESOLVED;
    }

    /**
     * Returns the current version of a bundle
     * @param bundle
     * @return the current Version of the bundle
     */
    static Version getBundleVersion(Bundle bundle) {
        // A missing header gives null, which Version.parseVersion turns into 0.0.0.
        return Version.parseVersion((String) bundle.getHeaders().get(Constants.BUNDLE_VERSION));
    }
}
