/*
 * Extends the Fibre Channel adapter record with the link info, the underlying NIC and a nullable
 * removal-pending flag.
 */
package com.vmware.vsphere.client.h5.storage.data.adapters;

import com.vmware.vim.binding.vim.host.FibreChannelOverEthernetHba;

public class FibreChannelOverEthernetStorageAdapterData extends
      FibreChannelStorageAdapterData {
   public FibreChannelOverEthernetHba.LinkInfo linkInfo;
   public String underlyingNic;
   public Boolean isMarkedForRemoval;
}
