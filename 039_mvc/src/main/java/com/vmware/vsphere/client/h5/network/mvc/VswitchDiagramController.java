/*
 * Serves the HTTP endpoints that feed the virtual switch diagrams of one host. The model endpoint
 * turns host network data into a diagram model for each standard and opaque switch. The two VM
 * endpoints return VM adapter models per requested network. When a VM has an SR-IOV adapter, they
 * also return models of physical NICs that back that adapter from outside the switch. Each request
 * resolves string ids into ManagedObjectReferences, reads host data through the injected services,
 * fills a spec and hands it to a builder from an injected factory. No method writes to a field, so
 * requests share only the injected services.
 */
package com.vmware.vsphere.client.h5.network.mvc;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PciPassthruInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.VswitchDiagramModel;
import com.vmware.vsphere.client.h5.network.mvc.model.VswitchDiagramQueryBinding;
import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramPortgroupVmsBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramPortgroupVmsBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramPortgroupVmsBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramPortgroupVmsBuilderFactory;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.OvsDiagramSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.OvsDiagramVmsSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramExternalPnicSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.VssDiagramSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.VssDiagramVmsSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.VswitchDiagramVmsModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controls requests sent by the network virtual switch diagrams to retrieve the data they need.
 */
@Controller
@RequestMapping(value = "/vswitchDiagram")
public class VswitchDiagramController {

   /**
    * Property paths read from the host in the VM endpoints. The returned PropertyValues are
    * matched back to these same constants by propertyName, so a path here must match the dispatch
    * branches below.
    */
   private static final String HOST_VIRTUAL_SWITCHES_PROPERTY = "config/network/vswitch";

   private static final String HOST_OPAQUE_SWITCHES_PROPERTY = "config/network/opaqueSwitch";

   private static final String HOST_OPAQUE_NETWORKS_PROPERTY = "config/network/opaqueNetwork";

   private static final String HOST_PNICS_PROPERTY = "config/network/pnic";

   private static final String HOST_PORTGROUPS_PROPERTY = "config/network/portgroup";

   /**
    * Host name property, copied into the external physical NIC spec.
    */
   private static final String NAME_PROPERTY = "name";

   /**
    * Assigned only in the constructor. The retriever, query and property lookups of every request
    * go through these services.
    */
   private final ObjectReferenceService objectReferenceService;
   private final QueryBindingService queryBindingService;
   private final QueryExecutor queryExecutor;
   private final DataService dataService;

   /**
    * Each factory hands out a new builder per request or per switch from a spec; no builder is
    * kept between calls.
    */
   private final VssDiagramBuilderFactory vssDiagramBuilderFactory;
   private final VssDiagramPortgroupVmsBuilderFactory vssDiagramPortgroupVmsBuilderFactory;
   private final OvsDiagramBuilderFactory ovsDiagramBuilderFactory;
   private final OvsDiagramPortgroupVmsBuilderFactory ovsDiagramPortgroupVmsBuilderFactory;

   /**
    * Takes every collaborator by injection and stores it unchecked, so a null argument only fails
    * once an endpoint uses it.
    */
   public VswitchDiagramController(
         ObjectReferenceService objectReferenceService,
         QueryBindingService queryBindingService,
         QueryExecutor queryExecutor,
         DataService dataService,
         VssDiagramBuilderFactory vssDiagramBuilderFactory,
         VssDiagramPortgroupVmsBuilderFactory vssDiagramPortgroupVmsBuilderFactory,
         OvsDiagramBuilderFactory ovsDiagramBuilderFactory,
         OvsDiagramPortgroupVmsBuilderFactory ovsDiagramPortgroupVmsBuilderFactory) {
      this.objectReferenceService = objectReferenceService;
      this.queryBindingService = queryBindingService;
      this.queryExecutor = queryExecutor;
      this.dataService = dataService;
      this.vssDiagramBuilderFactory = vssDiagramBuilderFactory;
      this.vssDiagramPortgroupVmsBuilderFactory = vssDiagramPortgroupVmsBuilderFactory;
      this.ovsDiagramBuilderFactory = ovsDiagramBuilderFactory;
      this.ovsDiagramPortgroupVmsBuilderFactory = ovsDiagramPortgroupVmsBuilderFactory;
   }

   /**
    * Retrieves the host referenced by targetObjectId param as a {@link VswitchDiagramQueryBinding} binding object.
    * Uses this binding object to build {@link VswitchDiagramModel}s for each standard and opaque switch.
    * 
    * @param targetObjectId - id of the host object.
    *                
    * @return {@link VswitchDiagramModel} array representing the virtual switches diagram model for this host object or an
    *         empty array if none.
    */
   @RequestMapping(value = "/model", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody VswitchDiagramModel[] getVssDiagramModels(
         @RequestParam(value = "targetObjectId", required = true) String targetObjectId) {

      // Models are appended in order: all standard switches first, then all opaque switches, each
      // in the order of the binding's arrays.
      List<VswitchDiagramModel> diagramModels = new ArrayList<VswitchDiagramModel>();
      // A null id returns an empty array without resolving a reference.
      if (targetObjectId == null) {
         return new VswitchDiagramModel[0];
      }

      ManagedObjectReference hostRef = (ManagedObjectReference) objectReferenceService
            .getReference(targetObjectId);

      // Fetches the host's network data in one binding; a null binding leaves the list empty and
      // yields an empty array.
      VswitchDiagramQueryBinding vswitchDiagramQueryBinding = queryBindingService
            .prepare(VswitchDiagramQueryBinding.class)
            .fetch(hostRef);

      if (vswitchDiagramQueryBinding != null) {
         // SR-IOV data is filtered once and goes only into the standard switch spec; the opaque
         // spec does not carry it.
         SriovInfo[] sriovInfos = filterSriovInfos(vswitchDiagramQueryBinding.pciPassthruInfo);
         if (!ArrayUtils.isEmpty(vswitchDiagramQueryBinding.vswitch)) {
            // One spec and one builder serve every standard switch, since port groups, vnics and
            // pnics are host-wide data shared by all switches.
            VssDiagramSpec vssDiagramSpec = createVssDiagramSpec(vswitchDiagramQueryBinding, sriovInfos, hostRef);
            VssDiagramBuilder vssDiagramBuilder = vssDiagramBuilderFactory.getVssDiagramBuilder(vssDiagramSpec);

            for (VirtualSwitch vswitch : vswitchDiagramQueryBinding.vswitch) {
               // Null switch entries are skipped, so the array may hold fewer models than the
               // binding has switches.
               if (vswitch != null) {
                  VswitchDiagramModel vssDiagramModel =
                              vssDiagramBuilder.buildDiagramModel(vswitch);
                  diagramModels.add(vssDiagramModel);
               }
            }
         }

         // Checked independently of the standard switches, so a host with only opaque switches
         // still gets their models.
         if (!ArrayUtils.isEmpty(vswitchDiagramQueryBinding.opaqueSwitches)) {
            OvsDiagramSpec ovsDiagramSpec =
                  createOvsDiagramSpec(vswitchDiagramQueryBinding, hostRef);
            OvsDiagramBuilder ovsDiagramBuilder =
                  ovsDiagramBuilderFactory.getOvsDiagramBuilder(ovsDiagramSpec);

            for (OpaqueSwitch ovs : vswitchDiagramQueryBinding.opaqueSwitches) {
               if (ovs != null) {
                  VswitchDiagramModel ovsDiagramModel = ovsDiagramBuilder.buildDiagramModel(ovs);
                  diagramModels.add(ovsDiagramModel);
               }
            }
         }
      }
      // An empty list gives a zero-length array, never null.
      return diagramModels.toArray(new VswitchDiagramModel[diagramModels.size()]);
   }

   /**
    * Retrieves vSphere objects referenced by targetObjectId param and builds a {@link VswitchDiagramVmsModel} object for
    * standard networks.
    * 
    * @param targetObjectId
    *           - id of the host object.
    * @param batchVmsSpec
    *           - has a list of network IDs (standard) for which the VM information is needed and a list of virtual switch
    *           keys with
    *           SR-IOV external NIC diagram models needed.
    * @return {@link VswitchDiagramVmsModel} with VM NIC models mapped from portgroup ids.
    * @throws Exception
    */
   @RequestMapping(value = "/vssVms", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody VswitchDiagramVmsModel getVmsForStandardNetworks(
         @RequestParam(value = "targetObjectId", required = true) String targetObjectId,
         @RequestBody VssDiagramVmsSpec batchVmsSpec) throws Exception {

      // Unlike the model endpoint, there is no null check here before resolving the id.
      ManagedObjectReference hostRef = (ManagedObjectReference) objectReferenceService
            .getReference(targetObjectId);

      // A null or empty networkIds leaves this list empty, which later makes
      // populateStdNetworkVmsResult add nothing.
      List<ManagedObjectReference> networkRefs = new ArrayList<ManagedObjectReference>();
      if (!ArrayUtils.isEmpty(batchVmsSpec.networkIds)) {
         for (String networkId : batchVmsSpec.networkIds) {
            networkRefs.add((ManagedObjectReference) objectReferenceService.getReference(networkId));
         }
      }

      // A new retriever per request, wrapping the shared data service.
      VswitchDiagramVmsRetriever vmsRetriever = new VswitchDiagramVmsRetriever(dataService);
      SwitchDiagramVmSpec vmSpecs[] = vmsRetriever.getStandardNetworkVms(hostRef, networkRefs);

      VswitchDiagramVmsModel result = new VswitchDiagramVmsModel();
      // Port group VM models are filled first and do not depend on the SR-IOV part below.
      populateStdNetworkVmsResult(result, vmSpecs, networkRefs);

      // Host properties are queried only when VMs were found, switch keys were requested and at
      // least one VM has an SR-IOV card. Otherwise externalAdaptersBySwitch stays empty.
      if (!ArrayUtils.isEmpty(vmSpecs) && !ArrayUtils.isEmpty(batchVmsSpec.switchKeys)
            && hasSriovAdapters(vmSpecs)) {
         PropertyValue[] hostPropertyValues = queryExecutor.getProperties(hostRef,
               new String[] { NAME_PROPERTY, HOST_VIRTUAL_SWITCHES_PROPERTY, HOST_PNICS_PROPERTY,
                     HOST_PORTGROUPS_PROPERTY });

         String hostName = null;
         Map<String, VirtualSwitch> switchesByKey = new HashMap<String, VirtualSwitch>();
         PhysicalNic[] pnics = null;
         PortGroup[] portGroups = null;

         // A property missing from the result leaves its local null. The helpers treat null pnics
         // and port groups as empty.
         for (PropertyValue hostResult : hostPropertyValues) {
            if (NAME_PROPERTY.equals(hostResult.propertyName)) {
               hostName = (String) hostResult.value;
            } else if (HOST_VIRTUAL_SWITCHES_PROPERTY.equals(hostResult.propertyName)) {
               // Switches are indexed by key so each requested switch key is a map lookup; a
               // repeated key keeps the last switch.
               for (VirtualSwitch vswitch : ((VirtualSwitch[]) hostResult.value)) {
                  switchesByKey.put(vswitch.key, vswitch);
               }
            } else if (HOST_PNICS_PROPERTY.equals(hostResult.propertyName)) {
               pnics = (PhysicalNic[]) hostResult.value;
            } else if (HOST_PORTGROUPS_PROPERTY.equals(hostResult.propertyName)) {
               portGroups = (PortGroup[]) hostResult.value;
            }
         }

         // One builder covers all requested networks and is reused for every requested switch.
         VssDiagramPortgroupVmsBuilder builder = vssDiagramPortgroupVmsBuilderFactory
               .getVssDiagramPortgroupVmsBuilder(vmSpecs,
                     networkRefs.toArray(new ManagedObjectReference[networkRefs.size()]));
         // Port group names grouped under the key of the switch that owns them, used to tell which
         // VM adapters sit on a given switch.
         Map<String, Set<String>> networksBySwitchKey = getNetworksBySwitchKey(portGroups);
         // A requested key with no matching switch is skipped and gets no entry in the result.
         for (String switchKey : batchVmsSpec.switchKeys) {
            VirtualSwitch vswitch = switchesByKey.get(switchKey);
            if (vswitch != null) {
               SwitchDiagramExternalPnicSpec externalPnicSpec = getExternalPnicSpec(hostRef,
                     hostName, pnics, networksBySwitchKey.get(vswitch.key), vmSpecs, vswitch);
               // The spec is null when no SR-IOV adapter on this switch's port groups uses a
               // physical NIC of another switch; that null is passed to the builder as is.
               result.externalAdaptersBySwitch.put(switchKey,
                     builder.buildExternalSriovPnicModels(externalPnicSpec));
            }
         }
      }
      return result;
   }

   /**
    * Retrieves vSphere objects referenced by targetObjectId param and builds a {@link VswitchDiagramVmsModel} object for
    * opaque networks.
    * 
    * @param targetObjectId
    *           - id of the host object.
    * @param batchVmsSpec
    *           - has a list of network IDs (opaque) for which the VM information is needed and a list of virtual switch
    *           keys with
    *           SR-IOV external NIC diagram models needed.
    * @return {@link VswitchDiagramVmsModel} with VM NIC models mapped from network keys.
    * @throws Exception
    */
   @RequestMapping(value = "/ovsVms", method = {RequestMethod.GET, RequestMethod.POST})
   public @ResponseBody VswitchDiagramVmsModel getVmsForOpaqueNetworks(
         @RequestParam(value = "targetObjectId", required = true) String targetObjectId,
         @RequestBody OvsDiagramVmsSpec batchVmsSpec) throws Exception {

      ManagedObjectReference hostRef = (ManagedObjectReference) objectReferenceService
            .getReference(targetObjectId);

      // As in the standard endpoint, missing network ids give an empty reference list.
      List<ManagedObjectReference> networkRefs = new ArrayList<ManagedObjectReference>();
      if (!ArrayUtils.isEmpty(batchVmsSpec.networkIds)) {
         for (String networkId : batchVmsSpec.networkIds) {
            networkRefs.add((ManagedObjectReference) objectReferenceService.getReference(networkId));
         }
      }
      
      // A new retriever per request, this time for VMs on opaque networks.
      VswitchDiagramVmsRetriever vmsRetriever = new VswitchDiagramVmsRetriever(dataService);
      SwitchDiagramVmSpec vmSpecs[] = vmsRetriever.getOpaqueNetworkVms(hostRef, networkRefs);

      VswitchDiagramVmsModel result = new VswitchDiagramVmsModel();
      // Opaque results are keyed through the request's networkKeys rather than the resolved
      // references.
      populateOpaqueNetworkVmsResult(result, vmSpecs, batchVmsSpec.networkKeys);

      // Same gate as the standard endpoint: no VMs, no switch keys or no SR-IOV card means no host
      // query and no external adapters.
      if (!ArrayUtils.isEmpty(vmSpecs) && !ArrayUtils.isEmpty(batchVmsSpec.switchKeys)
            && hasSriovAdapters(vmSpecs)) {
         PropertyValue[] hostPropertyValues = queryExecutor.getProperties(hostRef,
               new String[] { NAME_PROPERTY, HOST_OPAQUE_SWITCHES_PROPERTY, HOST_PNICS_PROPERTY,
                     HOST_OPAQUE_NETWORKS_PROPERTY});

         String hostName = null;
         Map<String, OpaqueSwitch> switchesByKey = new HashMap<String, OpaqueSwitch>();
         PhysicalNic[] pnics = null;
         OpaqueNetworkInfo[] networks = null;

         // Absent properties leave hostName, pnics or networks null; a null networks array gives
         // an empty zone map below.
         for (PropertyValue hostResult : hostPropertyValues) {
            if (NAME_PROPERTY.equals(hostResult.propertyName)) {
               hostName = (String) hostResult.value;
            } else if (HOST_OPAQUE_SWITCHES_PROPERTY.equals(hostResult.propertyName)) {
               for (OpaqueSwitch opaqueSwitch : ((OpaqueSwitch[]) hostResult.value)) {
                  switchesByKey.put(opaqueSwitch.key, opaqueSwitch);
               }
            } else if (HOST_PNICS_PROPERTY.equals(hostResult.propertyName)) {
               pnics = (PhysicalNic[]) hostResult.value;
            } else if (HOST_OPAQUE_NETWORKS_PROPERTY.equals(hostResult.propertyName)) {
               networks = (OpaqueNetworkInfo[]) hostResult.value;
            }
         }

         // The whole zone-to-network map is passed for each switch, and getExternalPnicSpec picks
         // out the zones of that switch.
         Map<String, Set<String>> networksByTransportZone = getNetworksByTransportZone(networks);
         for (String switchKey : batchVmsSpec.switchKeys) {
            OpaqueSwitch ovs = switchesByKey.get(switchKey);
            if (ovs != null) {
               SwitchDiagramExternalPnicSpec externalPnicSpec = getExternalPnicSpec(hostRef,
                     hostName, pnics, networksByTransportZone, vmSpecs, ovs);

               // Unlike the standard path, a builder is created inside the loop for each matched
               // switch, always with the same VMs and network keys.
               OvsDiagramPortgroupVmsBuilder builder = ovsDiagramPortgroupVmsBuilderFactory
                     .getOvsDiagramPortgroupVmsBuilder(vmSpecs, batchVmsSpec.networkKeys);

               result.externalAdaptersBySwitch.put(switchKey,
                     builder.buildExternalSriovPnicModels(externalPnicSpec));
            }
         }
      }
      return result;
   }

   /**
    * Adds nothing when there are no VMs or no networks. Otherwise results are keyed by
    * PortGroupModel.id, and a repeated id keeps the last model's vnics.
    */
   private void populateStdNetworkVmsResult(VswitchDiagramVmsModel result,
         SwitchDiagramVmSpec[] stdNetworkVmSpecs, List<ManagedObjectReference> stdNetworkRefs) {
      if (ArrayUtils.isNotEmpty(stdNetworkVmSpecs) && CollectionUtils.isNotEmpty(stdNetworkRefs)) {
         VssDiagramPortgroupVmsBuilder builder = vssDiagramPortgroupVmsBuilderFactory
               .getVssDiagramPortgroupVmsBuilder(stdNetworkVmSpecs,
                     stdNetworkRefs.toArray(new ManagedObjectReference[stdNetworkRefs.size()]));
         List<PortGroupModel> pgModels = builder.buildPortgroupVmsModels();
         for (PortGroupModel pgModel : pgModels) {
            result.portModelsByPortgroup.put(pgModel.id, pgModel.vmVnics);
         }
      }
   }

   /**
    * Same as the standard version, with the opaque builder keyed by network keys. Either input
    * empty leaves the result untouched.
    */
   private void populateOpaqueNetworkVmsResult(VswitchDiagramVmsModel result,
         SwitchDiagramVmSpec[] opqNetworkVmSpecs, String[] opaqueNetworkKeys) {
      if (!ArrayUtils.isEmpty(opqNetworkVmSpecs) && !ArrayUtils.isEmpty(opaqueNetworkKeys)) {
         OvsDiagramPortgroupVmsBuilder builder = ovsDiagramPortgroupVmsBuilderFactory
               .getOvsDiagramPortgroupVmsBuilder(opqNetworkVmSpecs, opaqueNetworkKeys);
         List<PortGroupModel> pgModels = builder.buildPortgroupVmsModels();
         for (PortGroupModel pgModel : pgModels) {
            result.portModelsByPortgroup.put(pgModel.id, pgModel.vmVnics);
         }
      }
   }

   /**
    * Keeps only the SriovInfo entries among the PCI passthrough entries. A null input gives an
    * empty array, so callers never get null.
    */
   private SriovInfo[] filterSriovInfos(PciPassthruInfo[] pciPassthruInfos) {
      List<SriovInfo> sriovInfos = new ArrayList<SriovInfo>();
      if (pciPassthruInfos != null) {
         for (PciPassthruInfo pciPassthruInfo : pciPassthruInfos) {
            if (pciPassthruInfo instanceof SriovInfo) {
               sriovInfos.add((SriovInfo) pciPassthruInfo);
            }
         }
      }

      return sriovInfos.toArray(new SriovInfo[sriovInfos.size()]);
   }

   /**
    * Finds physical NICs that are not uplinks of the given switch but act as the SR-IOV physical
    * function for an adapter on one of the switch's port groups. Example: pnics k0 (pci p0) and k1
    * (pci p1), switch uplink k0. A VM SR-IOV card on port group "A" of this switch with physical
    * function id p1 makes k1 external. The same card with id p0 matches nothing, because k0 was
    * removed.
    */
   private SwitchDiagramExternalPnicSpec getExternalPnicSpec(ManagedObjectReference hostRef,
         String hostName, PhysicalNic[] pnics, Set<String> networkNames,
         SwitchDiagramVmSpec[] vmSpecs, VirtualSwitch vswitch) {
      // Built keyed by pnic key so the switch's own uplink keys can be removed. It is then rekeyed
      // by PCI address, because SR-IOV backings name their physical function by that id.
      Map<String, PhysicalNic> pnicsOnOtherSwitches = getPnicsOnOtherSwitches(pnics, vswitch);

      List<PhysicalNic> pnicsOnOtherSwitchesList = new ArrayList<PhysicalNic>(
            pnicsOnOtherSwitches.values());
      pnicsOnOtherSwitches.clear();
      for (PhysicalNic pnic : pnicsOnOtherSwitchesList) {
         pnicsOnOtherSwitches.put(pnic.pci, pnic);
      }

      // A set, so a NIC backing several adapters appears once; the NIC objects come from the same
      // map, so repeats are the same instance.
      Set<PhysicalNic> externalPnics = new HashSet<PhysicalNic>();
      for (SwitchDiagramVmSpec vmSpec : vmSpecs) {
         if (vmSpec != null && !ArrayUtils.isEmpty(vmSpec.devices)) {
            for (VirtualDevice device : vmSpec.devices) {
               if (device instanceof VirtualSriovEthernetCard) {
                  String networkName = null;
                  // A standard network backing names its network through deviceName, which is
                  // compared with port group names of the switch.
                  if (device.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
                     networkName =
                           ((VirtualEthernetCard.NetworkBackingInfo) device.backing).deviceName;
                  }

                  // a switch without portgroups has no entry in the networks map
                  if (networkName != null && networkNames != null
                        && networkNames.contains(networkName)) {
                     // Cards without an SR-IOV backing or without a physical function backing
                     // cannot point to a NIC and are skipped.
                     if (((VirtualSriovEthernetCard) device).sriovBacking != null
                           && ((VirtualSriovEthernetCard) device).sriovBacking.physicalFunctionBacking != null) {
                        PhysicalNic pnic =
                              pnicsOnOtherSwitches
                                    .get(((VirtualSriovEthernetCard) device).sriovBacking.physicalFunctionBacking.id);
                        // Null when the physical function is an uplink of this switch or is not
                        // among the host's NICs.
                        if (pnic != null) {
                           externalPnics.add(pnic);
                        }
                     }
                  }
               }
            }
         }
      }

      // Returns null rather than an empty spec when no external NIC was found.
      SwitchDiagramExternalPnicSpec spec = null;
      if (!externalPnics.isEmpty()) {
         spec = new SwitchDiagramExternalPnicSpec();
         spec.physicalNics = new ArrayList<PhysicalNic>(externalPnics);
         spec.hostName = hostName;
         spec.hostRef = hostRef;
      }

      return spec;
   }

   /**
    * Opaque counterpart of the method above. A card counts as on this switch when its opaque
    * network id belongs to a transport zone listed in the switch's pnicZone.
    */
   private SwitchDiagramExternalPnicSpec getExternalPnicSpec(ManagedObjectReference hostRef,
         String hostName, PhysicalNic[] pnics, Map<String, Set<String>> networksByTransportZone,
         SwitchDiagramVmSpec[] vmSpecs, OpaqueSwitch opaqueSwitch) {
      Map<String, PhysicalNic> pnicsOnOtherSwitches = getPnicsOnOtherSwitches(pnics, opaqueSwitch);

      // Rekeyed by PCI address after removing the switch's uplinks, for the same reason as in the
      // standard version.
      List<PhysicalNic> pnicsOnOtherSwitchesList = new ArrayList<PhysicalNic>(
            pnicsOnOtherSwitches.values());
      pnicsOnOtherSwitches.clear();
      for (PhysicalNic pnic : pnicsOnOtherSwitchesList) {
         pnicsOnOtherSwitches.put(pnic.pci, pnic);
      }
  
      // Gathers the network ids of every zone of the switch. A network in two of its zones is
      // added twice, which does not affect the contains check.
      List<String> opaqueNetworksOnSwitch = new ArrayList<String>();
      if (!ArrayUtils.isEmpty(opaqueSwitch.pnicZone)) {
         for (OpaqueSwitch.PhysicalNicZone transportZone : opaqueSwitch.pnicZone) {
            if (networksByTransportZone.containsKey(transportZone.key)) {
               opaqueNetworksOnSwitch.addAll(networksByTransportZone.get(transportZone.key));
            }
         }
      }

      Set<PhysicalNic> externalPnics = new HashSet<PhysicalNic>();
      for (SwitchDiagramVmSpec vmSpec : vmSpecs) {
         if (vmSpec != null && !ArrayUtils.isEmpty(vmSpec.devices)) {
            for (VirtualDevice device : vmSpec.devices) {
               if (device instanceof VirtualSriovEthernetCard) {
                  String networkId = null;
                  // Only opaque network backings carry an opaqueNetworkId; cards on other backings
                  // never match.
                  if (device.backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
                     networkId =
                           ((VirtualEthernetCard.OpaqueNetworkBackingInfo) device.backing).opaqueNetworkId;
                  }

                  if (networkId != null
                        && opaqueNetworksOnSwitch.contains(networkId)) {
                     // SR-IOV cards lacking a physical function backing are skipped, as in the
                     // standard version.
                     if (((VirtualSriovEthernetCard) device).sriovBacking != null
                           && ((VirtualSriovEthernetCard) device).sriovBacking.physicalFunctionBacking != null) {
                        PhysicalNic pnic =
                              pnicsOnOtherSwitches
                                    .get(((VirtualSriovEthernetCard) device).sriovBacking.physicalFunctionBacking.id);
                        if (pnic != null) {
                           externalPnics.add(pnic);
                        }
                     }
                  }
               }
            }
         }
      }

      // Null when no NIC outside this switch backs an adapter on its networks.
      SwitchDiagramExternalPnicSpec spec = null;
      if (!externalPnics.isEmpty()) {
         spec = new SwitchDiagramExternalPnicSpec();
         spec.physicalNics = new ArrayList<PhysicalNic>(externalPnics);
         spec.hostName = hostName;
         spec.hostRef = hostRef;
      }

      return spec;
   }

   /**
    * Starts from all host NICs keyed by their key, then removes the switch's own NIC keys through
    * the keySet view, which also removes the entries from the map. A repeated NIC key keeps the
    * last NIC.
    */
   private Map<String, PhysicalNic> getPnicsOnOtherSwitches(PhysicalNic[] pnics,
         VirtualSwitch vswitch) {
      Map<String, PhysicalNic> pnicsOnOtherSwitches = new HashMap<String, PhysicalNic>();
      if (!ArrayUtils.isEmpty(pnics)) {
         for (PhysicalNic pnic : pnics) {
            pnicsOnOtherSwitches.put(pnic.key, pnic);
         }
      }

      if (!ArrayUtils.isEmpty(vswitch.pnic)) {
         pnicsOnOtherSwitches.keySet().removeAll(Arrays.asList(vswitch.pnic));
      }

      return pnicsOnOtherSwitches;
   }

   /**
    * Same as the standard version, using the opaque switch's pnic keys.
    */
   private Map<String, PhysicalNic> getPnicsOnOtherSwitches(PhysicalNic[] pnics,
         OpaqueSwitch opaqueSwitch) {
      Map<String, PhysicalNic> pnicsOnOtherSwitches = new HashMap<String, PhysicalNic>();
      if (!ArrayUtils.isEmpty(pnics)) {
         for (PhysicalNic pnic : pnics) {
            pnicsOnOtherSwitches.put(pnic.key, pnic);
         }
      }

      if (!ArrayUtils.isEmpty(opaqueSwitch.pnic)) {
         pnicsOnOtherSwitches.keySet().removeAll(Arrays.asList(opaqueSwitch.pnic));
      }

      return pnicsOnOtherSwitches;
   }

   /**
    * Groups port group names under their switch key. A port group with a null spec still creates
    * an empty set for its switch, and a switch with no port groups has no entry.
    */
   private Map<String, Set<String>> getNetworksBySwitchKey(PortGroup[] portGroups) {
      Map<String, Set<String>> result = new HashMap<String, Set<String>>();
      if (!ArrayUtils.isEmpty(portGroups)) {
         for (PortGroup portGroup : portGroups) {
            Set<String> networkNames = null;
            if (result.containsKey(portGroup.vswitch)) {
               networkNames = result.get(portGroup.vswitch);
            } else {
               networkNames = new HashSet<String>();
               result.put(portGroup.vswitch, networkNames);
            }

            if (portGroup.spec != null) {
               networkNames.add(portGroup.spec.name);
            }
         }
      }

      return result;
   }

   /**
    * Inverts network-to-zones into zone-to-network ids. A network in zones Z1 and Z2 appears under
    * both, and a network with no zones appears nowhere.
    */
   private Map<String, Set<String>> getNetworksByTransportZone(OpaqueNetworkInfo[] networks) {
      Map<String, Set<String>> result = new HashMap<String, Set<String>>();
      if (!ArrayUtils.isEmpty(networks)) {
         for (OpaqueNetworkInfo network : networks) {
            Set<String> networkIds = null;
            // Zones are still registered with an empty set when the network id is null.
            if (!ArrayUtils.isEmpty(network.pnicZone)) {
               for (String transportZone : network.pnicZone) {
                  if (result.containsKey(transportZone)) {
                     networkIds = result.get(transportZone);
                  } else {
                     networkIds = new HashSet<String>();
                     result.put(transportZone, networkIds);
                  }
                  
                  if (network.opaqueNetworkId != null) {
                     networkIds.add(network.opaqueNetworkId);
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Stops at the first SR-IOV card found. Null VM specs and VMs without devices are skipped, so
    * all-null input returns false.
    */
   private boolean hasSriovAdapters(SwitchDiagramVmSpec[] vmSpecs) {
      for (SwitchDiagramVmSpec vmSpec : vmSpecs) {
         if (vmSpec != null && !ArrayUtils.isEmpty(vmSpec.devices)) {
            for (VirtualDevice device : vmSpec.devices) {
               if (device instanceof VirtualSriovEthernetCard) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Copies the binding's arrays into the spec by reference together with the SR-IOV infos. The
    * host is identified by its reference's value string.
    */
   private VssDiagramSpec createVssDiagramSpec(VswitchDiagramQueryBinding queryBinding, SriovInfo[] sriovInfos, ManagedObjectReference hostRef) {
      VssDiagramSpec spec = new VssDiagramSpec();
      spec.portGroups = queryBinding.portgroup;
      spec.vnics = queryBinding.vnic;
      spec.pnics = queryBinding.pnic;
      spec.sriovInfos = sriovInfos;
      spec.stdNetworkSpecs = queryBinding.stdNetworkSpec;
      spec.hostValue = hostRef.getValue();
      
      return spec;
   }
   
   /**
    * Carries vnics, pnics and opaque network data only; it gets no port groups and no SR-IOV
    * infos, unlike the standard spec.
    */
   private OvsDiagramSpec createOvsDiagramSpec(VswitchDiagramQueryBinding queryBinding, ManagedObjectReference hostRef) {
      OvsDiagramSpec spec = new OvsDiagramSpec();
      spec.vnics = queryBinding.vnic;
      spec.pnics = queryBinding.pnic;
      spec.opaqueNetworks = queryBinding.opaqueNetworks;
      spec.opaqueNetworkSpecs = queryBinding.opaqueNetworkSpec;
      spec.hostValue = hostRef.getValue();
      
      return spec;
   }
}
