/*
 * Identifies a virtual switch by its key or its name.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.spec;

import com.vmware.vim.binding.vim.host.VirtualSwitch;

public class VirtualSwitchIdSpec {
   public String key;
   public String name;

   public boolean match(VirtualSwitch virtualSwitch) {
      // Matches when either non-null field equals the switch's; if both fields are null, nothing
      // matches.
      return key != null && key.equals(virtualSwitch.key)
            || name != null && name.equals(virtualSwitch.name);
   }
}
