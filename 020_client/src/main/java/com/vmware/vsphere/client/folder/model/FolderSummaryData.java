/*
 * Summary model for a folder; @Property paths have the query layer fill the model key, the VM,
 * host and cluster counts and the isCloudVC flag, and getSummaryItems exposes the three counts.
 */
package com.vmware.vsphere.client.folder.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ProviderSummaryData;

/**
 * Model for VM Folder summary data.
 */
@QueryBinding("Folder")
public final class FolderSummaryData extends ProviderSummaryData {

   @Property("@modelKey")
   private ManagedObjectReference vcRef;

   @Property("Folder/allNormalVMOrPrimaryFTVM/length")
   private int vmCount;

   @Property("Folder/host/length")
   private int hostCount;

   @Property("Folder/allClusters/length")
   private int clusterCount;

   /**
    * Unlike the other bound fields, this one is public.
    */
   @Property("Folder/isCloudVC")
   public boolean isCloudVC;

   @Override
   public BaseSummaryData.LabelValue[] getSummaryItems() {

      // Items come out as clusters, hosts, VMs, each pairing a summary label key with the raw
      // count.
      BaseSummaryData.LabelValue[] result = {
            new BaseSummaryData.LabelValue("summary.clusterCount", clusterCount),
            new BaseSummaryData.LabelValue("summary.hostCount", hostCount),
            new BaseSummaryData.LabelValue("summary.vmCount", vmCount)
      };

      return result;
   }
}
