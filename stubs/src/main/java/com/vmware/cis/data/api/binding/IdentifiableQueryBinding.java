// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api.binding;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Base of query bindings that know the managed object they were filled from.
 */
public class IdentifiableQueryBinding {
   /** The reference ("@modelKey") of the object the binding was filled from. */
   public ManagedObjectReference provider;

   public ManagedObjectReference getProvider() {
      return provider;
   }
}
