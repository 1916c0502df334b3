/*
 * Dto pairing an OptionValue with a boxed inherited flag; both fields are marked required.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class AdvancedOptionChangeSpec {
   /* Required */ public Boolean inherited;
   /* Required */ public OptionValue value;
}
