/*
 * Request carrier for validating the edited defaults of a scheduled VM creation task, built from a
 * pool, a host and optional VM details.
 */
package com.vmware.vsphere.client.h5.vm.model.provisioning;

import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.core.model.annotation.optional;

@Dto
public class VmCreateScheduledTaskEditDefaultsValidationSpec {
    public ManagedObjectReference pool;
    public ManagedObjectReference host;

    @optional
    public ManagedObjectReference vm;
    @optional
    public String[] datastoreNames;
    @optional
    public VirtualDeviceSpec[] deviceChange;
    @optional
    public RelocateSpec.DiskLocator[] locators;
    @optional
    public ProfileSpec[] vmProfile;
}
