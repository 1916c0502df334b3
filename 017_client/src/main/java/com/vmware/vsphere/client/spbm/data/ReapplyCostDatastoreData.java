/*
 * Per-datastore figures: reference, name, type, free space, current and delta consumption, the
 * same pair for SSD, copy data size and a list of vSAN reconfigure cost entries.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vsancommon.data.VsanReconfigureCostData;

import java.util.List;

public class ReapplyCostDatastoreData {

   public ManagedObjectReference datastoreRef;
   public String datastoreName;
   public String datastoreType;
   public long freeSpace;
   public long currentConsumption;
   public long deltaConsumption;
   public long currentSsdConsumption;
   public long deltaSsdConsumption;
   public long copyDataSize;
   public List<VsanReconfigureCostData> reconfigureCosts;
}
