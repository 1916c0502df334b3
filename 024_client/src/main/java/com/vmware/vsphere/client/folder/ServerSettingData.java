package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vise.core.model.data;

/**
 * One setting of the manager server: its value and its definition.
 */
@data
public class ServerSettingData extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public OptionValue optionValue;

   public OptionDef optionDef;
}
