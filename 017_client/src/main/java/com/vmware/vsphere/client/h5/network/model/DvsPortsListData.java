/*
 * Holds a distributed switch's reference with its port array, plus two flags about traffic
 * filtering and network offload for that list.
 */
package com.vmware.vsphere.client.h5.network.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.port.DvsPortData;

@Dto
public class DvsPortsListData {
   public ManagedObjectReference dvsMor;
   public DvsPortData[] ports;
   public boolean portTrafficFilterSupported;
   public boolean isNetworkOffloadEnabled;
}
