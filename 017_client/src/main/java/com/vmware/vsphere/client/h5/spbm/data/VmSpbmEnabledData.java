/*
 * Lets a VM query carry the SPBM flag of the compute resource that owns the VM.
 */
package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Stores SPBM-specific data: the 'spbm-enabled' flag for the VM's owner computeResource.
 *
 */
@QueryBinding("VirtualMachine")
public class VmSpbmEnabledData extends IdentifiableQueryBinding {

    /**
     * A two-step relationship: from the VM to its resource pool, then from the pool to its owner,
     * whose flag is bound here.
     */
    @NestedQueryBinding
    @Relationship({ "VirtualMachine/resourcePool", "ResourcePool/owner" })
    public ComputeResourceSpbmData computeResourceSpbmData;
}
