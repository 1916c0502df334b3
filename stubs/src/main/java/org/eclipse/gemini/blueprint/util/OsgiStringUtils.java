/*
 * Stand-in for the Gemini Blueprint utility OsgiStringUtils, which no Maven registry serves:
 * only the member that 004_context calls, written from its callers.
 */
package org.eclipse.gemini.blueprint.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class OsgiStringUtils {

   /**
    * @return the bundle's name and symbolic name, as "name (symbolic.name)", for log messages;
    *         "null" for no bundle
    */
   public static String nullSafeNameAndSymName(Bundle bundle) {
      if (bundle == null) {
         return "null";
      }
      return bundle.getHeaders().get(Constants.BUNDLE_NAME) + " (" + bundle.getSymbolicName() + ")";
   }
}
