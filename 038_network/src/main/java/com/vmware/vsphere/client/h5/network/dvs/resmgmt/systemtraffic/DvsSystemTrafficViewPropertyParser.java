/*
 * Static helpers that split one fetched DvsSystemTrafficQueryBinding into the three parts of the
 * system traffic view: the per-traffic-type list, the network I/O control overview, and the
 * bandwidth meter. Each helper accepts a null binding and then returns an object with default
 * fields, so the view provider can call all three on the same fetch result.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch.HostInfrastructureTrafficResource;
import com.vmware.vsphere.client.dvs.api.info.DvsResControlStatistics;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficListData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficListItemData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficMeterData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficOverviewData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model.DvsSystemTrafficQueryBinding;

import java.util.ArrayList;
import java.util.List;

public class DvsSystemTrafficViewPropertyParser {

   /**
    * Creates one list item per traffic resource, in the order given. Fields stay unset when a
    * resource lacks allocation or share information.
    */
   public static DvsSystemTrafficListData getSystemTrafficListData(DvsSystemTrafficQueryBinding data) {
      DvsSystemTrafficListData listData = new DvsSystemTrafficListData();
      List<DvsSystemTrafficListItemData> itemsData = new ArrayList<DvsSystemTrafficListItemData>();
      if (data != null && data.infrastructureTrafficResource != null) {
         for (HostInfrastructureTrafficResource resource : data.infrastructureTrafficResource) {
            DvsSystemTrafficListItemData item = new DvsSystemTrafficListItemData();
            item.key = resource.key;
            if (resource.allocationInfo != null) {
               item.limit = resource.allocationInfo.limit;
               item.reservation = resource.allocationInfo.reservation;
               if (resource.allocationInfo.shares != null) {
                  item.sharesLevel =
                        resource.allocationInfo.shares.level != null ? resource.allocationInfo.shares.level.toString()
                              : null;
                  item.sharesValue = resource.allocationInfo.shares.shares;
               }
            }
            itemsData.add(item);
         }
      }

      // Gives an empty array, not null, when there is no binding or no resources.
      listData.items =
            itemsData.toArray(new DvsSystemTrafficListItemData[itemsData.size()]);
      return listData;
   }

   /**
    * Copies the enabled flag and version from the binding. The physical adapter speed and counts
    * are copied only when statistics are present.
    */
   public static DvsSystemTrafficOverviewData getSystemTrafficOverviewData(
         DvsSystemTrafficQueryBinding data) {
      DvsSystemTrafficOverviewData overviewData = new DvsSystemTrafficOverviewData();
      if (data != null) {
         overviewData.niocEnabled = data.niocEnabled;
         overviewData.niocVersion = data.niocVersion;
         if (data.resControlStatistics != null) {
            overviewData.minPnicSpeed = data.resControlStatistics.minPnicLinkSpeed;
            overviewData.numPnics = data.resControlStatistics.totalPnicCount;
            overviewData.excludedPnics = data.resControlStatistics.excludedPnicCount;
         }
      }

      return overviewData;
   }

   /**
    * Capacity is the slowest physical adapter's link speed. Available is that speed minus total
    * reserved bandwidth, without applying the capacity ratio. The ratio is passed on separately in
    * its own field.
    */
   public static DvsSystemTrafficMeterData getSystemTrafficMeterData(
         DvsSystemTrafficQueryBinding data) {
      DvsSystemTrafficMeterData meterData = new DvsSystemTrafficMeterData();

      if (data != null && data.resControlStatistics != null) {
         DvsResControlStatistics resControlStatistics = data.resControlStatistics;
         meterData.ratio = resControlStatistics.pnicCapacityRatio;

         meterData.reserved = resControlStatistics.reservedInfrastructureTrafficBandwidth;
         meterData.capacity = resControlStatistics.minPnicLinkSpeed;
         // For example, a speed of 10000 with 3000 reserved gives 7000.
         meterData.available =
               resControlStatistics.minPnicLinkSpeed
                     - resControlStatistics.reservedInfrastructureTrafficBandwidth;

      }

      return meterData;
   }

}
