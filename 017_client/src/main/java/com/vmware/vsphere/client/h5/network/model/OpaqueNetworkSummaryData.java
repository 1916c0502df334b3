/*
 * Same shape as the plain network summary but bound to OpaqueNetwork. It produces three
 * label-value rows keyed under OpaqueNetworkSummaryView.
 */
package com.vmware.vsphere.client.h5.network.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

@QueryBinding("OpaqueNetwork")
public final class OpaqueNetworkSummaryData  extends BaseSummaryData {
   @Property("OpaqueNetwork/summary")
   private Network.Summary summary;

   /**
    * The counts have no initializer, so they stay at the int default of 0 if the query leaves them
    * unset.
    */
   @Property("OpaqueNetwork/allNormalVMOrPrimaryFTVM/length")
   private int numberOfVMs;

   @Property("OpaqueNetwork/host/length")
   private int numberOfHosts;

   /**
    * summary must be non-null. A true accessible flag selects the networkSummary.yes string and
    * false selects networkSummary.no, with the VM and host counts following in that order.
    */
   @Override
   public LabelValue[] getSummaryItems() {
      String networkAccessibleStr = summary.accessible ? 
            ModulesApiUtil.getString("networkSummary.yes")
            : ModulesApiUtil.getString("networkSummary.no");

      // Build summary labels
      return new LabelValue[]
                  {
               new LabelValue("OpaqueNetworkSummaryView.labelAccessible", 
                     networkAccessibleStr),
                     new LabelValue("OpaqueNetworkSummaryView.labelVMs", 
                           numberOfVMs),
                           new LabelValue("OpaqueNetworkSummaryView.labelHosts", 
                                 numberOfHosts)
                  };
   }
}
