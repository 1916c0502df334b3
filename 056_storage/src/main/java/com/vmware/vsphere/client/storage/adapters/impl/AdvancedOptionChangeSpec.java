/*
 * Plain holder pairing an option value with a nullable inherited flag.
 */
package com.vmware.vsphere.client.storage.adapters.impl;

import com.vmware.vim.binding.vim.option.OptionValue;

public class AdvancedOptionChangeSpec {
   public Boolean inherited;

   public OptionValue value;
}
