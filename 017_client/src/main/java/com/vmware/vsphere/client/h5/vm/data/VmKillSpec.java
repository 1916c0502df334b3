package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data holder for the VM action kill.
 */
@Dto
public class VmKillSpec {
}
