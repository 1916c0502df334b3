package com.vmware.vsphere.client.modules.api.networkselector;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class NetworkSelectorResult {
   public NetworkSelectorPortgroupData[] networks;
   // The total matched object count this parameter will need to reflect the
   // total count of matched object on the backend. Not only the subset defined
   // by the offset parameter.
   public int totalMatchedObjectCount;

   /**
    * Leaves networks null and the count at 0.
    */
   public NetworkSelectorResult() {
   }

   /**
    * The count may exceed networks.length when only one page is returned.
    */
   public NetworkSelectorResult(final NetworkSelectorPortgroupData[] networks, final int totalMatchedObjectCount) {
      this.networks = networks;
      this.totalMatchedObjectCount = totalMatchedObjectCount;
   }
}
