package com.vmware.vsphere.client.sso.admin.exception;

import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A transformer that returns the generic error with the help of which all
 * backend exceptions should transformed and later displayed to the user
 */
public class FallbackExceptionTransformer extends BackendExceptionTransformer {

   private final static Log _logger = LogFactory.getLog(FallbackExceptionTransformer.class);

   private static final String GENERIC_ERROR_MESSAGE = "sso.admin.generic.error.message";

   @Override
   public Exception transform(Exception e) {
      // The stack trace is logged at warn level. The returned exception carries only the generic
      // message, not the original cause.
      _logger.warn("Unable to properly translate error from backend: " + e.getMessage(), e);
      // This never returns null, so it always ends the chain.
      return new SsoBackendException(SsoAdminUtil.getString(GENERIC_ERROR_MESSAGE));
   }
}
