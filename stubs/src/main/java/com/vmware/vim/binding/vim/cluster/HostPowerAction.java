// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class HostPowerAction extends Action {
   public OperationType operationType;

   public enum OperationType {
      powerOff, powerOn;
   }
}
