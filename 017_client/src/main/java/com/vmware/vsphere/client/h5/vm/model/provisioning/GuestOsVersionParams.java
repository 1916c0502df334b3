/*
 * Parameter carrier pairing a key string with the host it applies to.
 */
package com.vmware.vsphere.client.h5.vm.model.provisioning;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class GuestOsVersionParams {
    public String key;
    public ManagedObjectReference host;
}
