// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

public class HostInfraUpdateHaModeAction extends Action {
   public String operationType;

   public enum OperationType {
      powerOff, powerOn, enterMaintenance, exitQuarantine, enterQuarantine;
   }
}
