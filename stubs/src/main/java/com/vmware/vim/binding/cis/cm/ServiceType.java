// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.vmodl.DataObject;

public class ServiceType extends DataObject {
   public String productId;
   public String typeId;
   public String getProductId() {
      return productId;
   }
   public void setProductId(String productId) {
      this.productId = productId;
   }
   public String getTypeId() {
      return typeId;
   }
   public void setTypeId(String typeId) {
      this.typeId = typeId;
   }
}
