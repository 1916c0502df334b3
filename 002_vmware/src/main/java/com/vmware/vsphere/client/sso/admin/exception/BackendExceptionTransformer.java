package com.vmware.vsphere.client.sso.admin.exception;

import com.vmware.vim.binding.sso.fault.NoPermission;
import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

/**
 * A helper class that translates the backend exceptions to exceptions, that
 * will be shown to the user
 */
public abstract class BackendExceptionTransformer {
   private static final String PERMISSION_ERROR_MESSAGE = "sso.admin.NoPermission";

   /**
    * This transformer is tried before this class's own transform. A null result from it means it
    * did not handle the exception.
    */
   private BackendExceptionTransformer nextTransformer;

   public void setSpecificTransformer(BackendExceptionTransformer specificTransformer) {
      this.nextTransformer = specificTransformer;
   }

   public Exception transformException(Exception originalException) {
      // NoPermission is checked first, so no transformer in the chain ever sees it.
      if (originalException instanceof NoPermission) {
         // Permission exceptions should be handled in a unified manner
         // by all transformers
         return new SsoPermissionException(SsoAdminUtil.getString(PERMISSION_ERROR_MESSAGE));
      } else {
         // 1: See if it should be handled by a specialized transformer
         Exception transformedException = null;
         if (nextTransformer != null) {
            // Only the next transformer's transform is called, not its transformException. Its own
            // nextTransformer is therefore never consulted.
            transformedException = nextTransformer.transform(originalException);
         }

         // 2: Otherwise handle the exception in the current class
         if (transformedException == null) {
            transformedException = transform(originalException);
         }

         return transformedException;
      }
   }

   /**
    * Return null when the exception is not handled here.
    */
   protected abstract Exception transform(Exception e);
}
