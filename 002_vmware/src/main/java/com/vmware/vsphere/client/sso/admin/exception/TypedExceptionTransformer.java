/*
 * Turns a backend exception into an SsoBackendException whose message is looked up by the
 * exception's simple class name. The lookup first narrows the key by the method of the first stack
 * frame from com.vmware.vsphere.client code, then falls back to the class name alone. When neither
 * key resolves it returns null, which the base class treats as not handled, so it runs the other
 * transform.
 */
package com.vmware.vsphere.client.sso.admin.exception;

import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transformation of backend exceptions based on their type
 */
public class TypedExceptionTransformer extends BackendExceptionTransformer {

   private final static Log _logger = LogFactory.getLog(TypedExceptionTransformer.class);

   private final static String TRANSLATION_DOMAIN_PREFIX = "sso.admin.";
   private static final String CODE_DOMAIN = "com.vmware.vsphere.client";

   @Override
   public Exception transform(Exception originalException) {
      String errorMessage = null;

      // Exceptions with an empty stack trace skip this block and go straight to the class-only
      // key.
      if (originalException.getStackTrace().length > 0) {

         StringBuffer key = new StringBuffer();
         key.append(TRANSLATION_DOMAIN_PREFIX);
         key.append(originalException.getClass().getSimpleName());

         // E.g. a NotFound whose first matching frame is in method getUser yields the key
         // sso.admin.NotFound.getUser; if no frame matches, the key stays sso.admin.NotFound.
         for (StackTraceElement frame : originalException.getStackTrace()) {
            // We should try to translate the first frame that is from our own
            // code.
            if (frame.getClassName().contains(CODE_DOMAIN)) {
               String frameMethod = frame.getMethodName();
               key.append(".").append(frameMethod);
               break;
            }
         }

         errorMessage = SsoAdminUtil.getString(key.toString());

         // A result equal to the key is taken to mean that no text exists for it.
         if (errorMessage.equals(key.toString())) {
            errorMessage = null;
         }
      }

      if (errorMessage == null) {
         StringBuffer key = new StringBuffer();
         key.append(TRANSLATION_DOMAIN_PREFIX);
         key.append(originalException.getClass().getSimpleName());
         errorMessage = SsoAdminUtil.getString(key.toString());

         if (errorMessage.equals(key.toString())) {
            errorMessage = null;
         }
      }

      if (errorMessage == null) {
         _logger.debug("Unable to provide error message", originalException);
         // Return null so that we make sure that
         // FallbackExceptionTransformer would be used
         return null;
      } else {
         return new SsoBackendException(errorMessage);
      }
   }
}
