package com.vmware.vsphere.client.vm.ft;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Currently, the spec doesn't carry any data.
 */
@Dto
public class VmRestartSecondarySpec {
}
