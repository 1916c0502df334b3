/*
 * Holds the edits for one virtual NIC, named by its name, with its specification and a per-service
 * on or off choice for vMotion, fault tolerance, HA, replication, NFC and vSAN traffic.
 */
package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vise.core.model.data;

/**
 * Data object representing the required information for
 * modifying service console or virtual nics.
 */
@data
public class VirtualNicEditSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String virtualNicName;
   public boolean isServiceConsoleVirtualNic;
   public VirtualNic.Specification spec;
   /**
    * These are boxed Booleans, so each service can be left null as well as true or false, while
    * VmkernelSettingsSpec uses plain booleans for the same services.
    */
   public Boolean isVmotionEnabled;
   public Boolean isFtEnabled;
   public Boolean isHaEnabled;
   public Boolean isVRTrafficEnabled;
   public Boolean isVrNfcTrafficEnabled;
   public Boolean isProvisioningNfcTrafficEnabled;
   public Boolean isVsanEnabled;
   /**
    * Lists the NIC types whose settings were changed.
    */
   public VirtualNicManager.NicType[] changedVmkSettings;
}
