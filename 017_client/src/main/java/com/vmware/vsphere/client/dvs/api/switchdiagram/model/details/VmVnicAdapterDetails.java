package com.vmware.vsphere.client.dvs.api.switchdiagram.model.details;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.port.DvsPortData;

@Dto
public class VmVnicAdapterDetails {
   public VmVnicModel vmVnicModel;
   /**
    * The underlying dvsPortData. If this VmVnicAdapter is not downlink to a
    * DVPort dvsPortData is null.
    */
   public DvsPortData dvsPortData;

   /**
    * Stores both references as given, without copying or checking them; dvsPortData may be null,
    * as noted above.
    */
   public VmVnicAdapterDetails(VmVnicModel vmVnicModel, DvsPortData dvsPortData) {
      this.vmVnicModel = vmVnicModel;
      this.dvsPortData = dvsPortData;
   }
}
