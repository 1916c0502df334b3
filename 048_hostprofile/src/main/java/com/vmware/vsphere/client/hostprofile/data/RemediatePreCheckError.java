package com.vmware.vsphere.client.hostprofile.data;

/**
 * The error of a remediation that cannot start, with the apply data of the hosts that have it.
 */
public class RemediatePreCheckError extends Exception {
   private static final long serialVersionUID = 1L;

   public HostApplyConfigData[] hostApplyConfigs;

   public RemediatePreCheckError(String message) {
      super(message);
   }
}
