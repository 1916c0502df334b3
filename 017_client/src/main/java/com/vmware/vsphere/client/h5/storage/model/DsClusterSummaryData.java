/*
 * Supplies a storage pod's summary view from query-bound capacity, counts, type and Storage DRS
 * flags. Used space is capacity minus free space, and it drives the single resource meter. Summary
 * items list the datastore, virtual disk and snapshot counts and the type. The badges reflect the
 * DRS and I/O load-balancing flags.
 */
package com.vmware.vsphere.client.h5.storage.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.common.model.BaseSummaryData;
import com.vmware.vsphere.client.common.model.ResourceMeterData;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("StoragePod")
public final class DsClusterSummaryData extends BaseSummaryData implements ResourceMeterData {

   @Property("StoragePod/summary/capacity")
   public long capacity;

   @Property("StoragePod/summary/freeSpace")
   private long freeSpace;

   @Property("StoragePod/datastore/length")
   private int datastoresCount;

   @Property("StoragePod/virtualDiskCount")
   private long vmdksCount;

   @Property("StoragePod/snapshotCount")
   private long snapshotCount;

   @Property("StoragePod/type")
   private String type;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   private boolean drsEnabled;

   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/ioLoadBalanceEnabled")
   private boolean ioLoadBalanceEnabled;

   /**
    * Used space for the pod, so capacity 500 with 200 free gives 300. It is shared by both
    * arguments of the meter.
    */
   public long getReservedCapacity() {
      return capacity - freeSpace;
   }

   @Override
   public LabelValue[] getSummaryItems() {
      // Counts are converted to decimal strings. An empty type is shown as "--" rather than
      // localized. A null type fails the equals check and goes to H5StorageUtil.
      LabelValue[] labels = new LabelValue[] {
            new LabelValue("dscluster.datastoreCount", Integer.toString(datastoresCount)),
            new LabelValue("dscluster.vmdksCount", Long.toString(vmdksCount)),
            new LabelValue("dscluster.snapshotCount", Long.toString(snapshotCount)),
            new LabelValue("dscluster.type", "".equals(type) ? "--"
                  : H5StorageUtil.localizeDatastoreSpecificType(type)) };
      return labels;
   }

   @Override
   public ResourceMeter[] getResourceMeters() {
      // All three sizes use the same FormatUtil arguments, matching the datastore summary.
      final String freeStorage = FormatUtil.getStorageFormatted(freeSpace, 1, -1);
      final String usedStorage = FormatUtil.getStorageFormatted(getReservedCapacity(), 1, -1);
      final String capacityStorage = FormatUtil.getStorageFormatted(capacity, 1, -1);
      // Exactly one meter is returned, with its percentage computed from used space over pod
      // capacity.
      return new ResourceMeter[] {
            new ResourceMeter("StorageResourceDataItem.StorageLabel", freeStorage, usedStorage,
                  capacityStorage, ModulesApiUtil
                        .getPercentageUsage(getReservedCapacity(), capacity)) };
   }

   /**
    * Builds zero to two badges. The DRS badge always comes before the I/O load-balancing badge
    * when both flags are set.
    */
   public Badge[] getBadges() {
      List<Badge> result = new ArrayList<Badge>();

      if (drsEnabled) {
         result.add(new Badge("icon-vSphere-distributedResourceScheduler24",
               "dscluster.summaryFeatures.DRS", false));
      }

      // This flag is checked independently of drsEnabled, so it can produce a badge on its own.
      if (ioLoadBalanceEnabled) {
         result.add(new Badge("icon-vSphere-iormEnabled",
               "dscluster.summaryFeatures.ioLoadBalancing", false));
      }

      return result.toArray(new Badge[result.size()]);
   }
}
