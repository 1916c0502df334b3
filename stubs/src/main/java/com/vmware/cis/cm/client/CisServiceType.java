// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.cm.client;

import com.vmware.vim.binding.cis.cm.ServiceType;

/** The types of services registered with the component manager. */
public enum CisServiceType {
   SSO("sso", "sso");

   private final String productId;
   private final String typeId;

   CisServiceType(String productId, String typeId) {
      this.productId = productId;
      this.typeId = typeId;
   }

   public ServiceType getServiceType() {
      ServiceType type = new ServiceType();
      type.setProductId(productId);
      type.setTypeId(typeId);
      return type;
   }
}
