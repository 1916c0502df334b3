/*
 * Parameter carrier holding a key, a host reference and a gosId string.
 */
package com.vmware.vsphere.client.h5.vm.model.provisioning;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmConfigEnvironmentPerPoolParams {
    public String key;
    public ManagedObjectReference hostRef;
    public String gosId;
}
