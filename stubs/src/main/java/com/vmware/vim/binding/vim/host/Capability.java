// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class Capability extends DataObject {
   private static final long serialVersionUID = 1L;

   public Boolean nfs41Supported;
   public Boolean nfs41Krb5iSupported;
   public Boolean nvmeVvolSupported;
   public Boolean virtualVolumeDatastoreSupported;
   public Boolean vmfsDatastoreMountCapable;
   public Boolean vmknicBindingSupported;
   public Boolean hostAccessManagerSupported;
   public Boolean ftSupported;
   public String[] ftCompatibilityIssues;
   public Boolean checkpointFtSupported;
   public String[] checkpointFtCompatibilityIssues;
   public Boolean smpFtSupported;
   public String[] smpFtCompatibilityIssues;
   public Boolean ftVmcpSupported;
   public Boolean vsanSupported;
   public Boolean vFlashSupported;
   public Boolean hbrNicSelectionSupported;
   public Boolean vrNfcNicSelectionSupported;
   public Boolean provisioningNicSelectionSupported;
   public Boolean multipleNetworkStackInstanceSupported;
   public Boolean gatewayOnNicSupported;
   public Integer maxHostSupportedVcpus;
   public Boolean markAsSsdSupported;
   public Boolean markAsLocalSupported;
   public Boolean markPerenniallyReservedSupported;
   public Boolean nvmeOverTcpSupported;
   public int[] supportedVmfsMajorVersion;
   public String unmapMethodSupported;
   public Boolean ultralowFixedUnmapSupported;
   public Boolean smartCardAuthenticationSupported;
   public Boolean precisionTimeProtocolSupported;
   public Boolean ptpConfigSupported;
   public Boolean assignableHardwareSupported;
   public Boolean assignHwPciConfigSupported;
   public Boolean deviceRebindWithoutRebootSupported;

   public enum UnmapMethodSupported {
      fixed, priority;
   }
}
