/*
 * Carries the input for a command that applies a switch product spec, pairing the spec with the
 * operation type to perform.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Fields for the DvsApplyProductSpecCommand.
 */
@Dto
public class DvsApplyProductSpecCommandSpec extends BaseCommandSpec {
   public ProductSpec productSpec;
   public DistributedVirtualSwitch.ProductSpecOperationType operationType;
}
