/*
 * Serves port-level model properties of a distributed portgroup: the sorted port list with switch
 * capability flags, a port's effective policies, its traffic filter, a single traffic rule, and
 * port edit data. Each method first resolves the owning switch, because the port queries built by
 * DvsPortsUtil are keyed by switch and port id. The switch comes from a query binding, from a
 * QueryService select on @modelKey, or from a dSwitchUri parameter. Port config is then fetched
 * through the QueryExecutor, and a parser class shapes the result. Calls share no state beyond the
 * three injected services.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.ports;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.ConfigInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy;
import com.vmware.vsphere.client.dvs.api.port.DvsPortData;
import com.vmware.vsphere.client.h5.network.dvportgroup.impl.DvPortgroupParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficFilterParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficRuleModelBuilder;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsPolicyData;
import com.vmware.vsphere.client.h5.network.dvs.ports.DvsPortEditParser;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortPoliciesData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortTrafficFilterModel;
import com.vmware.vsphere.client.h5.network.model.DvsPortsListData;
import com.vmware.vsphere.client.h5.network.util.DvsPortsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Property provider for dvportgroup port properties
 */
public class DvPortgroupPortsPropertyProvider
      implements PropertyProviderBean {

   /**
    * Three query paths are used. The executor runs DvsPortsUtil query specs, the query service
    * runs ad hoc selects on portgroup properties, and the binding service fills annotated binding
    * classes.
    */
   private final QueryExecutor _queryExecutor;
   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;

   public DvPortgroupPortsPropertyProvider(
         QueryExecutor queryExecutor, QueryService queryService, QueryBindingService queryBindingService) {
      _queryExecutor = queryExecutor;
      _queryService = queryService;
      _queryBindingService = queryBindingService;
   }

   private static final String DVPG_DVS = "config.distributedVirtualSwitch";

   private static final String DVPG_TRAFFIC_FILTER_OVERRIDE_ALLOWED =
         "config.policy.trafficFilterOverrideAllowed";

   @ModelMetadata(
         type = "DistributedVirtualPortgroup",
         propertyNamespace = "dvportgroupports",
         property = "portsViewData")
   public DvsPortsListData getPortsViewData(ManagedObjectReference dvpgMor) throws Exception {
      // One binding fetch supplies the switch reference plus two switch capabilities through its
      // relationship, so the switch needs no separate query.
      DvPortgroupPortsViewData portsViewData =
            _queryBindingService.prepare(DvPortgroupPortsViewData.class).fetch(dvpgMor);

      ResultSet resultSet =
            _queryExecutor.getData(DvsPortsUtil.buildDvportgroupPortsQuerySpec(dvpgMor, portsViewData.dvsRef));

      List<DvsPortData> ports = new ArrayList<>();
      // A null result set or a null item array yields an empty port list, not null.
      if (resultSet != null && resultSet.items != null) {
         for (ResultItem item : resultSet.items) {
            ports.add(DvsPortsUtil.parsePortsData(item));
         }
      }

      DvsPortsListData data = new DvsPortsListData();
      data.dvsMor = portsViewData.dvsRef;
      data.isNetworkOffloadEnabled =
            portsViewData.isNetworkOffloadsEnabled != null ? portsViewData.isNetworkOffloadsEnabled : false;
      // This parses as (not offloaded && supported != null) ? supported : false, so an
      // offload-enabled switch always reports traffic filtering as unsupported. For example,
      // offload false with support true gives true, while offload true gives false whatever the
      // support value.
      data.portTrafficFilterSupported = !data.isNetworkOffloadEnabled && portsViewData.trafficFilterSupported != null
            ? portsViewData.trafficFilterSupported : false;
      data.ports = DvsPortsUtil.sortDvsPortsData(ports);
      return data;
   }

   @ModelMetadata(
         type = "DistributedVirtualPortgroup",
         propertyNamespace = "dvportgroupport",
         property = "portPoliciesData")
   public PortPolicy getPortPoliciesData(ManagedObjectReference dvpgMor, String portId) throws Exception {
      DvsPortPoliciesData dvsPortPoliciesData = new DvsPortPoliciesData();

      // get dvpg data
      ManagedObjectReference dvsMor = null;
      // Selected columns come back in select order, so index 0 is isUplinkPortgroup and index 1 is
      // the switch reference. Reordering the select arguments means changing the indices below.
      com.vmware.cis.data.api.ResultSet dvpgResultSet =
            _queryService.select("isUplinkPortgroup", DVPG_DVS)
                  .from(DistributedVirtualPortgroup.class.getSimpleName())
                  .where(new PropertyPredicate(
                        "@modelKey",
                        ComparisonOperator.EQUAL, dvpgMor))
                  .fetch();
      if (dvpgResultSet != null && dvpgResultSet.getItems() != null) {
         ResourceItem dvpgResultSetItems = dvpgResultSet.getItems().get(0);
         dvsPortPoliciesData.isUplink = (Boolean) dvpgResultSetItems.getPropertyValues().get(0);
         dvsMor = (ManagedObjectReference) dvpgResultSetItems.getPropertyValues().get(1);
      }

      ResultSet portSettingResultSet =
            _queryExecutor.getData(DvsPortsUtil.buildDvsPortsPoliciesQuerySpec(dvsMor, portId));
      if (portSettingResultSet != null && portSettingResultSet.items != null) {
         // Each item that has properties overwrites portSetting, so when several items come back
         // the last one wins. Property 0 is read as the port's ConfigInfo.
         for (ResultItem item : portSettingResultSet.items) {
            if (item != null && !ArrayUtils.isEmpty(item.properties)) {
               ConfigInfo configInfo = (ConfigInfo) item.properties[0].value;
               dvsPortPoliciesData.portSetting = configInfo.setting;
            }
         }
      }

      // Switch-wide policy data is combined with the port setting and the uplink flag so the
      // parser can build the port policy view.
      dvsPortPoliciesData.dvsPolicyData =
            _queryBindingService.prepare(DvsPolicyData.class).fetch(dvsMor);

      PortPolicy portPolicy = DvPortgroupParser.getPortPolicy(dvsPortPoliciesData);
      return portPolicy;
   }

   @ModelMetadata(
      type = "DistributedVirtualPortgroup",
      propertyNamespace = "dvportgroupport",
      property = "portTrafficFilterData")
   public DvsPortTrafficFilterModel getDvpgPortTrafficFilterData(
         ManagedObjectReference dvpgRef, String portId) throws Exception {

      ManagedObjectReference dvsMor = null;
      boolean isTrafficFilterOverrideEnabled = false;
      // Here the switch reference is column 0 and the override flag is column 1, the reverse of
      // the select order in getPortPoliciesData.
      com.vmware.cis.data.api.ResultSet dvpgResultSet =
            _queryService.select(DVPG_DVS, DVPG_TRAFFIC_FILTER_OVERRIDE_ALLOWED)
                  .from(DistributedVirtualPortgroup.class.getSimpleName())
                  .where(new PropertyPredicate(
                        "@modelKey",
                        ComparisonOperator.EQUAL, dvpgRef))
                  .fetch();
      if (dvpgResultSet != null && dvpgResultSet.getItems() != null) {
         ResourceItem dvpgResultSetItems = dvpgResultSet.getItems().get(0);
         dvsMor = (ManagedObjectReference) dvpgResultSetItems.getPropertyValues().get(0);
         isTrafficFilterOverrideEnabled = (Boolean) dvpgResultSetItems.getPropertyValues().get(1);
      }

      // A null filter policy comes back when the switch or the port id is missing. The parser
      // receives it together with the override flag.
      FilterPolicy portFilterPolicy = getPortTrafficFilterPolicy(dvsMor, portId);
      DvsPortTrafficFilterModel portTrafficFilterModel =
            DvpgTrafficFilterParser.getTrafficFilterPolicyForPort(portFilterPolicy, isTrafficFilterOverrideEnabled);
      return portTrafficFilterModel;
   }

   @ModelMetadata(
      type = "DistributedVirtualPortgroup",
      propertyNamespace = "dvportgroupport",
      property = "portEditTrafficRuleData")
   public DvpgTrafficRuleModel getEditDvpgPortTrafficFilterData(
         ManagedObjectReference dvpgRef, Map<String, String> portParams) throws Exception {

      // An absent key gives null, and a null or empty portId makes the policy lookup return null.
      String portId = portParams.get("portId");
      String ruleKey = portParams.get("ruleKey");

      com.vmware.cis.data.api.ResultSet dvpgResultSet =
            _queryService.select(DVPG_DVS)
                  .from(DistributedVirtualPortgroup.class.getSimpleName())
                  .where(new PropertyPredicate(
                        "@modelKey",
                        ComparisonOperator.EQUAL, dvpgRef))
                  .fetch();

      ManagedObjectReference dvsRef = null;
      if (dvpgResultSet != null && dvpgResultSet.getItems() != null) {
         ResourceItem dvpgResultSetItems = dvpgResultSet.getItems().get(0);
         dvsRef = (ManagedObjectReference) dvpgResultSetItems.getPropertyValues().get(0);
      }

      FilterPolicy filterPolicy = getPortTrafficFilterPolicy(dvsRef, portId);

      return DvpgTrafficRuleModelBuilder.getTrafficRuleModelByKey(filterPolicy, ruleKey);
   }

   @ModelMetadata(
         type = "DistributedVirtualPortgroup",
         propertyNamespace = "dvportgroupport",
         property = "portEditData")
   public DvsPortEditData getPortEditData(ManagedObjectReference dvpgMor, Map<String, String> portParams) throws Exception {
      String portId = portParams.get("portId");
      // Unlike the other methods, the switch comes from the dSwitchUri parameter rather than from
      // a portgroup query. Portgroup-level data comes from the binding fetched by dvpgMor.
      ManagedObjectReference dvsMor = ManagedObjectUtil.stringToMoref(portParams.get("dSwitchUri"));

      DvsPortEditQueryBinding dvsPortEditQueryBinding =
            _queryBindingService.prepare(DvsPortEditQueryBinding.class)
                  .fetch(dvpgMor);

      ResultSet resultSet = _queryExecutor.getData(DvsPortsUtil.buildDvsPortEditQuerySpec(dvsMor, portId));
      return DvsPortEditParser.getPortEditData(dvsPortEditQueryBinding, resultSet, dvsMor);
   }

   /**
    * Returns the filter policy of the first result item whose ConfigInfo has a non-null setting.
    * It returns null when the switch is null, when the port id is null or empty, or when no item
    * qualifies. The setting's filterPolicy may itself be null.
    */
   private FilterPolicy getPortTrafficFilterPolicy(ManagedObjectReference dvsMor, String portId) throws Exception {

      if (dvsMor == null || StringUtils.isEmpty(portId)) {
         return null;
      }

      ResultSet portSettingResultSet =
            _queryExecutor.getData(DvsPortsUtil.buildDvsPortsPoliciesQuerySpec(dvsMor, portId));
      if (portSettingResultSet != null && portSettingResultSet.items != null) {
         for (ResultItem item : portSettingResultSet.items) {
            if (item != null && !ArrayUtils.isEmpty(item.properties)) {
               ConfigInfo configInfo = (ConfigInfo) item.properties[0].value;
               if (configInfo.setting != null) {
                  return configInfo.setting.filterPolicy;
               }
            }
         }
      }
      return null;
   }
}
