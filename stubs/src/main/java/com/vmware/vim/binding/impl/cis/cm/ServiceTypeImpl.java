// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.impl.cis.cm;

import com.vmware.vim.binding.cis.cm.ServiceType;

/** Implementation of {@link ServiceType}: product id and type id. */
public class ServiceTypeImpl extends ServiceType {

   private static final long serialVersionUID = 1L;

   public ServiceTypeImpl() {
   }

   public ServiceTypeImpl(String productId, String typeId) {
      this.productId = productId;
      this.typeId = typeId;
   }
}
