/*
 * Looks up the VMODL version of a class through the map that VmodlVersionMap.Factory returns.
 */
package com.vmware.vsphere.vcde.vspheremgmt.modularity;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

public class VersionFinder {
   public VersionFinder() {
   }

   public VmodlVersion findVersion(Class<?> clazz) {
      return VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(clazz);
   }

}
