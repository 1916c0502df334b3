/*
 * Builds data-service queries for the distributed virtual ports of a switch and turns each
 * returned ResultItem into a list-view row (DvsPortData) or an edit-dialog model
 * (DvsPortEditData). Each public build method fills a DistributedVirtualPortFilterSpec with the
 * switch, plus a portgroup, a single port key or a count cap, and hands it with a list of property
 * names to buildPortQuerySpec. The parse methods expect results of those queries. They first copy
 * the item's properties into a map by name and then switch on each name, so a property that was
 * not requested leaves its field unset. sortDvsPortsData orders list rows by port key and returns
 * them as an array.
 */
package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vsphere.client.dvs.api.port.DvsPortData;
import com.vmware.vsphere.client.dvs.api.spec.DistributedVirtualPortFilterSpec;
import com.vmware.vsphere.client.dvs.api.spec.GenericVlanSpec;
import com.vmware.vsphere.client.h5.network.NumericRangeUtil;
import com.vmware.vsphere.client.h5.network.VlanUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.DvPortgroupPolicyParser;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortMacLearningPolicyModel;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortMiscPolicyModel;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortMonitoringPolicyModel;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortPropertiesModel;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortPropertiesModel.NetworkResourcePoolData;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortTrafficShapingPolicyModel;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortVlanPolicyModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for dvswitch stuff
 */
public class DvsPortsUtil {

   /**
    * MAC string that parsePortsData treats as no address: a port reporting exactly this value gets
    * a null mac instead of the string.
    */
   private static final String EMPTY_MAC = "00:00:00:00:00:00";

   // dvport properties
   private static final String DVPORT_ENTITY_TYPE = "DVPort";
   /**
    * Besides being a fetched property, this is also the property that carries the filter parameter
    * in buildPortQuerySpec.
    */
   private static final String DVPORT_KEY = "key";
   private static final String EXTERNAL_ID = "externalId";
   private static final String SEGMENT_PORT_ID = "segmentPortId";
   private static final String IS_NSX_PORT = "isNsxPort";
   private static final String DVPORT_NAME = "name";
   private static final String DVPORT_CONFIG = "config";
   /**
    * connectedEntityName and connectee are always read together in parsePortsData, whichever of
    * the two names the loop reaches first.
    */
   private static final String DVPORT_CONN_ENTITY = "connectedEntityName";
   private static final String DVPORT_CONNECTEE = "connectee";
   private static final String DVPORT_MAC = "macAddress";
   private static final String DVPORT_PGKEY = "portgroupKey";
   private static final String DVPORT_PGNAME = "portgroupName";
   private static final String DVPORT_PORTSTATE = "portState";
   private static final String DVPORT_VLAN = "vlanInfo";
   private static final String DVPORT_LAG_NAME = "lagName";
   private static final String DVPORT_PROXYHOST = "proxyHostName";
   private static final String DVPORT_STATE = "state";
   /**
    * Result cap set only by buildDvsPortsQuerySpec; the portgroup query sets no cap, and the
    * single-port queries are narrowed by key instead.
    */
   private static final Integer MAX_PORT_COUNT = 2000;

   /**
    * Fills a list-view row from one port result. Properties are gathered into a map first so that
    * a field needing two properties (the connectee and its name) can read both whatever order they
    * arrive in. A null item or null property array yields an empty DvsPortData. Values are cast
    * directly, so a property of an unexpected type throws ClassCastException.
    */
   public static DvsPortData parsePortsData(ResultItem ri) {
      DvsPortData portData = new DvsPortData();

      Map<String, Object> portProperties = new HashMap<>();
      if (ri != null && ri.properties != null) {
         for (PropertyValue prop : ri.properties) {
            portProperties.put(prop.propertyName, prop.value);
         }
      }
      // sets data into the object
      for (String key : portProperties.keySet()) {
         switch (key) {
         case DVPORT_KEY:
            portData.portId = (String) getPropertyValue(key, portProperties);
            break;
         case EXTERNAL_ID:
            portData.vifId = (String) getPropertyValue(key, portProperties);
            break;
         case SEGMENT_PORT_ID:
            portData.segmentPortId = (String) getPropertyValue(key, portProperties);
            break;
         case IS_NSX_PORT:
            portData.isNsxPort = (Boolean) getPropertyValue(key, portProperties);
            break;
         case DVPORT_NAME:
            portData.name = (String) getPropertyValue(key, portProperties);
            break;
         case DVPORT_CONFIG:
            DistributedVirtualPort.ConfigInfo configInfo =
                  (DistributedVirtualPort.ConfigInfo) getPropertyValue(key, portProperties);
            // Only the description is taken from the config for the list view.
            portData.description = configInfo.description;
            break;
         case DVPORT_CONN_ENTITY:
         // Both names fall through to one branch that reads both values from the map. When both
         // are present the branch runs twice and writes the same result each time.
         case DVPORT_CONNECTEE:
            PortConnectee connectee = (PortConnectee) getPropertyValue(DVPORT_CONNECTEE, portProperties);
            String connecteeName = (String) getPropertyValue(DVPORT_CONN_ENTITY, portProperties);
            if (connectee != null) {
               // For a VM vNIC the connectee's display name is shown; for any other connectee type
               // its nicKey is shown. valueOf throws IllegalArgumentException for a type string
               // that matches no ConnecteeType constant.
               if (PortConnectee.ConnecteeType.vmVnic.equals(PortConnectee.ConnecteeType.valueOf(connectee.type))) {
                  portData.connectedEntity = connecteeName;
               } else {
                  portData.connectedEntity = connectee.nicKey;
               }
               // The type is recorded whichever name was chosen, so the view can tell what kind of
               // entity the name refers to.
               portData.connectedEntityType = connectee.type;
            }
            break;
         case DVPORT_LAG_NAME:
            portData.lagName = (String) getPropertyValue(key, portProperties);
            break;
         case DVPORT_PROXYHOST:
            portData.host = (String) getPropertyValue(key, portProperties);
            break;
         case DVPORT_MAC:
            String macAddress = (String) getPropertyValue(key, portProperties);
            portData.mac = EMPTY_MAC.equals(macAddress) ? null : macAddress;
            break;
         case DVPORT_PGKEY:
            portData.portgroupKey = (String) getPropertyValue(key, portProperties);
            break;
         case DVPORT_PGNAME:
            portData.portgroup = (String) getPropertyValue(key, portProperties);
            break;
         case DVPORT_PORTSTATE:
            portData.state = (String) getPropertyValue(key, portProperties);
            break;
         case DVPORT_VLAN:
            GenericVlanSpec vlanSpec = (GenericVlanSpec) getPropertyValue(key, portProperties);
            if (vlanSpec != null) {
               // The VLAN text is derived from the spec plus its single matching PVLAN map entry.
               // That entry is wrapped in a one-element array, which serves as the lookup table
               // for getVlanIdBySpec.
               portData.vlan =
                     NetworkUtil.getVlanIdBySpec(vlanSpec.vlanSpec, new PvlanMapEntry[] { vlanSpec.matchingPvlanMapEntry});
            }
            break;
         }
      }
      return portData;
   }

   /**
    * Builds the edit-dialog model for one port from name, config and vlanInfo, the properties
    * requested by buildDvsPortEditQuerySpec. The properties model is created up front because both
    * the name case and the config case write into it. Policy fields are filled only when the
    * config's setting is a VmwarePortConfigPolicy, and the VLAN policy only when vlanInfo is
    * non-null; otherwise they stay null.
    */
   public static DvsPortEditData parsePortEditData(ResultItem ri) {
      DvsPortEditData dvsPortEditData = new DvsPortEditData();
      dvsPortEditData.properties = new DvsPortPropertiesModel();

      Map<String, Object> portProperties = new HashMap<String, Object>();
      if (ri != null && ri.properties != null) {
         for (PropertyValue prop : ri.properties) {
            portProperties.put(prop.propertyName, prop.value);
         }
      }

      // sets data into the object
      for (String key : portProperties.keySet()) {
         switch (key) {
         case DVPORT_NAME:
            dvsPortEditData.properties.name = (String) getPropertyValue(key, portProperties);
            break;
         case DVPORT_CONFIG:
            DistributedVirtualPort.ConfigInfo configInfo =
                  (DistributedVirtualPort.ConfigInfo) getPropertyValue(key, portProperties);
            dvsPortEditData.properties.description = configInfo.description;
            dvsPortEditData.configVersion = configInfo.configVersion;

            // A setting of any other type leaves every policy field of the model unset.
            if (configInfo.setting != null && configInfo.setting instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) {
               VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy vmwarePolicy =
                     (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) configInfo.setting;

               // Security and uplink teaming policies are passed through unchanged. The others are
               // converted into UI models by the helpers below; the monitoring, misc,
               // resource-pool and MAC-learning helpers return an empty model when their source
               // value is null.
               dvsPortEditData.securityPolicy = vmwarePolicy.getSecurityPolicy();
               dvsPortEditData.macLearningPolicy = getMacLearningPolicy(vmwarePolicy);
               dvsPortEditData.trafficShapingPolicy = getTrafficShapingPolicyModel(vmwarePolicy);
               dvsPortEditData.uplinkPortTeamingPolicy = vmwarePolicy.getUplinkTeamingPolicy();
               dvsPortEditData.monitoringPolicy = getMonitoringPolicy(vmwarePolicy);
               dvsPortEditData.miscPolicy = getMiscPolicy(vmwarePolicy);
               dvsPortEditData.properties.selectedResourcePool = getNetworkResourcePool(vmwarePolicy);
            }
            break;
         case DVPORT_VLAN:
            GenericVlanSpec genericVlanSpec = (GenericVlanSpec) getPropertyValue(key, portProperties);
            if (genericVlanSpec != null) {
               dvsPortEditData.vlanPolicy = getDvsPortVlanPolicy(genericVlanSpec);
               // The override flag is the negation of inherited: true means the port sets its own
               // VLAN rather than inheriting it.
               dvsPortEditData.vlanPolicy.isVlanPolicyOverrided = !genericVlanSpec.vlanSpec.inherited;
            }
            break;
         }
      }
      return dvsPortEditData;
   }

   /**
    * Builds the QuerySpec for retrieving DvPortgroup's dvports
    */
   public static QuerySpec buildDvportgroupPortsQuerySpec(ManagedObjectReference dvpgMor,
         ManagedObjectReference dvsMor) {

      // The filter names the switch and the single portgroup to list. Unlike
      // buildDvsPortsQuerySpec, no maxPortCount is set here.
      DistributedVirtualPortFilterSpec filterSpec = new DistributedVirtualPortFilterSpec();
      filterSpec.portCriteria = new PortCriteria();
      filterSpec.dvs = dvsMor;
      filterSpec.portgroups = new ManagedObjectReference[] { dvpgMor };

      return buildPortQuerySpec(filterSpec, getPortsListViewPropertyData());
   }

   /**
    * Builds the QuerySpec for retrieving a single dvport of the switch for the switch diagram
    */
   public static QuerySpec buildSwitchDiagramPortQuerySpec(ManagedObjectReference dvsMor, String dvsPortKey) {

      // Narrows to one port key and asks only for the five fields the diagram shows.
      DistributedVirtualPortFilterSpec filterSpec = new DistributedVirtualPortFilterSpec();
      filterSpec.portCriteria = new PortCriteria();
      filterSpec.dvs = dvsMor;
      filterSpec.portCriteria.portKey = new String[] { dvsPortKey };

      return buildPortQuerySpec(filterSpec, new String[] {DVPORT_NAME, DVPORT_KEY, DVPORT_CONFIG, DVPORT_PORTSTATE,
            DVPORT_MAC});
   }

   /**
    * Lists every port of the switch with the list-view properties, capped at MAX_PORT_COUNT
    * results.
    */
   public static QuerySpec buildDvsPortsQuerySpec(ManagedObjectReference dvsMor) {
      DistributedVirtualPortFilterSpec filterSpec = new DistributedVirtualPortFilterSpec();
      filterSpec.portCriteria = new PortCriteria();
      filterSpec.dvs = dvsMor;
      filterSpec.maxPortCount = MAX_PORT_COUNT;

      return buildPortQuerySpec(filterSpec, getPortsListViewPropertyData());
   }

   /**
    * Fetches only the config of one port; its setting holds that port's policies.
    */
   public static QuerySpec buildDvsPortsPoliciesQuerySpec(ManagedObjectReference dvsMor, String dvsPortKey) {
      DistributedVirtualPortFilterSpec filterSpec = new DistributedVirtualPortFilterSpec();
      filterSpec.portCriteria = new PortCriteria();
      filterSpec.dvs = dvsMor;
      filterSpec.portCriteria.portKey = new String[] { dvsPortKey };

      return buildPortQuerySpec(filterSpec, new String[] { DVPORT_CONFIG});
   }

   /**
    * Fetches only the runtime state property of one port, which is distinct from the portState
    * shown in the list.
    */
   public static QuerySpec buildDvsPortsStatisticsQuerySpec(ManagedObjectReference dvsMor, String dvsPortKey) {
      DistributedVirtualPortFilterSpec filterSpec = new DistributedVirtualPortFilterSpec();
      filterSpec.portCriteria = new PortCriteria();
      filterSpec.dvs = dvsMor;
      filterSpec.portCriteria.portKey = new String[] { dvsPortKey };

      return buildPortQuerySpec(filterSpec, new String[] { DVPORT_STATE});
   }

   /**
    * Requests name, config and vlanInfo for one port, the set that parsePortEditData reads.
    */
   public static QuerySpec buildDvsPortEditQuerySpec(ManagedObjectReference dvsMor, String dvsPortKey) {
      DistributedVirtualPortFilterSpec filterSpec = new DistributedVirtualPortFilterSpec();
      filterSpec.portCriteria = new PortCriteria();
      filterSpec.dvs = dvsMor;
      filterSpec.portCriteria.portKey = new String[] { dvsPortKey };

      return buildPortQuerySpec(filterSpec, getPortEditPropertyData());
   }

   /**
    * Sorts the List and Changes it to array
    */
   public static DvsPortData[] sortDvsPortsData(List<DvsPortData> ports) {

      // Sorts in place, so the caller's list is reordered as well. Null keys go last, numeric keys
      // come first in numeric order, and non-numeric keys follow in string order. Example: keys
      // [null, "b", "10", "2"] sort to ["2", "10", "b", null], because "2" and "10" compare as 2 <
      // 10 rather than as strings.
      Collections.sort(ports, new Comparator<DvsPortData>() {

         @Override
         public int compare(DvsPortData firstPort, DvsPortData secondPort) {
            if (firstPort.portId == null) {
               return 1;
            } else if (secondPort.portId == null) {
               return -1;
            }

            boolean firstPortIdIsNum = tryParseInt(firstPort.portId);
            boolean secondPortIdIsNum = tryParseInt(secondPort.portId);

            if (firstPortIdIsNum && secondPortIdIsNum) {
               Integer firstPortId = Integer.parseInt(firstPort.portId);
               Integer secondPortId = Integer.parseInt(secondPort.portId);
               return firstPortId.compareTo(secondPortId);
            } else if (firstPortIdIsNum) {
               return -1;
            } else if (secondPortIdIsNum) {
               return 1;
            }
            return firstPort.portId.compareTo(secondPort.portId);
         }
      });

      // The array is sized to the list, so toArray fills it directly instead of allocating another
      // one.
      return ports.toArray(new DvsPortData[ports.size()]);
   }

   /**
    * Copies the VLAN value that matches the spec's concrete type: a single id, trunk ranges or a
    * private VLAN id. Trunk ranges are kept both as numeric ranges and as a NumericRangeUtil
    * string. Any other spec type sets only vlanType.
    */
   private static DvsPortVlanPolicyModel getDvsPortVlanPolicy(GenericVlanSpec genericVlanSpec) {
      DvsPortVlanPolicyModel vlanPolicyModel = new DvsPortVlanPolicyModel();

      vlanPolicyModel.vlanType = VlanUtil.getVlanType(genericVlanSpec.vlanSpec);
      if (genericVlanSpec.vlanSpec instanceof VlanIdSpec) {
         vlanPolicyModel.vlanId = ((VlanIdSpec) genericVlanSpec.vlanSpec).vlanId;
      } else if (genericVlanSpec.vlanSpec instanceof TrunkVlanSpec) {
         NumericRange[] trunkRanges = ((TrunkVlanSpec) genericVlanSpec.vlanSpec).vlanId;
         vlanPolicyModel.vlanTrunkRanges = NumericRangeUtil.asString(trunkRanges);
         vlanPolicyModel.vlanTrunkNumericRanges = trunkRanges;
      } else if (genericVlanSpec.vlanSpec instanceof PvlanSpec) {
         vlanPolicyModel.pvlanId = ((PvlanSpec) genericVlanSpec.vlanSpec).pvlanId;
      }

      return vlanPolicyModel;
   }

   /**
    * Converts inbound and outbound shaping through DvPortgroupPolicyParser. Each overridden flag
    * is true only when that policy exists and is not inherited, so a missing policy counts as
    * inherited.
    */
   private static DvsPortTrafficShapingPolicyModel getTrafficShapingPolicyModel(VmwarePortConfigPolicy vmwarePolicy) {
      DvsPortTrafficShapingPolicyModel trafficShapingPolicy = new DvsPortTrafficShapingPolicyModel();
      trafficShapingPolicy.inShapingPolicy =
            DvPortgroupPolicyParser.getTrafficShapingPolicy(vmwarePolicy.inShapingPolicy);
      trafficShapingPolicy.outShapingPolicy =
            DvPortgroupPolicyParser.getTrafficShapingPolicy(vmwarePolicy.outShapingPolicy);

      trafficShapingPolicy.inShapingOverrided =
            vmwarePolicy.inShapingPolicy != null && !vmwarePolicy.inShapingPolicy.inherited;
      trafficShapingPolicy.outShapingOverrided =
            vmwarePolicy.outShapingPolicy != null && !vmwarePolicy.outShapingPolicy.inherited;

      return trafficShapingPolicy;
   }

   /**
    * IPFIX enablement and its override flag both keep the model's defaults when ipfixEnabled is
    * absent.
    */
   private static DvsPortMonitoringPolicyModel getMonitoringPolicy(VmwarePortConfigPolicy vmwarePolicy) {
      DvsPortMonitoringPolicyModel monitoringPolicy = new DvsPortMonitoringPolicyModel();
      if (vmwarePolicy.ipfixEnabled != null) {
         monitoringPolicy.ipfixEnabled = vmwarePolicy.ipfixEnabled.getValue();
         monitoringPolicy.ipfixOverrided = !vmwarePolicy.ipfixEnabled.inherited;
      }
      return monitoringPolicy;
   }

   /**
    * Same pattern for the blocked setting: the value and its override flag are copied only when
    * the policy is present.
    */
   private static DvsPortMiscPolicyModel getMiscPolicy(VmwarePortConfigPolicy vmwarePolicy) {
      DvsPortMiscPolicyModel miscPolicy = new DvsPortMiscPolicyModel();
      if (vmwarePolicy.blocked != null) {
         miscPolicy.arePortsBlocked = vmwarePolicy.blocked.getValue();
         miscPolicy.blockPortsOverrided = !vmwarePolicy.blocked.inherited;
      }
      return miscPolicy;
   }

   /**
    * The resource pool key and its override flag are copied only when networkResourcePoolKey is
    * present.
    */
   private static NetworkResourcePoolData getNetworkResourcePool(VmwarePortConfigPolicy vmwarePolicy) {
      NetworkResourcePoolData networkResourcePoolData = new NetworkResourcePoolData();
      if (vmwarePolicy.networkResourcePoolKey != null) {
         networkResourcePoolData.key = vmwarePolicy.networkResourcePoolKey.getValue();
         networkResourcePoolData.overrided = !vmwarePolicy.networkResourcePoolKey.inherited;
      }
      return networkResourcePoolData;
   }

   /**
    * MAC management fields are copied only when both macManagementPolicy and its macLearningPolicy
    * exist. If macLearningPolicy is null, the promiscuous, MAC-changes and forged-transmits
    * settings are not copied either. The override flag comes from the inherited flag of
    * macManagementPolicy as a whole.
    */
   private static DvsPortMacLearningPolicyModel getMacLearningPolicy(VmwarePortConfigPolicy vmwarePolicy) {

      DvsPortMacLearningPolicyModel macLearningPolicy = new DvsPortMacLearningPolicyModel();
      if (vmwarePolicy.macManagementPolicy != null && vmwarePolicy.macManagementPolicy.macLearningPolicy != null) {

         macLearningPolicy.macLearningOverride = !vmwarePolicy.macManagementPolicy.inherited;
         macLearningPolicy.allowPromiscuous = vmwarePolicy.macManagementPolicy.allowPromiscuous;
         macLearningPolicy.macChanges = vmwarePolicy.macManagementPolicy.macChanges;
         macLearningPolicy.forgedTransmits = vmwarePolicy.macManagementPolicy.forgedTransmits;
         macLearningPolicy.macLearningEnabled = vmwarePolicy.macManagementPolicy.macLearningPolicy.enabled;

         // Each of these three optional fields is assigned only when non-null, so the model's own
         // defaults remain otherwise.
         if (vmwarePolicy.macManagementPolicy.macLearningPolicy.allowUnicastFlooding != null) {
            macLearningPolicy.allowUnicastFlooding =
                  vmwarePolicy.macManagementPolicy.macLearningPolicy.allowUnicastFlooding;
         }

         if (vmwarePolicy.macManagementPolicy.macLearningPolicy.limit != null) {
            macLearningPolicy.limit = vmwarePolicy.macManagementPolicy.macLearningPolicy.limit;
         }

         if (vmwarePolicy.macManagementPolicy.macLearningPolicy.limitPolicy != null) {
            macLearningPolicy.limitPolicy = vmwarePolicy.macManagementPolicy.macLearningPolicy.limitPolicy;

         }
      }

      return macLearningPolicy;
   }

   /**
    * Returns true only when the whole string parses as a decimal int. For example, "12" and "-3"
    * pass, but "12a" fails, and so does "3000000000" because it exceeds the int range.
    * Integer.parseInt also throws NumberFormatException for null, so null yields false.
    */
   private static boolean tryParseInt(String input) {
      try {
         Integer.parseInt(input);
         return true;
      } catch (NumberFormatException e) {
         // Nothing to do
      }
      return false;
   }

   /**
    * Builds the querySpec for DVPort entities matching the given filter.
    *
    * @param filterSpec
    *           the dvport filter passed as parameter of the key property
    * @param propertyData
    *           the dvport properties to retrieve
    */
   private static QuerySpec buildPortQuerySpec(DistributedVirtualPortFilterSpec filterSpec, String[] propertyData) {
      // The query targets DVPort entities. The filter becomes the parameter of the key property,
      // so the data service returns only the ports that match it, each carrying the requested
      // property names.
      com.vmware.vise.data.Constraint constraint = new com.vmware.vise.data.Constraint();
      constraint.targetType = DVPORT_ENTITY_TYPE;

      ParameterSpec parameterSpec = new ParameterSpec();
      parameterSpec.propertyName = DVPORT_KEY;
      parameterSpec.parameter = filterSpec;

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = propertyData;
      propertySpec.parameters = new ParameterSpec[] { parameterSpec };
      propertySpec.type = DVPORT_ENTITY_TYPE;

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;
      resourceSpec.propertySpecs = new PropertySpec[] { propertySpec};

      QuerySpec qs = new QuerySpec();
      qs.resourceSpec = resourceSpec;
      // The ResultSpec is left empty, and every query built here carries the same fixed name.
      qs.resultSpec = new ResultSpec();
      qs.name = "H5CustomPortBrowserQuery";
      return qs;
   }

   /**
    * Covers all fifteen names that parsePortsData handles, including both connectee names, which
    * that method needs together.
    */
   private static String[] getPortsListViewPropertyData() {
      return new String[] { DVPORT_KEY, EXTERNAL_ID, SEGMENT_PORT_ID, IS_NSX_PORT, DVPORT_NAME,
            DVPORT_CONFIG, DVPORT_CONN_ENTITY, DVPORT_MAC, DVPORT_PGKEY, DVPORT_PGNAME,
            DVPORT_PORTSTATE, DVPORT_VLAN, DVPORT_CONNECTEE, DVPORT_LAG_NAME, DVPORT_PROXYHOST };
   }

   /**
    * Matches the three cases that parsePortEditData handles.
    */
   private static String[] getPortEditPropertyData() {
      return new String[] {DVPORT_NAME, DVPORT_CONFIG, DVPORT_VLAN};
   }

   /**
    * The cast is unchecked here. The real type check happens at the caller's cast on the returned
    * value, and a missing key returns null.
    */
   @SuppressWarnings("unchecked")
   private static <T> T getPropertyValue(String key, Map<String, Object> properties) {
      Object value = properties.get(key);
      T castedValue = (T) value;
      return castedValue;
   }
}
