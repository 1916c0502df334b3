// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;

public class HostDistributedVirtualSwitchManager extends DataObject {
   public enum NetworkResourcePoolKey {
      faultTolerance, hbr, iSCSI, management, nfs, vdp, virtualMachine, vmotion, vsan;
   }
}
