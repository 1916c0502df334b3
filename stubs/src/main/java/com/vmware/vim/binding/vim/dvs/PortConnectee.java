// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class PortConnectee extends DataObject {
   public ManagedObjectReference connectedEntity;
   public String nicKey;
   public String type;
   public enum ConnecteeType {
      hostVmkVnic, pnic, vmVnic;
   }
}
