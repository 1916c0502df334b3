/*
 * Data holder for one VM network adapter: name, MAC, type, port group, SR-IOV function identifiers
 * and its resource allocation.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model.details;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmVnicModel {
   public String adapterName;
   public String macAddress;
   public String adapterType;
   public Boolean guestOsMtuChange;
   public String portgroupName;
   /**
    * Starts as false rather than null, unlike the other Boolean, guestOsMtuChange.
    */
   public Boolean sriovCapable = false;
   public String physicalFunctionDeviceId;
   public String physicalFunctionId;
   public String virtualFunctionId;
   public VmVnicResourceAllocationModel resourceAllocation;
}
