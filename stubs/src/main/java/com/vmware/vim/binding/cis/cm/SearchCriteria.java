// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.vmodl.DataObject;

public class SearchCriteria extends DataObject {
   public ServiceType serviceType;
   public ServiceEndPointType endPointType;
   public void setServiceType(ServiceType serviceType) {
      this.serviceType = serviceType;
   }
   public void setEndPointType(ServiceEndPointType endPointType) {
      this.endPointType = endPointType;
   }
}
