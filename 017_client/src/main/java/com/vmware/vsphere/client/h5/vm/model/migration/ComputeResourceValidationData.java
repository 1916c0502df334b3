/*
 * Flat carrier pairing each host, cluster and resource pool reference with its display name, with
 * no logic of its own.
 */
package com.vmware.vsphere.client.h5.vm.model.migration;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ComputeResourceValidationData {
    public ManagedObjectReference hostRef;
    public String hostName;
    public ManagedObjectReference clusterRef;
    public String clusterName;
    public ManagedObjectReference resourcePoolRef;
    public String resourcePoolName;
}
