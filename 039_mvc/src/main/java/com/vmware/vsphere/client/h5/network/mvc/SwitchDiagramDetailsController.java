/*
 * Spring MVC controller under "/switchDiagramDetails" that returns the detail data behind a switch
 * diagram: VMkernel adapters, distributed port groups, physical adapters, host port groups, LAGs
 * and VM network adapters. Each handler turns string object ids into ManagedObjectReferences
 * through ObjectReferenceService. It then asks QueryService for one or two properties of the
 * object whose "@modelKey" equals that reference, often with a "/@param" predicate carrying the
 * item key, and unpacks only the first ResourceItem through the two private extract helpers. The
 * VM handler also loads the VM's devices through QueryBindingService, finds the adapter and its
 * distributed port key, and builds the adapter model with help from SwitchDiagramService. The four
 * injected services are the only shared state; they are set once in the constructor, and handlers
 * return null values or empty models when a lookup finds nothing.
 */
package com.vmware.vsphere.client.h5.network.mvc;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.NetworkResourceControlVersion;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard.DistributedVirtualPortBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCardOption;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard.SriovBackingInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupDetailsData;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupProperties;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.dvs.api.port.DvsPortData;
import com.vmware.vsphere.client.dvs.api.switchdiagram.SwitchDiagramService;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.details.VmVnicAdapterDetails;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.details.VmVnicModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.details.VmVnicResourceAllocationModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.details.VmkernelAdapterDetails;
import com.vmware.vsphere.client.h5.network.mvc.model.SwitchDiagramVmVnicModel;
import com.vmware.vsphere.client.network.host.api.HostPnicDetailsItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/switchDiagramDetails")
public class SwitchDiagramDetailsController {
   private static final String PNIC_DETAILS = "pnic:physicalAdapterItemDetails";

   private static final String PORTGROUP_DETAILS = "virtualswitch:portGroupPropertyViewData";

   private static final String SWITCH_DIAGRAM_PORT_DATA = "dvsport:switchDiagramPortData";

   private static final String VIRTUAL_ADAPTER_DETAILS_DATA = "vnic:virtualAdapterDetailsData";

   private static final String LACP_GROUP_CONFIG = "config.lacpGroupConfig";

   private static final String NIOC_API_VERSION = "config.networkResourceControlVersion";

   private static final String PORTGROUP_PROPERTIES = "dvpg:dvPortgroupProperties";

   private static final String PORTGROUP_POLICIES = "dvpg:dvPortgroupPolicies";

   /**
    * Injected through the constructor and never reassigned, so handlers only read them.
    */
   private final ObjectReferenceService _objectReferenceService;
   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;
   private final SwitchDiagramService _switchDiagramService;

   public SwitchDiagramDetailsController(
         ObjectReferenceService objectReferenceService,
         QueryBindingService queryBindingService,
         QueryService queryService,
         SwitchDiagramService switchDiagramService) {

      _objectReferenceService = objectReferenceService;
      _queryBindingService = queryBindingService;
      _queryService = queryService;
      _switchDiagramService = switchDiagramService;
   }

   /**
    * Host id and vmk name are required, while the switch id and port key are optional; the switch
    * port is looked up only when both optional values are given, otherwise its slot in the result
    * stays null.
    */
   @RequestMapping(value = "/vmk", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody
   VmkernelAdapterDetails getVmkernelAdapterDetailsData(
         @RequestParam(value ="targetDvsId", required = false) String targetDvsId,
         @RequestParam(value = "targetHostId", required = true) String targetHostId,
         @RequestParam(value = "vmk", required = true) String vmk,
         // We need port (uuid) to get the dvs port details
         @RequestParam(value = "port", required = false) String port) {

      ManagedObjectReference targetDvsRef = null;
      if (targetDvsId != null) {
         targetDvsRef = (ManagedObjectReference) _objectReferenceService.getReference(targetDvsId);
      }
      ManagedObjectReference targetHostRef =
            (ManagedObjectReference) _objectReferenceService.getReference(targetHostId);

      DvsPortData dvsPortData = null;
      // Both the switch reference and the port key must be present, because the port query is
      // scoped to that switch and keyed by that port.
      if (targetDvsRef != null && port != null) {
         // Fetch port details
         ResultSet resultSetPort =
               _queryService.select(SWITCH_DIAGRAM_PORT_DATA)
               .from(targetDvsRef.getType())
               .where(LogicalOperator.AND,
                     new PropertyPredicate(SWITCH_DIAGRAM_PORT_DATA + "/@param",
                           ComparisonOperator.EQUAL, port),
                     new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, targetDvsRef))
               .fetch();
         // Only SWITCH_DIAGRAM_PORT_DATA is selected, so the first property value of the first
         // item is the port data.
         dvsPortData = (DvsPortData) extractFirstResult(resultSetPort);
      }

      // Fetch vmk details
      ResultSet resultSetVmk =
            _queryService.select(VIRTUAL_ADAPTER_DETAILS_DATA)
            .from(targetHostRef.getType())
            .where(LogicalOperator.AND,
                  new PropertyPredicate(VIRTUAL_ADAPTER_DETAILS_DATA + "/@param",
                        ComparisonOperator.EQUAL, vmk),
                  new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, targetHostRef))
            .fetch();
      HostNetworkDetailsData hostNetworkDetailsData =
              (HostNetworkDetailsData) extractFirstResult(resultSetVmk);

      // Either argument may be null here: the port data when no switch or port was given, the host
      // data when the vmk query returned nothing.
      return new VmkernelAdapterDetails(hostNetworkDetailsData, dvsPortData);
   }

   /**
    * Boolean.parseBoolean yields true only for "true" in any letter case; any other text, such as
    * "yes" or "1", counts as false, so the port policies are requested.
    */
   @RequestMapping(value = "/dvpg", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody
   DvPortgroupDetailsData getDistributedPortgroupDetailsData(
         @RequestParam("targetObjectId") String targetObjectId,
         @RequestParam("isNsxPortgroup") String isNsxPortgroup) {

      ManagedObjectReference dvpgRef =
            (ManagedObjectReference) _objectReferenceService.getReference(targetObjectId);
      boolean isNsxPg = Boolean.parseBoolean(isNsxPortgroup);
      List<String> properties = new ArrayList<String>();
      properties.add(PORTGROUP_PROPERTIES);
      // We don't need port policies for NSX logical switches
      if (!isNsxPg) {
         properties.add(PORTGROUP_POLICIES);
      }
      // One query selects one or two properties; the result may hold them in any order, so the
      // values are picked by their type below rather than by position.
      ResultSet resultSet =
            _queryService.select(properties)
            .from(dvpgRef.getType())
            .where(
                  new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, dvpgRef))
            .fetch();

      DvPortgroupDetailsData result = new DvPortgroupDetailsData();
      // Values are matched by runtime simple class name; when policies were not selected, no
      // PortPolicy value comes back and result.policies stays null.
      result.properties = (DvPortgroupProperties) extractPropertyValueOfType(
            resultSet, DvPortgroupProperties.class.getSimpleName());
      result.policies = (HostNetworkDetailsData.PortPolicy) extractPropertyValueOfType(
            resultSet, HostNetworkDetailsData.PortPolicy.class.getSimpleName());
      return result;
   }

   @RequestMapping(value = "/pnic", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody
   HostPnicDetailsItem getPhysicalAdapterDetailsData(
         @RequestParam(value = "targetObjectId", required = true) String targetObjectId,
         @RequestParam(value = "pnicDevice", required = true) String pnicDevice) {

      // Unlike the other handlers, this one inlines the first-value extraction and returns early
      // on an empty result set.
      ManagedObjectReference hostRef =
            (ManagedObjectReference) _objectReferenceService.getReference(targetObjectId);

      ResultSet resultSet =
            _queryService.select(PNIC_DETAILS)
            .from(hostRef.getType())
            .where(LogicalOperator.AND,
                  new PropertyPredicate(PNIC_DETAILS + "/@param",
                        ComparisonOperator.EQUAL, pnicDevice),
                  new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, hostRef))
            .fetch();

      // If result is not "empty" and the first item's propertyValue list is
      // not "empty". Get the first item from propertyValues list as the result.
      // resultItem is of type ResourceItem (defined in a DataService)
      if (resultSet.getItems().isEmpty()) {
         // No matching adapter on the host gives a null response body rather than an error.
         return null;
      }
      ResourceItem resultItem = resultSet.getItems().get(0);
      HostPnicDetailsItem result = null;
      // resultItem.getPropertyValues() are all the requested properties
      if (resultItem != null
            && resultItem.getPropertyValues() != null
            && !resultItem.getPropertyValues().isEmpty()) {
         // not need to check for null, since we are selecting only one property
         result = (HostPnicDetailsItem) resultItem.getPropertyValues().get(0);

      }
      return result;
   }

   @RequestMapping(value = "/portgroup", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody
   HostNetworkDetailsData getPortgroupDetailsData(
         @RequestParam(value = "targetObjectId", required = true) String targetObjectId,
         @RequestParam(value = "portgroupKey", required = true) String portgroupKey) {

      ManagedObjectReference hostRef =
            (ManagedObjectReference) _objectReferenceService.getReference(targetObjectId);

      ResultSet resultSet =
            _queryService.select(PORTGROUP_DETAILS)
            .from(hostRef.getType())
            .where(LogicalOperator.AND,
                  new PropertyPredicate(PORTGROUP_DETAILS + "/@param",
                        ComparisonOperator.EQUAL, portgroupKey),
                  new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, hostRef))
            .fetch();

      // Same steps as extractFirstResult: null unless the first item has a non-empty property
      // list.
      HostNetworkDetailsData result = null;
      if (!resultSet.getItems().isEmpty()) {
         ResourceItem resultItem = resultSet.getItems().get(0);
         // resultItem.getPropertyValues() are all the requested properties
         if (resultItem != null
               && resultItem.getPropertyValues() != null
               && !resultItem.getPropertyValues().isEmpty()) {
            // not need to check for null, since we are selecting only one property
            result = (HostNetworkDetailsData) resultItem.getPropertyValues().get(0);
         }
      }
      return result;
   }

   /**
    * Returns the LAG whose key equals lagKey among all LACP groups of the switch, or null when the
    * switch has none or none matches.
    */
   @RequestMapping(value = "/lag", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody
   LacpGroupConfig getLagDetailsData(
         @RequestParam(value = "targetDvsId", required = true) String targetDvsId,
         @RequestParam(value = "lagKey", required = true) String lagKey) {

      ManagedObjectReference dvsRef =
            (ManagedObjectReference) _objectReferenceService.getReference(targetDvsId);

      ResultSet resultSet =
            _queryService.select(LACP_GROUP_CONFIG)
            .from(dvsRef.getType())
            .where(
                  new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, dvsRef))
            .fetch();

      // The single selected property is the switch's whole LACP group array; ArrayUtils.isNotEmpty
      // below treats a null array and a zero-length array alike.
      LacpGroupConfig[] lacpGroupConfig =
              (LacpGroupConfig[]) extractFirstResult(resultSet);

      LacpGroupConfig result = null;
      if (ArrayUtils.isNotEmpty(lacpGroupConfig)) {

         // The loop does not stop at a match, so if two entries share a key the later one wins;
         // for keys ["a","b","a"] and lagKey "a" the third entry is returned. Null entries and
         // entries with a null key are skipped, because Objects.equals only matches a null key to
         // a null lagKey.
         for (LacpGroupConfig lag : lacpGroupConfig) {
            if (lag != null && Objects.equals(lag.key, lagKey)) {
               result = lag;
            }
         }
      }
      return result;
   }

   /**
    * virtualDeviceKey is bound as an int, so a missing or non-numeric value fails the request
    * before this method runs.
    */
   @RequestMapping(value = "/vm", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody
   VmVnicAdapterDetails getVmAdapterDetailsData(
         @RequestParam(value = "targetVmId", required = true) String targetVmId,
         @RequestParam(value ="targetDvsId", required = false) String targetDvsId,
         @RequestParam(value = "virtualDeviceKey", required = true) int virtualDeviceKey) {

      ManagedObjectReference vmRef =
            (ManagedObjectReference) _objectReferenceService.getReference(targetVmId);
      ManagedObjectReference targetDvsRef = null;
      if (targetDvsId != null) {
         targetDvsRef = (ManagedObjectReference) _objectReferenceService.getReference(targetDvsId);
      }
      // The bound model carries the VM's device array and the ethernet card options used later for
      // the adapter type.
      SwitchDiagramVmVnicModel switchDiagramVmVnicModel =
            _queryBindingService.prepare(SwitchDiagramVmVnicModel.class).fetch(vmRef);

      VirtualEthernetCard device = null;
      if (switchDiagramVmVnicModel != null
            && ArrayUtils.isNotEmpty(switchDiagramVmVnicModel.devices)) {
         // Takes the first device whose key matches and that is an ethernet card; a non-ethernet
         // device with the same key is passed over.
         for (VirtualDevice virtualDevice : switchDiagramVmVnicModel.devices) {
            if (virtualDevice != null && (virtualDevice.key == virtualDeviceKey)
                  && (virtualDevice instanceof VirtualEthernetCard)) {
               device = (VirtualEthernetCard) virtualDevice;
               break;
            }
         }
      }

      String portKey = null;
      // Only a distributed-port backing carries a port key; any other backing leaves portKey null,
      // which skips the switch query and leaves the port data and NIOC version null.
      if (device != null && device.backing instanceof DistributedVirtualPortBackingInfo) {
         DistributedVirtualPortBackingInfo backing =
               (DistributedVirtualPortBackingInfo) device.backing;
         if (backing.port != null) {
            portKey = backing.port.portKey;
         }
      }

      DvsPortData dvsPortData = null;
      String niocVersion = null;
      // StringUtils.isNotEmpty rejects both null and "", so an empty port key never reaches the
      // query.
      if (StringUtils.isNotEmpty(portKey) && targetDvsRef != null) {
         // Fetch port details
         ResultSet resultSetPort =
               _queryService.select(SWITCH_DIAGRAM_PORT_DATA, NIOC_API_VERSION)
               .from(targetDvsRef.getType())
               .where(LogicalOperator.AND,
                     new PropertyPredicate(SWITCH_DIAGRAM_PORT_DATA + "/@param",
                           ComparisonOperator.EQUAL, portKey),
                     new PropertyPredicate("@modelKey", ComparisonOperator.EQUAL, targetDvsRef))
                     .fetch();
         dvsPortData = (DvsPortData)
               extractPropertyValueOfType(resultSetPort, DvsPortData.class.getSimpleName());
         // The NIOC version is taken as the first value whose class simple name is "String".
         niocVersion = (String)
               extractPropertyValueOfType(resultSetPort, String.class.getSimpleName());
      }

      // Card options stay null when the bound model is null; they are passed on to
      // SwitchDiagramService only to work out the adapter type.
      VirtualEthernetCardOption[] vmEthernetCardOption = null;
      if (switchDiagramVmVnicModel != null) {
         vmEthernetCardOption = switchDiagramVmVnicModel.vmEthernetCardOption;
      }
      return new VmVnicAdapterDetails(
            createVmVnicModel(device, vmEthernetCardOption, niocVersion), dvsPortData);
   }

   /**
    * Builds the adapter model from the card; a null card gives an empty model, so the response
    * always contains a VmVnicModel object.
    */
   private VmVnicModel createVmVnicModel(VirtualEthernetCard virtualEthernetCard,
         VirtualEthernetCardOption[] vmEthernetCardOption, String niocVersion) {

      VmVnicModel vmVnicModel = new VmVnicModel();
      if (virtualEthernetCard == null) {
         return vmVnicModel;
      }

      // The label is copied only when device info exists; otherwise adapterName keeps its default.
      if (virtualEthernetCard.deviceInfo != null) {
         vmVnicModel.adapterName = virtualEthernetCard.deviceInfo.label;
      }

      vmVnicModel.adapterType = _switchDiagramService.getAdapterType(
            virtualEthernetCard, vmEthernetCardOption);
      vmVnicModel.macAddress = virtualEthernetCard.macAddress;

      // Check NIOC version
      if (niocVersion != null
            && NetworkResourceControlVersion.valueOf(niocVersion)
            == NetworkResourceControlVersion.version3
            && virtualEthernetCard.resourceAllocation != null) {
         vmVnicModel.resourceAllocation = new VmVnicResourceAllocationModel();
         vmVnicModel.resourceAllocation.reservation = virtualEthernetCard.resourceAllocation.reservation;
         vmVnicModel.resourceAllocation.limit = virtualEthernetCard.resourceAllocation.limit;
         // Share details are optional: without a share, sharesValue and sharesLevel keep their
         // defaults, and the level is sent as its enum constant name.
         if (virtualEthernetCard.resourceAllocation.share != null) {
            vmVnicModel.resourceAllocation.sharesValue = virtualEthernetCard.resourceAllocation.share.shares;
            if (virtualEthernetCard.resourceAllocation.share.level != null) {
               vmVnicModel.resourceAllocation.sharesLevel = virtualEthernetCard.resourceAllocation.share.level.name();
            }
         }
      }

      // Check additional SR-IOV info
      if (virtualEthernetCard instanceof VirtualSriovEthernetCard) {
         vmVnicModel.sriovCapable = true;

         VirtualSriovEthernetCard sriovEthernetCard = (VirtualSriovEthernetCard) virtualEthernetCard;
         if (sriovEthernetCard.allowGuestOSMtuChange != null) {
            vmVnicModel.guestOsMtuChange = sriovEthernetCard.allowGuestOSMtuChange;
         }

         SriovBackingInfo sriovBacking = sriovEthernetCard.sriovBacking;
         if (sriovBacking != null) {
            if (sriovBacking.virtualFunctionBacking != null
                  && sriovBacking.virtualFunctionBacking.id != null) {
               vmVnicModel.virtualFunctionId = sriovBacking.virtualFunctionBacking.id;
            }

            if (sriovBacking.physicalFunctionBacking != null) {
               if (sriovBacking.physicalFunctionBacking.deviceId != null) {
                  vmVnicModel.physicalFunctionDeviceId = sriovBacking.physicalFunctionBacking.deviceId;
               }

               if (sriovBacking.physicalFunctionBacking.id != null) {
                  vmVnicModel.physicalFunctionId = sriovBacking.physicalFunctionBacking.id;
               }
            }
         }
      }

      return vmVnicModel;
   }

   /**
    * Returns the first property value of the first result item, or null when there are no items,
    * the first item is null, or its value list is null or empty. This fits queries that select one
    * property; with several, the value returned depends on their order.
    */
   private Object extractFirstResult(ResultSet resultSet) {

      if (!resultSet.getItems().isEmpty()) {
         ResourceItem resultItem = resultSet.getItems().get(0);
         // resultItem.getPropertyValues() are all the requested properties
         if (resultItem != null
               && resultItem.getPropertyValues() != null
               && !resultItem.getPropertyValues().isEmpty()) {
            // not need to check for null, since we are selecting only one property
            return resultItem.getPropertyValues().get(0);
         }
      }
      return null;
   }

   /**
    * Scans only the first item's property values and returns the first non-null one whose runtime
    * simple class name equals type, or null when none matches. The match ignores packages and
    * inheritance, so an instance of a subclass of DvsPortData would not match "DvsPortData".
    */
   private Object extractPropertyValueOfType(ResultSet resultSet, String type) {

      if (!resultSet.getItems().isEmpty()) {
         ResourceItem resultItem = resultSet.getItems().get(0);
         // resultItem.getPropertyValues() are all the requested properties
         if (resultItem != null
               && resultItem.getPropertyValues() != null
               && !resultItem.getPropertyValues().isEmpty()) {

            for (Object value : resultItem.getPropertyValues()) {
               if (value != null && value.getClass().getSimpleName().equals(type)) {
                  return value;
               }
            }
         }
      }
      return null;
   }

}
