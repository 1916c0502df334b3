/*
 * Fetches each VM's storage profile assignments, device list and home file path. It also loads the
 * datastores the VM uses, through a nested query along VirtualMachine/datastore into
 * ManageVmStorageProfilesDatastoreData.
 */
package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vsphere.client.common.spbm.data.VmStorageProfileAssignmentsData;

@QueryBinding("VirtualMachine")
public class ManageVmStorageProfilesVmData extends IdentifiableQueryBinding {

   @Property("VirtualMachine/vmStorageProfileAssignments")
   public VmStorageProfileAssignmentsData profileAssignmentsData;

   @Property("VirtualMachine/config/hardware/device")
   public VirtualDevice[] virtualDevices;

   /**
    * The path of the VM's configuration file, in the form "[datastore] folder/file".
    */
   @Property("VirtualMachine/summary/config/vmPathName")
   public String homeDatastorePath;

   /**
    * One entry for each datastore related to the VM, each filled by the nested datastore binding.
    */
   @NestedQueryBinding
   @Relationship("VirtualMachine/datastore")
   public ManageVmStorageProfilesDatastoreData[] datastoreData;
}
