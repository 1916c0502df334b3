/*
 * DTO naming a standard switch to look up.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.spec;

import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VirtualSwitchIdSpec {
   public String name;
   public String key;

   /**
    * True when a non-null key equals vs.key or a non-null name equals vs.name; if both are null it
    * never matches.
    */
   public boolean match(VirtualSwitch vs) {
      return (key != null && key.equals(vs.key)) || (name != null && name.equals(vs.name));
   }
}
