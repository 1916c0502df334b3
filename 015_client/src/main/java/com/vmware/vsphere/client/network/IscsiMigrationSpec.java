package com.vmware.vsphere.client.network;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Holds information about physical NIC devices and virtual NIC devices to be migrated.
 * vnicDevices and vnicDevicesToRemove are related pairs of vmknic to vmkiscsi.
 */
@data
public class IscsiMigrationSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String[] vnicDevices;
   /**
    * Paired with vnicDevices by index, so both arrays need the same length and order; reordering
    * one breaks the pairs.
    */
   public String[] vnicDevicesToRemove;
   // pNics to bind to vnicDevices. pNic at index i in pnicDevices binds to vNic at index i in
   // vnicDevices
   public String[] pnicDevices;
   // Represent the current state of pnic-vnic bindings that do not need modifications as a result
   // of the migration workflow
   public String[] unchangedPnicDevices;
}
