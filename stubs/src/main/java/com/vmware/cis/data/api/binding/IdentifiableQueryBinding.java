// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api.binding;

/**
 * Base of query bindings that know the object they were filled from.
 */
public class IdentifiableQueryBinding {
   /** The reference ("@modelKey") of the object the binding was filled from. */
   public Object provider;

   public Object getProvider() {
      return provider;
   }
}
