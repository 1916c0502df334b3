package com.vmware.vsphere.client.folder.model;

import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ProviderSummaryData;

/**
 * Placeholder model for the summary views of Folder; it provides no summary
 * items of its own.
 */
@QueryBinding("Folder")
public final class AggregatedFolderSummaryData extends ProviderSummaryData {

   /**
    * Always returns an empty array, never null.
    */
   public BaseSummaryData.LabelValue[] getSummaryItems() {
      return new BaseSummaryData.LabelValue[0];
   }
}
