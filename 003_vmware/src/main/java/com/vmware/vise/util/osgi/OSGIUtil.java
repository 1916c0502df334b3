package com.vmware.vise.util.osgi;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * OSGi helpers.
 */
public final class OSGIUtil {
   private OSGIUtil() {
   }

   /**
    * @return the OSGi service of the type, null when there is none or the
    *       platform does not run in an OSGi framework
    */
   public static <T> T getService(Class<T> type) {
      Bundle bundle = FrameworkUtil.getBundle(OSGIUtil.class);
      BundleContext context = bundle != null ? bundle.getBundleContext() : null;
      if (context == null) {
         return null;
      }
      ServiceReference<T> reference = context.getServiceReference(type);
      return reference != null ? context.getService(reference) : null;
   }
}
