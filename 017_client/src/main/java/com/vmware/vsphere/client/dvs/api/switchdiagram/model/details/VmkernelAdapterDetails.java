package com.vmware.vsphere.client.dvs.api.switchdiagram.model.details;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.dvs.api.port.DvsPortData;

@Dto
public class VmkernelAdapterDetails {
   public HostNetworkDetailsData hostNetworkDetailsData;
   /**
    * The underlying dvsPortData. If this VmkernelAdapter is not downlink to a
    * DVPort dvsPortData is null.
    */
   public DvsPortData dvsPortData;

   /**
    * Keeps both references as passed, without checks. dvsPortData is null when the adapter is not
    * downlink to a DVPort.
    */
   public VmkernelAdapterDetails(HostNetworkDetailsData hostNetworkDetailsData,
         DvsPortData dvsPortData) {
      this.hostNetworkDetailsData = hostNetworkDetailsData;
      this.dvsPortData = dvsPortData;
   }
}
