// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class ScsiLun extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public String canonicalName;
   public String displayName;
   public String uuid;
   public String deviceType;
   public String[] operationalState;
   public String vStorageSupport;
   public ScsiLun.Capabilities capabilities;
   public Boolean perenniallyReserved;
   public Boolean protocolEndpoint;
   public String applicationProtocol;
   public Boolean dispersedNs;

   public String getKey() {
      return key;
   }

   public String getCanonicalName() {
      return canonicalName;
   }

   public static class Capabilities extends DataObject {
      private static final long serialVersionUID = 1L;

      public boolean updateDisplayNameSupported;
   }

   /**
    * This stub lists fewer states than the vSphere SCSI LUN state enum, which also has degraded,
    * quiesced and timeout.
    */
   public enum State {
      error, lostCommunication, off, ok, unknownState;
   }

   /**
    * vStorageSupported is missing here, though the vSphere enum for this status has it.
    */
   public enum VStorageSupportStatus {
      vStorageUnknown, vStorageUnsupported;
   }
}
