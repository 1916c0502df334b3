/*
 * Classifies a host bus adapter binding object into one enum constant by its runtime type;
 * StorageAdapterSummaryData stores the result in its type field.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vim.binding.vim.host.BlockHba;
import com.vmware.vim.binding.vim.host.FibreChannelHba;
import com.vmware.vim.binding.vim.host.FibreChannelOverEthernetHba;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vim.binding.vim.host.ParallelScsiHba;
import com.vmware.vim.binding.vim.host.PcieHba;
import com.vmware.vim.binding.vim.host.RdmaHba;
import com.vmware.vim.binding.vim.host.SerialAttachedHba;
import com.vmware.vim.binding.vim.host.TcpHba;

public enum StorageAdapterType {
   SCSI, BLOCKSCSI, FCOE, FIBRECHANNEL, ISCSI, SAS, RDMA, PCIE, NVMETCP, UNKNOWN;

   /**
    * Tests instanceof in a fixed order and returns the first match, so order decides the result
    * for any adapter class that extends another listed one.
    */
   public static StorageAdapterType getType(HostBusAdapter hba) {
      if (hba instanceof ParallelScsiHba) {
         return SCSI;
      } else if (hba instanceof BlockHba) {
         return BLOCKSCSI;
      } else if (hba instanceof FibreChannelOverEthernetHba) {
         // FibreChannelOverEthernetHba extends FibreChannelHba in the vSphere API, so this test
         // must stay ahead of the Fibre Channel one. Reversed, FCoE adapters would come back as
         // FIBRECHANNEL.
         return FCOE;
      } else if (hba instanceof FibreChannelHba) {
         return FIBRECHANNEL;
      } else if (hba instanceof InternetScsiHba) {
         return ISCSI;
      } else if (hba instanceof SerialAttachedHba) {
         return SAS;
      } else if (hba instanceof RdmaHba) {
         return RDMA;
      } else if (hba instanceof PcieHba) {
         return PCIE;
      } else if (hba instanceof TcpHba) {
         return NVMETCP;
      } else {
         // Also reached for a null hba, since instanceof is false for null, and for any adapter
         // class not listed above.
         return UNKNOWN;
      }
   }

}
