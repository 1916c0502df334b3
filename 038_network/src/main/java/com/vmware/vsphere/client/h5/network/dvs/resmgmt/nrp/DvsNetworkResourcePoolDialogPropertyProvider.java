/*
 * Supplies the starting values for the create and edit dialogs of a VM vNIC network resource pool
 * on a distributed switch. Each getter runs one query-service fetch against the switch given by
 * its managed object reference. It reads the switch's resource-control statistics plus either the
 * existing pool names (create) or one pool's configuration (edit). Both getters start from a blank
 * result with empty strings and zero bandwidth, then fill in what the first returned item holds;
 * an empty result leaves those defaults.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp;

import static com.vmware.cis.data.api.LogicalOperator.AND;
import static com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator.EQUAL;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.dvs.api.info.DvsResControlStatistics;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolDialogData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class DvsNetworkResourcePoolDialogPropertyProvider implements PropertyProviderBean {

   private static final String NETWORK_RESOURCE_POOLS_NAMES_PROPERTY = "vmVnicResourcePoolNames";

   private static final String RESOURCE_POOL_CONFIG_PROPERTY = "vmVnicResourcePoolConfig";

   private static final String RES_CONTROL_STATS_PROPERTY = "resControlStatistics";

   private final QueryService _queryService;

   public DvsNetworkResourcePoolDialogPropertyProvider(QueryService queryService) {
      _queryService = queryService;
   }

   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "networkResourcePoolCreateDialogData")
   public DvsNetworkResourcePoolDialogData getNetworkResourcePoolCreateDialogData(
         ManagedObjectReference dvsMor) {

      // Filtering on @modelKey equal to the reference limits the fetch to this one switch, which
      // is why only the first item is read below.
      ResultSet resultSet = _queryService
            .select(RES_CONTROL_STATS_PROPERTY, NETWORK_RESOURCE_POOLS_NAMES_PROPERTY)
            .from(dvsMor.getType())
            .where(new PropertyPredicate("@modelKey", EQUAL, dvsMor))
            .fetch();

      // These defaults are what the create dialog gets if the query returns nothing; the name is
      // replaced whenever an item comes back.
      DvsNetworkResourcePoolDialogData data = new DvsNetworkResourcePoolDialogData();
      data.name = "";
      data.description = "";
      data.reservationQuota = 0L;
      data.limit = 0L;

      List<ResourceItem> resourceItems = resultSet.getItems();
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         DvsResControlStatistics stats = (DvsResControlStatistics)resourceItems.get(0).get(
               RES_CONTROL_STATS_PROPERTY);
         if (stats != null) {
            // Limit is the bandwidth still free for a new pool: total minus what existing pools
            // reserve minus aggregated VM reservations, clamped at zero. For example 1000 - 300 -
            // 200 gives 500, while 1000 - 800 - 300 gives 0 rather than -100.
            data.limit = Math.max(0, stats.totalVmVnicPoolBandwidth
                  - stats.reservedVmVnicPoolBandwidth
                  - stats.aggregatedVmBandwidthReservation);
         }
         String[] resPoolNames = (String[])resourceItems.get(0).get(
               NETWORK_RESOURCE_POOLS_NAMES_PROPERTY);
         // Runs even when the names property is absent, in which case the name for index 1 is
         // used.
         data.name = generateUniqueResourcePoolName(resPoolNames);
      }

      return data;
   }

   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "networkResourcePoolEditDialogData")
   public DvsNetworkResourcePoolDialogData getNetworkResourcePoolEditDialogData(
         ManagedObjectReference dvsMor, String resourcePoolKey) {

      // Checked before querying, since the key feeds the predicate that picks the pool
      // configuration.
      if (resourcePoolKey == null) {
         throw new IllegalArgumentException("Resource pool key cannot be null");
      }

      // The @param predicate selects the configuration of the pool with this key, and AND combines
      // it with the switch match.
      ResultSet resultSet = _queryService
            .select(RES_CONTROL_STATS_PROPERTY, RESOURCE_POOL_CONFIG_PROPERTY)
            .from(dvsMor.getType())
            .where(AND, new PropertyPredicate(RESOURCE_POOL_CONFIG_PROPERTY + "/@param", EQUAL, resourcePoolKey), new PropertyPredicate("@modelKey", EQUAL, dvsMor))
            .fetch();

      DvsNetworkResourcePoolDialogData data = new DvsNetworkResourcePoolDialogData();
      data.name = "";
      data.description = "";
      data.reservationQuota = 0L;
      data.limit = 0L;

      List<ResourceItem> resourceItems = resultSet.getItems();
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         VmVnicNetworkResourcePool rp = (VmVnicNetworkResourcePool)resourceItems.get(0).get(
               RESOURCE_POOL_CONFIG_PROPERTY);
         if (rp != null) {
            data.name = rp.name;
            data.description = rp.description;
            // The quota stays 0 when the pool has no allocation info.
            if (rp.allocationInfo != null) {
               data.reservationQuota = rp.allocationInfo.reservationQuota;
            }
         }
         // Read after the pool so that data.reservationQuota is already set, because the limit
         // formula below adds it.
         DvsResControlStatistics stats = (DvsResControlStatistics)resourceItems.get(0).get(
               RES_CONTROL_STATS_PROPERTY);
         if (stats != null) {
            // The same free bandwidth as for create, plus this pool's current quota, so the
            // bandwidth the pool already holds is offered back as available while editing it. For
            // example total 1000, reserved 300, aggregated 200 and quota 100 give 1000 - 300 - 200
            // + 100 = 600.
            data.limit = Math.max(0, stats.totalVmVnicPoolBandwidth
                  - stats.reservedVmVnicPoolBandwidth
                  - stats.aggregatedVmBandwidthReservation + data.reservationQuota);
         }
      }

      return data;
   }

   /**
    * Builds names from the localized default format with index 1, 2, 3 and so on, and returns the
    * first one not in existingNames; if the names for 1 and 2 exist, the one for 3 is returned. A
    * null or empty array yields the name for 1, and matching is exact string equality.
    */
   private String generateUniqueResourcePoolName(String[] existingNames) {

      int index = 1;
      String candidateName = NetworkStringUtil
            .getString(
                  "NetworkResourcePool.defaultNameFormat",
                  String.valueOf(index));

      if (!ArrayUtils.isEmpty(existingNames)) {
         List<String> namesList = Arrays.asList(existingNames);
         while (namesList.contains(candidateName)) {
            index++;
            candidateName = NetworkStringUtil
                  .getString(
                        "NetworkResourcePool.defaultNameFormat",
                        String.valueOf(index));
         }
      }

      return candidateName;
   }
}
