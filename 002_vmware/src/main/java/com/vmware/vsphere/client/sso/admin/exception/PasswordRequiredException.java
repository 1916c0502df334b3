/*
 * Checked exception carrying a localized wrong-password message while keeping the triggering cause
 * chained.
 */
package com.vmware.vsphere.client.sso.admin.exception;

import com.vmware.vise.util.i18n.ResourceUtil;

public class PasswordRequiredException extends Exception {

   private static final long serialVersionUID = 1L;
   private static final String SSO_RES_BUNDLE = "ssoadminservice";

   public PasswordRequiredException(Throwable cause) {
      // Looks the text up in the SSO bundle through this class's own loader.
      super(
            ResourceUtil.getString(SSO_RES_BUNDLE,
                  "sso.admin.exception.wrongPassword",
                  PasswordRequiredException.class.getClassLoader()), cause);
   }
}
