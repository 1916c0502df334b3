/*
 * Declares no fields, so an instance carries no data beyond its type.
 */
package com.vmware.vsphere.client.vm.ft;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmTurnOffFtSpec {
}
