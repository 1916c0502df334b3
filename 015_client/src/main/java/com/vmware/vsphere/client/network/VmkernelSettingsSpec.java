/*
 * Backs the VMkernel NIC settings widget with a device name and one flag for each traffic service.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Model for populating vmknic settings widget
 */
@data
public class VmkernelSettingsSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String vnicDeviceName;
   /**
    * These are plain booleans, so each flag defaults to false and can never be null.
    */
   public boolean isVmotionEnabled;
   public boolean isFtEnabled;
   public boolean isHaEnabled;
   public boolean isVRTrafficEnabled;
   public boolean isVrNfcTrafficEnabled;
   public boolean isProvisioningNfcTrafficEnabled;
   public boolean isVsanEnabled;
}
