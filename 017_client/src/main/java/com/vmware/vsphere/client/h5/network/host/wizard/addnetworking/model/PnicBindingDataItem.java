package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model that encapsulates PNIC data item 
 */
@Dto
public class PnicBindingDataItem {
   /**
    * Identifier of the physical NIC. The device name is kept separately in device.
    */
   public String pnicId;
   public String device;
}
