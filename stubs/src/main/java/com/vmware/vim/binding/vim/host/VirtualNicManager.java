// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public interface VirtualNicManager {
   public static class NetConfig {
   }
   public enum NicType {
      faultToleranceLogging, management, nvmeRdma, nvmeTcp, ptp, vSphereBackupNFC, vSphereProvisioning, vSphereReplication, vSphereReplicationNFC, vmotion, vsan, vsanWitness;
   }
}
