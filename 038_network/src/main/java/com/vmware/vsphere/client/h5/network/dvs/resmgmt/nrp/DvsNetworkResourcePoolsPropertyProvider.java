/*
 * Serves four read-only properties of a distributed switch under the "dvsresmgmt" namespace, each
 * turning one query result into a flat model for the UI. Three getters read a single switch
 * property through the fluent QueryService, take only the first returned item and copy its fields
 * into list or meter models. The port group list instead builds a QuerySpec with relational and
 * property constraints and runs it through the QueryExecutor. The two injected query services are
 * the only state, and the getters are independent, so they can be called in any order. Apart from
 * the null-key check on the port group list, each getter returns a non-null model whose arrays are
 * empty or whose fields stay unset when the query returns nothing.
 */
package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvs.api.info.DvsResControlStatistics;
import com.vmware.vsphere.client.dvs.api.spec.DvsVmResControlSpec;
import com.vmware.vsphere.client.dvs.api.spec.VmResControlSpec;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolPortgroupsListData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolPortgroupsListItemData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolVmsListData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolVmsListItemData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolsData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolsListData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolsListItemData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolsMeterData;
import com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model.DvsNetworkResourcePoolsOverviewData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Property provider class for the Resource Management part of the DVS object
 */
public class DvsNetworkResourcePoolsPropertyProvider implements PropertyProviderBean {

   /**
    * Switch property holding the array of VM vNIC network resource pools; the same string is the
    * key used to read the value back from the result item.
    */
   private static final String NETWORK_RESOURCE_POOLS_PROPERTY = "config.vmVnicNetworkResourcePool";

   /**
    * Switch property read as a DvsResControlStatistics value for the bandwidth overview and meter.
    */
   private static final String RES_CONTROL_STATS_PROPERTY = "resControlStatistics";

   private static final String RES_CONTROL_VMS_PROPERTY = "resourceControlVms";

   /**
    * Port group property compared with the requested pool key to select the port groups assigned
    * to that pool.
    */
   private static final String NRP_KEY_PROPERTY = "config.vmVnicNetworkResourcePoolKey";

   /**
    * The six constants from here down are both the port group columns requested by the list query
    * and the switch cases used when parsing, so a new column needs an entry in the property array
    * and a matching case.
    */
   private static final String NUM_VMS_PROPERTY = "vmLengthLabelDerived";

   private static final String NUM_PORTS_PROPERTY = "config.numPorts";

   private static final String PG_NAME_PROPERTY = "config.name";

   private static final String IP_POOL_PROPERTY = "summary.ipPoolName";

   private static final String VLAN_LABEL_PROPERTY = "portgroupVlanLabelDerived";

   private static final String PORT_BINDING_LABEL_PROPERTY = "portBindingLabelDerived";

   /**
    * Fluent query API used by the three single-property getters.
    */
   private final QueryService _queryService;

   /**
    * Runs the QuerySpec built for the port group list; it returns the vise ResultSet type rather
    * than the cis one.
    */
   private final QueryExecutor _queryExecutor;

   public DvsNetworkResourcePoolsPropertyProvider(
         QueryService queryService,
         QueryExecutor queryExecutor) {
      _queryService = queryService;
      _queryExecutor = queryExecutor;
   }

   /**
    * Lists the switch's network resource pools with name, key, config version and reservation
    * quota; the reservation stays unset for pools that have no allocation info.
    */
   @ModelMetadata(
         type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "networkResourcePoolsListData")
   public DvsNetworkResourcePoolsListData getNetworkResourcePoolsListData(
         final ManagedObjectReference dvsMor) {

      // Filters on @modelKey equal to the reference so only this switch is matched; the queried
      // type is taken from the reference itself.
      final ResultSet queryResult = _queryService.select(NETWORK_RESOURCE_POOLS_PROPERTY)
            .from(dvsMor.getType())
            .where(new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, dvsMor))
            .fetch();
      final List<DvsNetworkResourcePoolsListItemData> listItems = new ArrayList<>();
      final List<ResourceItem> resourceItems = queryResult.getItems();
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         // Only the first item is read because the model-key filter matches one object; a null
         // array leaves the list empty.
         final VmVnicNetworkResourcePool[] networkResourcePools =
            (VmVnicNetworkResourcePool[]) resourceItems.get(0).get(NETWORK_RESOURCE_POOLS_PROPERTY);
         if (networkResourcePools != null) {
            for (final VmVnicNetworkResourcePool networkResourcePool : networkResourcePools) {
               final DvsNetworkResourcePoolsListItemData listItemData = new DvsNetworkResourcePoolsListItemData();
               listItemData.name = networkResourcePool.name;
               listItemData.key = networkResourcePool.key;
               listItemData.configVersion = networkResourcePool.configVersion;
               if (networkResourcePool.allocationInfo != null) {
                  listItemData.reservation = networkResourcePool.allocationInfo.reservationQuota;
               }
               listItems.add(listItemData);
            }
         }
      }
      final DvsNetworkResourcePoolsListData listData = new DvsNetworkResourcePoolsListData();
      // With no pools this is a zero-length array, not null.
      listData.listItems = listItems.toArray(new DvsNetworkResourcePoolsListItemData[listItems.size()]);
      return listData;
   }

   /**
    * Builds the bandwidth overview and meter for the switch; both sub-models are created before
    * the query result is inspected, so missing statistics leave their fields unset instead of
    * leaving them null.
    */
   @ModelMetadata(
         type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "networkResourcePoolsData")
   public DvsNetworkResourcePoolsData getNetworkResourcePoolsData(
         final ManagedObjectReference dvsMor) {

      final ResultSet queryResult = _queryService.select(RES_CONTROL_STATS_PROPERTY)
            .from(dvsMor.getType())
            .where(new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, dvsMor))
            .fetch();

      final DvsNetworkResourcePoolsData data = new DvsNetworkResourcePoolsData();
      data.meterData = new DvsNetworkResourcePoolsMeterData();
      data.overviewData = new DvsNetworkResourcePoolsOverviewData();

      final List<ResourceItem> resourceItems = queryResult.getItems();
      if (CollectionUtils.isNotEmpty(resourceItems)) {
         final DvsResControlStatistics resControlStatistics =
            (DvsResControlStatistics) resourceItems.get(0).get(RES_CONTROL_STATS_PROPERTY);
         if (resControlStatistics != null) {
            data.overviewData.capacity = resControlStatistics.totalPnicBandwidth;
            data.overviewData.vmTrafficReservation = resControlStatistics.reservedVmTrafficBandwidth;

            // These are Long objects and the sum unboxes both, so the statistics must carry both
            // values for the total to be computed.
            final Long totalReservedForNRPs = resControlStatistics.reservedVmVnicPoolBandwidth;
            final Long aggregatedReservedForVMs = resControlStatistics.aggregatedVmBandwidthReservation;
            final Long totalReservedBandwidth = totalReservedForNRPs + aggregatedReservedForVMs;

            final Long configuredReservation = resControlStatistics.totalVmVnicPoolBandwidth;
            data.meterData.configuredReservation = configuredReservation;
            data.meterData.grantedQuota = totalReservedForNRPs;
            data.meterData.vmReservation = aggregatedReservedForVMs;

            // Unused quota is clamped at zero: configured 1000 with 600 granted and 300 for VMs
            // gives 100, while 700 plus 400 against 1000 gives 0 rather than -100.
            data.meterData.unusedQuota = totalReservedBandwidth > configuredReservation
                  ? 0L : configuredReservation - totalReservedBandwidth;
         }
      }

      return data;
   }

   /**
    * Lists the port groups of this switch that are assigned to the given pool; a null key is
    * rejected before any query runs.
    */
   @ModelMetadata(
         type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "networkResourcePoolPortgroupsListData")
   public DvsNetworkResourcePoolPortgroupsListData getNetworkResourcePoolPortgroupsListData(
         ManagedObjectReference dvsMor,
         String resourcePoolKey) throws Exception {

      if (resourcePoolKey == null) {
         throw new IllegalArgumentException("Resource pool key cannot be null");
      }

      DvsNetworkResourcePoolPortgroupsListData data = new DvsNetworkResourcePoolPortgroupsListData();
      List<DvsNetworkResourcePoolPortgroupsListItemData> items = new ArrayList<>();

      // Fully qualified because the cis ResultSet is imported under the same simple name.
      com.vmware.vise.data.query.ResultSet resultSet =
         _queryExecutor.getData(buildPortgroupsListQuerySpec(dvsMor, resourcePoolKey));

      if (resultSet != null && !ArrayUtils.isEmpty(resultSet.items)) {
         for (ResultItem ri : resultSet.items) {
            // Null items and items without properties are skipped rather than turned into empty
            // rows.
            if (ri != null && ri.properties != null) {
               items.add(parsePortgroupsListResultItem(ri));
            }
         }
      }

      data.listItems = items.toArray(new DvsNetworkResourcePoolPortgroupsListItemData[items.size()]);
      return data;
   }

   /**
    * Lists the VM network adapters attached to the given pool together with their allocation
    * settings.
    */
   @ModelMetadata(
         type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsresmgmt",
         property = "networkResourcePoolVmsListData")
   public DvsNetworkResourcePoolVmsListData getNetworkResourcePoolVmsListData(
         final ManagedObjectReference dvsMor,
         final String networkResourcePoolKey) {
      // Passes the pool key as the parameter of the resourceControlVms property and ANDs it with
      // the switch model key, so the property is evaluated for that pool on this switch.
      final ResultSet queryResult = _queryService.select(RES_CONTROL_VMS_PROPERTY)
            .from(dvsMor.getType())
            .where(LogicalOperator.AND, new PropertyPredicate(
                     RES_CONTROL_VMS_PROPERTY + "/@param",
                     ComparisonOperator.EQUAL,
                     networkResourcePoolKey),
                  new PropertyPredicate(
                        "@modelKey",
                        ComparisonOperator.EQUAL,
                        dvsMor))
            .fetch();

      final DvsNetworkResourcePoolVmsListData data = new DvsNetworkResourcePoolVmsListData();
      final List<DvsNetworkResourcePoolVmsListItemData> listItems = new ArrayList<>();
      final List<ResourceItem> resourceItems = queryResult.getItems();

      if (CollectionUtils.isNotEmpty(resourceItems)) {
         final DvsVmResControlSpec dvsVmResControlSpec =
            (DvsVmResControlSpec) resourceItems.get(0).get(RES_CONTROL_VMS_PROPERTY);
         // Either the spec or its inner array may be null, and both cases yield an empty list.
         if (dvsVmResControlSpec != null && dvsVmResControlSpec.vmResControlSpec != null) {
            for (final VmResControlSpec vmResControlSpec : dvsVmResControlSpec.vmResControlSpec) {
               listItems.add(buildVmsListItem(vmResControlSpec));
            }
         }
      }

      data.listItems = listItems.toArray(new DvsNetworkResourcePoolVmsListItemData[listItems.size()]);
      return data;
   }

   /**
    * Copies the identity fields unconditionally and the allocation fields only when present; the
    * shares level is stored as its enum constant name, and each nested null leaves the matching
    * fields unset.
    */
   private DvsNetworkResourcePoolVmsListItemData buildVmsListItem(VmResControlSpec vmResControlSpec) {
      DvsNetworkResourcePoolVmsListItemData listItem = new DvsNetworkResourcePoolVmsListItemData();
      listItem.name = vmResControlSpec.name;
      listItem.primaryIconId = vmResControlSpec.primaryIconId;
      listItem.networkAdapter = vmResControlSpec.networkAdapterName;
      listItem.vmRef = vmResControlSpec.vmRef;
      listItem.deviceKey = vmResControlSpec.deviceKey;
      if (vmResControlSpec.resourceAllocation != null) {
         listItem.reservation = vmResControlSpec.resourceAllocation.reservation;
         listItem.limit = vmResControlSpec.resourceAllocation.limit;
         if (vmResControlSpec.resourceAllocation.share != null) {
            listItem.sharesValue = vmResControlSpec.resourceAllocation.share.shares;
            if (vmResControlSpec.resourceAllocation.share.level != null) {
               listItem.sharesLevel = vmResControlSpec.resourceAllocation.share.level.name();
            }
         }
      }
      return listItem;
   }

   /**
    * Builds a query for port groups that are related to the switch through the portgroup relation
    * and whose pool key equals resourcePoolKey, requesting the six list columns.
    */
   private QuerySpec buildPortgroupsListQuerySpec(ManagedObjectReference dvsMor, String resourcePoolKey) {
      QuerySpec querySpec = new QuerySpec();

      // Selects DistributedVirtualPortgroup objects linked to the switch through the portgroup
      // relation with the inverse flag set; the nested identity constraint pins the related object
      // to dvsMor.
      RelationalConstraint dvsConstraint = new RelationalConstraint();
      dvsConstraint.targetType = "DistributedVirtualPortgroup";
      dvsConstraint.relation = "portgroup";
      dvsConstraint.hasInverseRelation = true;

      ObjectIdentityConstraint dvsIdentityConstraint = new ObjectIdentityConstraint();
      dvsIdentityConstraint.target = dvsMor;
      dvsIdentityConstraint.targetType = dvsMor.getType();
      dvsConstraint.constraintOnRelatedObject = dvsIdentityConstraint;

      PropertyConstraint nrpConstraint = new PropertyConstraint();
      nrpConstraint.targetType = "DistributedVirtualPortgroup";
      nrpConstraint.propertyName = NRP_KEY_PROPERTY;
      nrpConstraint.comparator = Comparator.EQUALS;
      nrpConstraint.comparableValue = resourcePoolKey;

      // AND of both constraints: a port group must belong to this switch and also carry the pool
      // key.
      CompositeConstraint constraint = new CompositeConstraint();
      constraint.conjoiner = Conjoiner.AND;
      constraint.nestedConstraints = new Constraint[] { dvsConstraint, nrpConstraint };

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;

      PropertySpec portgroupPropertiesSpec = new PropertySpec();

      String numVMsRes = NUM_VMS_PROPERTY;
      String numPortsRes = NUM_PORTS_PROPERTY;
      String pgName = PG_NAME_PROPERTY;
      String ipPool = IP_POOL_PROPERTY;
      String binding = PORT_BINDING_LABEL_PROPERTY;
      String vlan = VLAN_LABEL_PROPERTY;

      portgroupPropertiesSpec.propertyNames = new String[] {
         numVMsRes, numPortsRes, pgName, ipPool, binding, vlan};
      resourceSpec.propertySpecs = new PropertySpec[] { portgroupPropertiesSpec };
      querySpec.resourceSpec = resourceSpec;
      querySpec.name = "networkResourcePoolPortgroupsListQuery";

      return querySpec;
   }

   /**
    * Flattens the property/value pairs into a map, then maps each known property name to its model
    * field; names without a case fall through the switch and are ignored, and a repeated name
    * keeps only its last value.
    */
   private DvsNetworkResourcePoolPortgroupsListItemData parsePortgroupsListResultItem(
         ResultItem ri) {
      DvsNetworkResourcePoolPortgroupsListItemData itemData = new DvsNetworkResourcePoolPortgroupsListItemData();
      Map<String, Object> properties = new HashMap<String, Object>();
      for (PropertyValue prop : ri.properties) {
         properties.put(prop.propertyName, prop.value);
      }

      for (String key : properties.keySet()) {
         switch (key) {
         case PG_NAME_PROPERTY:
            String rawName = getPropertyValue(PG_NAME_PROPERTY, properties);
            // The raw name is passed through MixedUtil's unescaping of special characters before
            // it is shown.
            itemData.name = MixedUtil.unescapeVimEntityNameSpecialChars(rawName);
            break;
         case IP_POOL_PROPERTY:
            itemData.networkProtocolProfile = getPropertyValue(IP_POOL_PROPERTY, properties);
            break;
         case VLAN_LABEL_PROPERTY:
            itemData.vlan = getPropertyValue(VLAN_LABEL_PROPERTY, properties);
            break;
         case PORT_BINDING_LABEL_PROPERTY:
            itemData.portBinding = getPropertyValue(PORT_BINDING_LABEL_PROPERTY, properties);
            break;
         case NUM_PORTS_PROPERTY:
            // The generic helper casts at this assignment, so the value must be an Integer; it is
            // stored as a string, and a null value leaves the field unset.
            Integer numPorts = getPropertyValue(NUM_PORTS_PROPERTY, properties);
            if (numPorts != null) {
               itemData.numPorts = numPorts.toString();
            }
            break;
         case NUM_VMS_PROPERTY:
            itemData.numVms = getPropertyValue(NUM_VMS_PROPERTY, properties);
            break;
         }
      }

      // The port group reference is kept only when the resource object is a
      // ManagedObjectReference; any other object gives null.
      itemData.pgRef = ri.resourceObject instanceof ManagedObjectReference
            ? (ManagedObjectReference) ri.resourceObject
            : null;

      return itemData;
   }

   /**
    * Unchecked cast whose type is inferred from the assignment target, so a value of the wrong
    * type fails at the caller's assignment rather than here; a missing key gives null.
    */
   @SuppressWarnings("unchecked")
   private static <T> T getPropertyValue(String key, Map<String, Object> properties) {
      Object value = properties.get(key);
      return (T) value;
   }

}
