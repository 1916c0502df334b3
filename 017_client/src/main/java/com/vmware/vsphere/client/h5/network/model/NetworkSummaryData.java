/*
 * Binds a network's summary and its VM and host counts, then turns them into three label-value
 * rows for a summary view.
 */
package com.vmware.vsphere.client.h5.network.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

@QueryBinding("Network")
public final class NetworkSummaryData  extends BaseSummaryData {
   @Property("Network/summary")
   private Network.Summary summary;

   @Property("Network/allNormalVMOrPrimaryFTVM/length")
   private int numberOfVMs = 0;

   @Property("Network/host/length")
   private int numberOfHosts = 0;

   /**
    * Picks the yes or no localized string from summary.accessible, so summary must be populated.
    * Rows come out in the order accessible, VMs, hosts; for example, an accessible network with 3
    * VMs and 2 hosts gives yes, 3, 2.
    */
   @Override
   public LabelValue[] getSummaryItems() {
      String networkAccessibleStr = summary.accessible ? 
            ModulesApiUtil.getString("networkSummary.yes")
            : ModulesApiUtil.getString("networkSummary.no");

      // Build summary labels
      return new LabelValue[]
                  {
               new LabelValue("NetworkSummaryView.labelAccessible", networkAccessibleStr),
               new LabelValue("NetworkSummaryView.labelVMs", numberOfVMs),
               new LabelValue("NetworkSummaryView.labelHosts", numberOfHosts)
            };
   }
}
