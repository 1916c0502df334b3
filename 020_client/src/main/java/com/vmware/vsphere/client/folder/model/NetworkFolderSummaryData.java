/*
 * Summary model for a folder's networking: two counts bound by @Property feed getSummaryItems,
 * while the resource meters array is always empty.
 */
package com.vmware.vsphere.client.folder.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceMeterData;

/**
 * Model for the data required by the Folder Summary View.
 */
@QueryBinding("Folder")
public final class NetworkFolderSummaryData extends BaseSummaryData implements ResourceMeterData {

   @Property("Folder/allNetwork/length")
   private int networkCount;

   @Property("Folder/allDvs/length")
   private int dvsCount;

   @Override
   public ResourceMeter[] getResourceMeters() {
      // An empty array rather than null, so callers can iterate without a null check.
      return new ResourceMeter[] {};
   }

   @Override
   public LabelValue[] getSummaryItems() {

      // The network count comes before the dvs count.
      LabelValue[] result = {
            new LabelValue("summary.networkCount", networkCount),
            new LabelValue("summary.dvsCount", dvsCount) };

      return result;
   }
}
