package com.vmware.vsphere.client.h5.vmtx.libraryItem.specs;

import com.vmware.vcenter.vm_template.LibraryItemsTypes;

import java.net.URI;
import java.util.Map;

/**
 * This is class represents the deployment spec for
 * deploying a VM from a VMTX library item, providing all the
 * parameters in a single object.
 */
public class DeployVmtxLibraryItemSpec {

   /**
    * Must not be null, since both the item id and the node UUID are parsed from it before any
    * error handling.
    */
   public URI libraryItemUri;

   public String name;

   public String description;

   public LibraryItemsTypes.DeployPlacementSpec placementSpec;
   public LibraryItemsTypes.DeploySpecDiskStorage diskStorage;
   public LibraryItemsTypes.DeploySpecVmHomeStorage vmHomeStorage;
   public Map<String, LibraryItemsTypes.DeploySpecDiskStorage> diskStorageOverrides;

   /**
    * A primitive, so a request that omits it deploys the VM powered off.
    */
   public boolean powerOn;

   public LibraryItemsTypes.GuestCustomizationSpec guestCustomizationSpec;
   public LibraryItemsTypes.HardwareCustomizationSpec hardwareCustomization;
}
