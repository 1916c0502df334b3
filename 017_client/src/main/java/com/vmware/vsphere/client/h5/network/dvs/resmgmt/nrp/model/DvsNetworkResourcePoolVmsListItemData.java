package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Model for a row in the vm list for network resource pool.
 */
@Dto
public class DvsNetworkResourcePoolVmsListItemData {
   public String name;
   public String primaryIconId;
   public String networkAdapter;
   public String sharesLevel;
   public Integer sharesValue;
   public Long reservation;
   public Long limit;

   /**
    * Together with vmRef, this ties a row to one adapter of one VM.
    */
   public Integer deviceKey;
   public ManagedObjectReference vmRef;
}
