/*
 * Serves port data for a distributed virtual switch and its portgroups to the client data layer,
 * where each annotated public method answers one model property named by object type, namespace
 * and property. Three query paths are combined: QueryExecutor runs query specs built by
 * DvsPortsUtil for port lists, settings and statistics; QueryService looks up portgroups by switch
 * and key; QueryBindingService fetches bound model classes for a reference. Portgroup-scoped
 * methods first resolve the owning switch through getDvs and then delegate to their switch-scoped
 * versions. Port identity arrives in a string map under "portId", and the portgroup under
 * "portgroupKey".
 */
package com.vmware.vsphere.client.h5.network.dvs.ports;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.PortStatistics;
import com.vmware.vim.binding.vim.fault.DvsFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.dvs.api.port.DvsPortData;
import com.vmware.vsphere.client.dvs.api.spec.DvsPortsStatisticsSpec;
import com.vmware.vsphere.client.h5.network.NumericRangeUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.impl.DvPortgroupParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficFilterParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficRuleModelBuilder;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsPolicyData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortPoliciesData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortTrafficFilterFeatureData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortTrafficFilterModel;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortTrunkVlanSpec;
import com.vmware.vsphere.client.h5.network.model.DvsPortsListData;
import com.vmware.vsphere.client.h5.network.util.DvsPortsUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * PropertyProvider that retrieves data for the Ports property collector.
 */

public class DvsPortsPropertyProvider implements PropertyProviderBean {

   /**
    * Runs DvsPortsUtil query specs and returns the vise ResultSet whose items carry raw property
    * arrays.
    */
   private final QueryExecutor _queryExecutor;
   /**
    * Answers fluent select/from/where queries against portgroups; results come back as cis
    * ResultSet items.
    */
   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;
   /**
    * Portgroup property read to decide whether ports may override the portgroup's traffic filter.
    */
   private static final String DVPG_TRAFFIC_FILTER_OVERRIDE_ALLOWED =
         "config.policy.trafficFilterOverrideAllowed";
   /**
    * Portgroup property naming its owning switch; used as a filter when finding a portgroup and as
    * the selected column in getDvs.
    */
   private static final String DVPG_DVS_PROPERTY =
         "config.distributedVirtualSwitch";
   /**
    * Portgroup property matched against the "portgroupKey" value from the caller.
    */
   private static final String KEY_PROPERTY = "key";

   public DvsPortsPropertyProvider(QueryExecutor queryExecutor,
         QueryService queryService,
         QueryBindingService queryBindingService) {
      _queryExecutor = queryExecutor;
      _queryService = queryService;
      _queryBindingService = queryBindingService;
   }

   /**
    * Returns the parsed port only when the query yields exactly one item; zero or several items
    * give null.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsport",
         property = "switchDiagramPortData")
   public DvsPortData getSwitchDiagramPortData(
         ManagedObjectReference dvsMor,
         String portId) throws Exception {

      ResultSet resultSet = this._queryExecutor
            .getData(DvsPortsUtil.buildSwitchDiagramPortQuerySpec(dvsMor, portId));

      DvsPortData port = null;

      if (resultSet != null && resultSet.items != null
            && resultSet.items.length == 1) {
         port = DvsPortsUtil.parsePortsData(resultSet.items[0]);
      }

      return port;
   }

   /**
    * Builds the ports list view: every result item is parsed into a DvsPortData, then switch-level
    * offload and traffic filter flags are added from a bound model.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsports",
         property = "portsViewData")
   public DvsPortsListData getPortsViewData(ManagedObjectReference dvsMor)
         throws Exception {

      ResultSet resultSet = this._queryExecutor
            .getData(DvsPortsUtil.buildDvsPortsQuerySpec(dvsMor));

      List<DvsPortData> ports = new ArrayList<>();

      if (resultSet != null && resultSet.items != null) {

         for (ResultItem item : resultSet.items) {
            ports.add(DvsPortsUtil.parsePortsData(item));
         }
      }
      DvsPortTrafficFilterFeatureData trafficFilterData =
            this._queryBindingService.prepare(DvsPortTrafficFilterFeatureData.class)
                  .fetch(dvsMor);

      DvsPortsListData data = new DvsPortsListData();
      data.dvsMor = dvsMor;
      // A null offload flag counts as false.
      data.isNetworkOffloadEnabled = trafficFilterData.isNetworkOffloadsEnabled != null
            ? trafficFilterData.isNetworkOffloadsEnabled : false;
      // Traffic filtering is offered only when offload is off and the support flag is TRUE; for
      // example offload true gives false whatever the support flag says, and a null support flag
      // also gives false.
      data.portTrafficFilterSupported = !data.isNetworkOffloadEnabled
            && (trafficFilterData.trafficFilterSupported != null)
            && trafficFilterData.trafficFilterSupported;
      data.ports =
            DvsPortsUtil.sortDvsPortsData(ports);

      return data;
   }

   /**
    * Gathers three inputs for DvPortgroupParser: whether the portgroup is an uplink, the port's
    * own setting, and the switch-wide policy data.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsport",
         property = "portPoliciesData")
   public HostNetworkDetailsData.PortPolicy getPortPoliciesData(ManagedObjectReference dvsMor,
         Map<String, String> portParams)
               throws Exception {
      String portgroupKey = portParams.get("portgroupKey");
      String dvsPortKey = portParams.get("portId");
      DvsPortPoliciesData dvsPortPoliciesData = new DvsPortPoliciesData();

      // The uplink lookup is skipped when the switch or the portgroup key is missing, leaving
      // isUplink at its default.
      if (dvsMor != null && StringUtils.isNotEmpty(portgroupKey)) {
         com.vmware.cis.data.api.ResultSet isDvpgUpLinkResultSet = this._queryService
               .select("isUplinkPortgroup")
               .from(DistributedVirtualPortgroup.class.getSimpleName())
               .where(LogicalOperator.AND,
                     new PropertyPredicate(DVPG_DVS_PROPERTY,
                           PropertyPredicate.ComparisonOperator.EQUAL,
                           dvsMor),
                     new PropertyPredicate(KEY_PROPERTY,
                           PropertyPredicate.ComparisonOperator.EQUAL,
                           portgroupKey))
               .fetch();

         if (isDvpgUpLinkResultSet != null && CollectionUtils.isNotEmpty(isDvpgUpLinkResultSet.getItems())) {
            com.vmware.cis.data.api.ResourceItem isDvpgUplinkItem =
                  isDvpgUpLinkResultSet.getItems().get(0);
            // Only the first matching portgroup is read, and its first selected value is the
            // isUplinkPortgroup flag.
            dvsPortPoliciesData.isUplink = (Boolean) isDvpgUplinkItem.getPropertyValues().get(0);
         }
      }

      ResultSet portSettingResultSet = this._queryExecutor
            .getData(DvsPortsUtil.buildDvsPortsPoliciesQuerySpec(dvsMor, dvsPortKey));

      if (portSettingResultSet != null && portSettingResultSet.items != null) {
         DistributedVirtualPort.ConfigInfo configInfo;
         // Each item's first property is taken as the port ConfigInfo; if several items come back,
         // the last non-empty one sets portSetting.
         for (ResultItem item : portSettingResultSet.items) {
            if (item != null && !ArrayUtils.isEmpty(item.properties)) {
               configInfo = (DistributedVirtualPort.ConfigInfo) item.properties[0].value;
               dvsPortPoliciesData.portSetting = configInfo.setting;
            }
         }
      }

      // Switch-level policy is fetched for the same switch so the parser can combine it with the
      // port setting.
      dvsPortPoliciesData.dvsPolicyData =
            this._queryBindingService.prepare(DvsPolicyData.class).fetch(dvsMor);
      HostNetworkDetailsData.PortPolicy portPolicy = DvPortgroupParser.getPortPolicy(dvsPortPoliciesData);

      return portPolicy;
   }

   /**
    * Resolves the portgroup's switch and refreshes statistics there; null when the portgroup has
    * no switch value.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup",
         propertyNamespace = "dvpgports",
         property = "refreshedPortsData")
   public DvsPortsStatisticsSpec getDvpgRefreshedStatistics(
         ManagedObjectReference dvpgMor,
         Map<String, String> portParams) throws Exception {
      ManagedObjectReference dvs = getDvs(dvpgMor);

      if (dvs != null) {
         return getRefreshedStatistics(dvs, portParams);
      }
      return null;
   }

   /**
    * Asks the switch to refresh state for the single port in "portId", then reads the fresh
    * statistics.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsports",
         property = "refreshedPortsData")
   public DvsPortsStatisticsSpec getRefreshedStatistics(
         ManagedObjectReference dvsMor,
         Map<String, String> portParams)
         throws Exception {
      // The array always has one entry, which is null when the map has no "portId".
      String[] portIds = {portParams.get("portId")};

      DistributedVirtualSwitch dvs =
            ManagedObjectUtil.<DistributedVirtualSwitch> getManagedObject(
                  dvsMor);
      try {
         dvs.refreshPortState(portIds);
      } catch (DvsFault e) {
         // On a DvsFault the caller gets a spec built with true and the localized "na" text
         // instead of statistics; other exceptions propagate.
         DvsPortsStatisticsSpec result = new DvsPortsStatisticsSpec(true,
               NetworkStringUtil.getString("na"));
         return result;
      }
      return getPortStatisticsData(dvsMor, portParams);
   }

   /**
    * Portgroup variant of getPortStatisticsData; null when the switch cannot be resolved.
    */
   @ModelMetadata(type = "DistributedVirtualPortgroup",
         propertyNamespace = "dvpgport",
         property = "portStatisticsData")
   public DvsPortsStatisticsSpec getDvpgPortStatisticsData(
         ManagedObjectReference dvpgMor,
         Map<String, String> portParams) throws Exception {

      ManagedObjectReference dvs = getDvs(dvpgMor);

      if (dvs != null) {
         return getPortStatisticsData(dvs, portParams);
      }

      return null;
   }

   /**
    * Reads the port's runtime state and copies its counters into a spec that starts with the
    * localized "na" text, so a port with no state still yields a non-null result.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsport",
         property = "portStatisticsData")
   public DvsPortsStatisticsSpec getPortStatisticsData(
         ManagedObjectReference dvsMor,
         Map<String, String> portParams) throws Exception {
      String dvsPortKey = portParams.get("portId");
      ResultSet portSettingResultSet = this._queryExecutor
            .getData(
                  DvsPortsUtil.buildDvsPortsStatisticsQuerySpec(dvsMor, dvsPortKey));
      DvsPortsStatisticsSpec configInfo =
            new DvsPortsStatisticsSpec(
                  NetworkStringUtil.getString("na"));
      if (portSettingResultSet != null && portSettingResultSet.items != null) {
         DistributedVirtualPort.State state;
         PortStatistics statistics;
         // Each item's first property is taken as the port State; items with a null state are
         // skipped, and if several qualify the last one wins.
         for (ResultItem item : portSettingResultSet.items) {
            if (item != null && !ArrayUtils.isEmpty(item.properties)) {
               state = (DistributedVirtualPort.State) item.properties[0].value;
               if (state != null) {
                  statistics = ((DistributedVirtualPort.State) item.properties[0].value).stats;
                  // Byte counters are turned into display strings through
                  // getPortStatisticTrafficValue.
                  configInfo.bytesInUnicast =
                        getPortStatisticTrafficValue(statistics.bytesInUnicast);
                  configInfo.bytesOutUnicast =
                        getPortStatisticTrafficValue(statistics.bytesOutUnicast);
                  configInfo.bytesInMulticast =
                        getPortStatisticTrafficValue(statistics.bytesInMulticast);
                  configInfo.bytesOutMulticast =
                        getPortStatisticTrafficValue(statistics.bytesOutMulticast);
                  configInfo.bytesInBroadcast =
                        getPortStatisticTrafficValue(statistics.bytesInBroadcast);
                  configInfo.bytesOutBroadcast =
                        getPortStatisticTrafficValue(statistics.bytesOutBroadcast);
                  // Packet counters are copied as raw numbers with no formatting.
                  configInfo.packetsInBroadcast = statistics.packetsInBroadcast;
                  configInfo.packetsOutBroadcast = statistics.packetsOutBroadcast;
                  configInfo.packetsInUnicast = statistics.packetsInUnicast;
                  configInfo.packetsOutUnicast = statistics.packetsOutUnicast;
                  configInfo.packetsInDropped = statistics.packetsInDropped;
                  configInfo.packetsOutDropped = statistics.packetsOutDropped;
                  configInfo.packetsInMulticast = statistics.packetsInMulticast;
                  configInfo.packetsOutMulticast = statistics.packetsOutMulticast;
                  configInfo.packetsInException = statistics.packetsInException;
                  configInfo.packetsOutException = statistics.packetsOutException;
               }
            }
         }
      }
      return configInfo;
   }

   /**
    * Steps run in order: find the portgroup from its key, read its override flag, read the port's
    * filter policy, then let the parser merge them. A missing portgroup makes the override flag
    * false.
    */
   @ModelMetadata(type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"},
         propertyNamespace = "dvsport",
         property = "portTrafficFilterData")
   public DvsPortTrafficFilterModel getDvsPortTrafficFilterData(
         ManagedObjectReference dvsMor,
         Map<String, String> portParams) throws Exception {

      String dvpgKey = portParams.get("portgroupKey");
      String portId = portParams.get("portId");

      ManagedObjectReference dvpgRef = getPortDistributedPortGroup(dvsMor, dvpgKey);
      boolean isTrafficFilterOverrideEnabled = getIsDvpgTrafficFilterOverrideAllowed(dvpgRef);
      DistributedVirtualPort.FilterPolicy filterPolicy = getTrafficFilterPolicy(dvsMor, portId);
      DvsPortTrafficFilterModel portTrafficFilterModel = DvpgTrafficFilterParser
            .getTrafficFilterPolicyForPort(filterPolicy, isTrafficFilterOverrideEnabled);

      return portTrafficFilterModel;
   }

   /**
    * Picks one traffic rule from the port's filter policy by the "ruleKey" value.
    */
   @ModelMetadata(type = {"DistributedVirtualSwitch", "VmwareDistributedVirtualSwitch"},
         propertyNamespace = "dvsport",
         property = "portEditTrafficRuleData")
   public DvpgTrafficRuleModel getEditDvsPortTrafficFilterData(
         ManagedObjectReference dvsMor,
         Map<String, String> portParams) throws Exception {

      String portId = portParams.get("portId");
      String ruleKey = portParams.get("ruleKey");

      DistributedVirtualPort.FilterPolicy filterPolicy = getTrafficFilterPolicy(dvsMor, portId);

      return DvpgTrafficRuleModelBuilder.getTrafficRuleModelByKey(filterPolicy, ruleKey);
   }

   /**
    * Combines the portgroup's bound edit model with the port's own query result; when the
    * portgroup is not found the parser receives a null binding.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsports",
         property = "portEditData")
   public DvsPortEditData getPortEditData(ManagedObjectReference dvsMor,
         Map<String, String> portParams)
         throws Exception {
      String portgroupKey = portParams.get("portgroupKey");
      String dvsPortKey = portParams.get("portId");
      ManagedObjectReference dvpgMor = getPortDistributedPortGroup(dvsMor, portgroupKey);
      DvsPortEditQueryBinding dvsPortEditQueryBinding = null;

      if (dvpgMor != null) {
         dvsPortEditQueryBinding =
               this._queryBindingService.prepare(DvsPortEditQueryBinding.class).fetch(dvpgMor);
      }

      ResultSet resultSet = this._queryExecutor
            .getData(DvsPortsUtil.buildDvsPortEditQuerySpec(dvsMor, dvsPortKey));
      return DvsPortEditParser.getPortEditData(dvsPortEditQueryBinding, resultSet, dvsMor);
   }

   /**
    * Parses the trunk VLAN range text into NumericRange values; null when the spec or its text is
    * missing.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch",
         propertyNamespace = "dvsport",
         property = "vlanTrunkRanges")
   public NumericRange[] getVlanTrunkRanges(ManagedObjectReference dvsMor,
         DvsPortTrunkVlanSpec spec) throws Exception {
      if (spec != null && spec.numericRanges != null) {
         return NumericRangeUtil
               .fromString(spec.numericRanges);
      }
      return null;
   }

   /**
    * Finds the portgroup reference whose switch and key both match; with no properties selected,
    * the result item key is the reference itself.
    */
   private ManagedObjectReference getPortDistributedPortGroup(ManagedObjectReference dvsMor,
         String dvpgKey) {
      if (dvsMor != null && !StringUtils.isEmpty(dvpgKey)) {

         com.vmware.cis.data.api.ResultSet resultSet = this._queryService
               .select()
               .from(DistributedVirtualPortgroup.class.getSimpleName())
               .where(LogicalOperator.AND,
                     new PropertyPredicate(DVPG_DVS_PROPERTY,
                           PropertyPredicate.ComparisonOperator.EQUAL,
                           dvsMor),
                     new PropertyPredicate(KEY_PROPERTY,
                           PropertyPredicate.ComparisonOperator.EQUAL,
                           dvpgKey))
               .fetch();

         if (resultSet != null
               && CollectionUtils.isNotEmpty(resultSet.getItems())) {
            // Only the first match is returned.
            return (ManagedObjectReference) resultSet.getItems().get(0).getKey();
         }
      }
      return null;
   }

   /**
    * Reads the portgroup's override flag; false for a null reference or an empty result.
    */
   private boolean getIsDvpgTrafficFilterOverrideAllowed(
         ManagedObjectReference dvpgRef) {
      if (dvpgRef == null) {
         return false;
      }

      // Filtering on "@modelKey" matches the portgroup by its reference rather than by key.
      com.vmware.cis.data.api.ResultSet resultSet = this._queryService
            .select(DVPG_TRAFFIC_FILTER_OVERRIDE_ALLOWED)
            .from(DistributedVirtualPortgroup.class.getSimpleName())
            .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  dvpgRef))
            .fetch();

      if (resultSet != null
            && CollectionUtils.isNotEmpty(resultSet.getItems())) {
         com.vmware.cis.data.api.ResourceItem dvpgResultSetItems = resultSet.getItems().get(0);
         // Boolean.TRUE.equals turns a null or non-Boolean value into false.
         return Boolean.TRUE.equals(dvpgResultSetItems.getPropertyValues().get(0));
      }
      return false;
   }

   /**
    * Returns the filter policy from the port's ConfigInfo setting; null when no item has
    * properties.
    */
   private DistributedVirtualPort.FilterPolicy getTrafficFilterPolicy(
         ManagedObjectReference dvsMor,
         String portId) throws Exception {
      ResultSet portSettingResultSet = this._queryExecutor.getData(DvsPortsUtil
            .buildDvsPortsPoliciesQuerySpec(dvsMor, portId));
      DistributedVirtualPort.FilterPolicy filterPolicy = null;

      if (portSettingResultSet != null && portSettingResultSet.items != null) {
         DistributedVirtualPort.ConfigInfo configInfo;
         // If several items come back, the last non-empty one decides the policy.
         for (ResultItem item : portSettingResultSet.items) {
            if (item != null && !ArrayUtils.isEmpty(item.properties)) {
               configInfo = (DistributedVirtualPort.ConfigInfo) item.properties[0].value;
               filterPolicy = configInfo.setting.filterPolicy;
            }
         }
      }
      return filterPolicy;
   }

   /**
    * Formats a raw byte count into a display string with fixed arguments shared by all six byte
    * counters.
    */
   private String getPortStatisticTrafficValue(long value) {
      return FormatUtil.getDataSizeFormatted(
            value, 2, 1L, 1048576L, true);
   }

   /**
    * Selects the switch property from the reference's own type, so the same lookup works for
    * whatever type dvpgMor carries.
    */
   private ManagedObjectReference getDvs(ManagedObjectReference dvpgMor) {
      com.vmware.cis.data.api.ResultSet dvsResultSet = this._queryService
            .select(DVPG_DVS_PROPERTY)
            .from(dvpgMor.getType())
            .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL,
                  dvpgMor))
            .fetch();

      // An empty item list or an item with no property values gives null, which callers treat as
      // no switch.
      if (!dvsResultSet.getItems().isEmpty()) {
         com.vmware.cis.data.api.ResourceItem resultItem = dvsResultSet.getItems().get(0);
         if (resultItem != null
               && resultItem.getPropertyValues() != null
               && !resultItem.getPropertyValues().isEmpty()) {
            return (ManagedObjectReference) resultItem.getPropertyValues().get(0);
         }
      }
      return null;
   }
}
