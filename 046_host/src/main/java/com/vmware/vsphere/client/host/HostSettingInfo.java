/*
 * Groups an option definition with its value and a label; value and label are untyped Object
 * fields.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vise.core.model.data;

/** place holder for config option and value
**/
@data
public class HostSettingInfo extends DataObjectImpl
{   
   
   private static final long serialVersionUID = 1L;

   public Object value;

   public OptionDef optionDef;   
   
   public Object label;   
}
