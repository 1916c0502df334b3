// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Select and deselect each take a nic type and a device, and each has a Future overload.
 */
public interface VirtualNicManager extends ManagedObject {
   VirtualNicManagerInfo getInfo();
   void selectVnic(String nicType, String device);
   void selectVnic(String nicType, String device, Future<Void> result);
   void deselectVnic(String nicType, String device);
   void deselectVnic(String nicType, String device, Future<Void> result);

   public static class NetConfig extends DataObject {
      private static final long serialVersionUID = 1L;

      public String nicType;
      public VirtualNic[] candidateVnic;
      public String[] selectedVnic;

      public String getNicType() {
         return nicType;
      }

      public VirtualNic[] getCandidateVnic() {
         return candidateVnic;
      }

      public String[] getSelectedVnic() {
         return selectedVnic;
      }
   }

   public enum NicType {
      faultToleranceLogging, management, nvmeRdma, nvmeTcp, ptp, vSphereBackupNFC, vSphereProvisioning, vSphereReplication, vSphereReplicationNFC, vmotion, vsan, vsanWitness;
   }
}
