package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model class that presents the data for a host switches page.
 */
@Dto
public class HostSwitchItemsData {
   public HostSwitchItem[] switchItems;
   public boolean showNumberOfPortsColumn;

   /**
    * The array is empty rather than null, and showNumberOfPortsColumn stays false.
    */
   public static HostSwitchItemsData newEmptyInstance() {
      HostSwitchItemsData result = new HostSwitchItemsData();
      result.switchItems = new HostSwitchItem[0];
      return result;
   }
}
