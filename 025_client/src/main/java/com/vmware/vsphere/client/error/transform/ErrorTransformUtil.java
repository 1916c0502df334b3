/*
 * Errors already of type MethodFault or vAPI Error pass through unchanged, and anything else is
 * wrapped in a new MethodFault that keeps the original as its cause and copies its localized
 * message.
 */
package com.vmware.vsphere.client.error.transform;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Provides convenience operations for error transformations from client-side to server-side errors,
 * very common for most of the server modules.
 *
 */
public final class ErrorTransformUtil {
   /**
    * A null message gives null; otherwise the text becomes a plain Exception, which matches
    * neither expected type and so is always wrapped.
    */
   public static Exception convertError(final String errMsg) {
      if (errMsg == null) {
         return null;
      }
      return convertError(new Exception(errMsg));
   }
   public static Exception convertError(final Exception ex) {
      if (ex == null) {
         return null;
      } else {
         for (final Class<?> cls : EXPECTED_EXCEPTIONS) {
            if (cls.isAssignableFrom(ex.getClass())) {
               return ex;
            }
         }

         final MethodFault newException = new MethodFault();
         newException.setFaultCause(ex);
         newException.setMessage(ex.getLocalizedMessage());
         return newException;
      }
   }

   private static final Class<?>[] EXPECTED_EXCEPTIONS = new Class<?>[] {
         MethodFault.class,
         com.vmware.vapi.std.errors.Error.class
   };
}
