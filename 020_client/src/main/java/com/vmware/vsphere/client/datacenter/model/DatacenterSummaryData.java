/*
 * Summary model for a datacenter whose five int fields are bound by @Property paths to the lengths
 * of datacenter relations and filled by the query layer; getSummaryItems turns them into pairs of
 * label key and count.
 */
package com.vmware.vsphere.client.datacenter.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ProviderSummaryData;

/**
 * Model for the data required by the Datacenter Summary View.
 */
@QueryBinding("Datacenter")
public final class DatacenterSummaryData extends ProviderSummaryData {

   @Property("Datacenter/allNormalVMOrPrimaryFTVM/length")
   private int vmCount;

   @Property("Datacenter/host/length")
   private int hostCount;

   @Property("Datacenter/allNetwork/length")
   private int networkCount;

   @Property("Datacenter/datastore/length")
   private int datastoreCount;

   @Property("Datacenter/cluster/length")
   private int clusterCount;

   @Override
   public BaseSummaryData.LabelValue[] getSummaryItems() {

      // Items are built in the order hosts, VMs, clusters, networks, datastores, which differs
      // from the field order; each pairs a summaryView label key with the raw int count.
      BaseSummaryData.LabelValue[] result = {
            new BaseSummaryData.LabelValue("summaryView.hostsLabel", hostCount),
            new BaseSummaryData.LabelValue("summaryView.vmsLabel", vmCount),
            new BaseSummaryData.LabelValue("summaryView.clustersLabel", clusterCount),
            new BaseSummaryData.LabelValue("summaryView.networksLabel", networkCount),
            new BaseSummaryData.LabelValue("summaryView.datastoresLabel", datastoreCount) };

      return result;
   }
}
