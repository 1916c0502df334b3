/*
 * Empty data class annotated as a Dto, declaring no fields.
 */
package com.vmware.vsphere.client.h5.vm.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VmCryptoUnlockSpec {
}
