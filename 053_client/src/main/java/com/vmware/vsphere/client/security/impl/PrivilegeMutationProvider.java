package com.vmware.vsphere.client.security.impl;

import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.security.data.RefreshPrivilegeCacheSpec;
import com.vmware.vsphere.client.security.accesscontrol.PrivilegeCache;

import java.net.URI;

/**
 * Handles requests to refresh the privilege cache.
 */
public class PrivilegeMutationProvider implements MutationProvider {

   private final PrivilegeCache _cache;

   /**
    * Constructor.
    *
    * @param cache the privilege cache
    */
   public PrivilegeMutationProvider(PrivilegeCache cache) {
      this._cache = cache;
   }

   /**
    * Invalidates the privilege cache.
    * @param object the target object of the request
    * @param spec the refresh spec
    * @return validation result
    */
   public ValidationResult validate(URI object, RefreshPrivilegeCacheSpec spec) {
      // Validation always succeeds and returns an empty result.
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = object;
      // Validating clears the whole privilege cache, whatever the target object is.
      this._cache.invalidate();
      return validationResult;
   }
}
