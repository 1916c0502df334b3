// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.vmodl.DataObject;

public class ServiceEndPointType extends DataObject {
   public String endPointProtocol;
   public String typeId;
   public String getEndPointProtocol() {
      return endPointProtocol;
   }
   public void setEndPointProtocol(String endPointProtocol) {
      this.endPointProtocol = endPointProtocol;
   }
   public String getTypeId() {
      return typeId;
   }
   public void setTypeId(String typeId) {
      this.typeId = typeId;
   }
}
