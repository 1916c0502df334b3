/*
 * Query-bound model for a VirtualMachine that runs a nested VmDatastoreData query for each
 * datastore linked through VirtualMachine/datastore.
 */
package com.vmware.vsphere.client.h5.vm.model;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("VirtualMachine")
public class VmStorageData {
   @NestedQueryBinding
   @Relationship("VirtualMachine/datastore")
   public VmDatastoreData[] datastoresData;
}
