/*
 * Turns an opaque-switch diagram spec into a diagram model for one opaque switch. The spec holds
 * host physical adapters, vmkernel adapters, opaque networks and their VM counts. The constructor
 * indexes the spec once into lookup maps: physical adapters by key and by device name, vmkernel
 * adapters by opaque network ID, and network specs by name. buildDiagramModel then adds the
 * networks tied to the switch with their vmkernel adapters, links networks and adapters to
 * physical adapters, and adds the switch's physical adapters, sorting each list. The maps are only
 * read after construction, so buildDiagramModel does not change the builder's state.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vim.host.OpaqueNetworkInfo;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.GraphRelation;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PhysicalAdapterModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortStatus;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.VswitchDiagramModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.VswitchType;
import com.vmware.vsphere.client.h5.network.switchdiagram.util.SwitchDiagramUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.OvsDiagramBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.OpaqueNetworkSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.OvsDiagramSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class is not thread safe. 
 */
public class OvsDiagramBuilderImpl implements OvsDiagramBuilder {

   private OvsDiagramSpec ovsDiagramSpec;
   
   /**
    * A map from physical adapter keys to physical adapters.
    */
   private Map<String, PhysicalNic> pnicsByKey = new HashMap<String, PhysicalNic>();

   /**
    * A map from physical adapter names to physical adapters.
    */
   private Map<String, PhysicalNic> pnicsByName = new HashMap<String, PhysicalNic>();

   /**
    * A map from opaque network IDs to virtual nics.
    */
   private Map<String, List<VirtualNic>> vnicsByOpaqueNetworkId = new HashMap<String, List<VirtualNic>>();

   /**
    * Keyed by network name because OpaqueNetworkInfo is joined to its spec by name; specs with
    * empty names are dropped and a later duplicate name replaces an earlier one.
    */
   private Map<String, OpaqueNetworkSpec> networkSpecsByName = new HashMap<String, OpaqueNetworkSpec>();

   /**
    * Rejects a null spec up front; the three init calls each read only the spec, so their order
    * does not matter.
    */
   public OvsDiagramBuilderImpl(OvsDiagramSpec ovsDiagramSpec) {
      if (ovsDiagramSpec == null)
         throw new IllegalArgumentException("ovsDiagramSpec cannot be null");
      this.ovsDiagramSpec = ovsDiagramSpec;
      
      initPnicsMaps();
      initVnicsMap();
      initNetworkSpecsMap();
   }

   /**
    * The switch must not be null, since its key is read directly.
    */
   @Override
   public VswitchDiagramModel buildDiagramModel(OpaqueSwitch opaqueSwitch) {
      VswitchDiagramModel diagramModel = new VswitchDiagramModel();
      diagramModel.switchType = VswitchType.OVS.toString();
      diagramModel.switchKey = opaqueSwitch.key;

      addNetworksToDiagramModel(diagramModel, opaqueSwitch);
      addPnicsToDiagramModel(diagramModel, opaqueSwitch);

      return diagramModel;
   }

   private void addNetworksToDiagramModel(VswitchDiagramModel diagramModel,
         OpaqueSwitch opaqueSwitch) {
      // With no opaque networks in the spec, no networks or relations are added, but physical
      // adapters still are.
      if (!ArrayUtil.isNullOrEmpty(ovsDiagramSpec.opaqueNetworks)) {
         // get opaque switch pnic zones
         Map<String, OpaqueSwitch.PhysicalNicZone> pnicZonesByKey = getPnicZoneByKey(opaqueSwitch);
         // add all related networks from the input list to the
         // model
         for (OpaqueNetworkInfo network : ovsDiagramSpec.opaqueNetworks) {
            // ignore the networks which are associated with
            // pnic zones which are not associated with this
            // opaque switch
            if (isNetworkAssociatedWithSwitch(pnicZonesByKey.keySet(), network)) {
               PortGroupModel networkModel = new PortGroupModel();
               networkModel.id = network.opaqueNetworkId;
               networkModel.title = network.opaqueNetworkName;
               // Without a spec of the same name, the VM count keeps its default and
               // portgroupValue stays unset.
               OpaqueNetworkSpec opaqueNetworkSpec = networkSpecsByName
                     .get(network.opaqueNetworkName);
               if (opaqueNetworkSpec != null) {
                  networkModel.virtualMachinesCount = opaqueNetworkSpec.vmCount;
                  if (opaqueNetworkSpec.provider != null)
                     networkModel.portgroupValue = opaqueNetworkSpec.provider
                           .getValue();
               }

               // Adapters are attached by network ID, unlike the VM count, which is attached by
               // name.
               addVnicsToNetworkModel(networkModel);
               sortVmkernelAdapters(networkModel.vmkernelAdapters);
               // add network to the model
               diagramModel.portGroups.add(networkModel);
            }
         }
         // establish relations between networks, vmkernel adapters and
         // physical adapters
         buildRelations(pnicZonesByKey, diagramModel, opaqueSwitch);
         // sort networks by title
         sortNetworks(diagramModel.portGroups);
      }
   }

   private void addPnicsToDiagramModel(VswitchDiagramModel diagramModel,
         OpaqueSwitch opaqueSwitch) {
      // Switch adapter keys with no matching physical adapter in the spec are skipped.
      if (!ArrayUtil.isNullOrEmpty(opaqueSwitch.pnic)) {
         for (String pnicKey : opaqueSwitch.pnic) {
            PhysicalNic physicalNic = pnicsByKey.get(pnicKey);
            if (physicalNic != null) {
               PhysicalAdapterModel adapterModel = new PhysicalAdapterModel();
               adapterModel.id = pnicKey;
               adapterModel.hostValue = this.ovsDiagramSpec.hostValue;
               // set name
               adapterModel.title = physicalNic.device;
               // we assume that disconnected pnic is not link up
               adapterModel.portStatus = PortStatus.DISCONNECTED;

               // A present linkSpeed is taken as link up. For example, speedMb 10000 gives
               // linkSpeed "10000" and CONNECTED, while a null linkSpeed leaves DISCONNECTED with
               // no speed or duplex.
               adapterModel.pNicLinkUp = false;
               // set other info
               if (physicalNic.linkSpeed != null) {
                  adapterModel.pNicLinkUp = true;
                  adapterModel.linkSpeed = Integer
                        .toString(physicalNic.linkSpeed.speedMb);
                  adapterModel.duplex = SwitchDiagramUtil
                        .getDuplexString(physicalNic.linkSpeed.duplex);
                  adapterModel.portStatus = PortStatus.CONNECTED;
               }

               // add physical adapter to model
               diagramModel.pnics.add(adapterModel);
            }
         }
         // sort the pnics
         sortPhysicalAdapters(diagramModel.pnics);
      }
   }

   /**
    * Every vmkernel adapter is marked connected. The title, formatted as "device : address", is
    * set only when both the adapter spec and its IP config are present.
    */
   private void addVnicsToNetworkModel(PortGroupModel networkModel) {
      List<VirtualNic> vnicsForNetwork = vnicsByOpaqueNetworkId.get(networkModel.id);
      if (vnicsForNetwork != null) {
         for (VirtualNic virtualNic : vnicsForNetwork) {
            PortModel portModel = new PortModel();
            portModel.id = virtualNic.key;
            portModel.hostValue = this.ovsDiagramSpec.hostValue;
            portModel.vmkDevice = virtualNic.device;
            portModel.portStatus = PortStatus.CONNECTED;
            if (virtualNic.spec != null && virtualNic.spec.ip != null)
               portModel.title = String.format("%s : %s", virtualNic.device,
                     virtualNic.spec.ip.ipAddress);
            networkModel.vmkernelAdapters.add(portModel);
         }
      }
   }

   /**
    * For each network zone found on this switch, relations go from the network and its unpinned
    * vmkernel adapters to each associated adapter, and from each pinned vmkernel adapter to its
    * pinned adapter. For example, a zone without pnicDevice on a switch with [p1, p2], plus vmk1
    * pinned to the device of p1 and an unpinned vmk2, gives vmk1–p1, N–p1, vmk2–p1, N–p2 and
    * vmk2–p2.
    */
   private void buildRelations(
         Map<String, OpaqueSwitch.PhysicalNicZone> pnicZonesByKey,
         VswitchDiagramModel diagramModel, OpaqueSwitch opaqueSwitch) {
      if (!ArrayUtil.isNullOrEmpty(ovsDiagramSpec.opaqueNetworks)) {
         for (OpaqueNetworkInfo opaqueNetworkInfo : ovsDiagramSpec.opaqueNetworks) {
            // if pnic zones are assigned for the current opaque network
            if (!ArrayUtil.isNullOrEmpty(opaqueNetworkInfo.pnicZone)) {
               // for each pnic zone
               for (String pnicZoneKey : opaqueNetworkInfo.pnicZone) {
                  // Zones that are not on this switch find no entry here and add no relations.
                  OpaqueSwitch.PhysicalNicZone zone = pnicZonesByKey
                        .get(pnicZoneKey);
                  // construct the relations
                  if (zone != null) {
                     // relation value depends on whether the zone has pnic
                     // bindings or not
                     String[] associatedPnics = zone.pnicDevice != null ? zone.pnicDevice
                           : opaqueSwitch.pnic;
                     // add pinned nics
                     List<VirtualNic> vnicsForOpaqueNetwork = vnicsByOpaqueNetworkId
                           .get(opaqueNetworkInfo.opaqueNetworkId);
                     // Rebuilt for each zone, so pinned relations are added once per zone the
                     // network has on the switch.
                     List<VirtualNic> unpinnedVnics = new ArrayList<VirtualNic>();
                     if (!CollectionUtil.isNullOrEmpty(vnicsForOpaqueNetwork)) {
                        for (VirtualNic vnic : vnicsForOpaqueNetwork) {
                           // if vnic has defined a pinned nic
                           if (vnic != null && vnic.spec != null && vnic.spec.pinnedPnic != null) {
                              // The pinned adapter is stored by device name, so it is resolved
                              // through pnicsByName; unknown names add no relation.
                              PhysicalNic pinnedPnic = pnicsByName.get(vnic.spec.pinnedPnic);
                              if (pinnedPnic != null) {
                                 // add pinned nic relation
                                 diagramModel.relations.add(new GraphRelation(
                                       vnic.key, pinnedPnic.key));
                              }
                           } else {
                              unpinnedVnics.add(vnic);
                           }
                        }
                     }
                     // The network relation is added for each associated adapter even when the
                     // network has no vmkernel adapters.
                     if (!ArrayUtil.isNullOrEmpty(associatedPnics)) {
                        for (String pnicKey : associatedPnics) {
                           diagramModel.relations.add(new GraphRelation(
                                 opaqueNetworkInfo.opaqueNetworkId, pnicKey));
                           if (!CollectionUtil.isNullOrEmpty(unpinnedVnics)) {
                              for (VirtualNic vnic : unpinnedVnics) {
                                 diagramModel.relations.add(new GraphRelation(
                                       vnic.key, pnicKey));
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Null entries are skipped; for a duplicate key or device name, the last adapter wins.
    */
   private void initPnicsMaps() {
      if (!ArrayUtil.isNullOrEmpty(ovsDiagramSpec.pnics)) {
         for (PhysicalNic pnic : ovsDiagramSpec.pnics) {
            if (pnic != null) {
               pnicsByKey.put(pnic.key, pnic);
               pnicsByName.put(pnic.device, pnic);
            }
         }
      }
   }

   /**
    * Adapters without an opaque network ID are left out; each list keeps the spec's order until
    * sortVmkernelAdapters runs.
    */
   private void initVnicsMap() {
      if (!ArrayUtil.isNullOrEmpty(ovsDiagramSpec.vnics)) {
         for (VirtualNic vnic : ovsDiagramSpec.vnics) {
            if (vnic != null && vnic.spec != null && vnic.spec.opaqueNetwork != null
                  && !StringUtil.isNullOrEmpty(vnic.spec.opaqueNetwork.opaqueNetworkId)) {
               List<VirtualNic> vnics = vnicsByOpaqueNetworkId.get(vnic.spec.opaqueNetwork.opaqueNetworkId);
               if (vnics == null) {
                  vnics = new ArrayList<VirtualNic>();
                  vnicsByOpaqueNetworkId.put(vnic.spec.opaqueNetwork.opaqueNetworkId, vnics);
               }
               vnics.add(vnic);
            }
         }
      }
   }

   private void initNetworkSpecsMap() {
      if (!ArrayUtil.isNullOrEmpty(ovsDiagramSpec.opaqueNetworkSpecs)) {
         for (OpaqueNetworkSpec spec : ovsDiagramSpec.opaqueNetworkSpecs) {
            if (spec != null && !StringUtil.isNullOrEmpty(spec.name)) {
               networkSpecsByName.put(spec.name, spec);
            }
         }
      }
   }

   /**
    * A network with no pnic zones counts as associated with any switch; one with zones is kept
    * only if every one of its zones is on this switch.
    */
   private boolean isNetworkAssociatedWithSwitch(
         Set<String> switchPnicZones, OpaqueNetworkInfo opaqueNetworkInfo) {
      if (opaqueNetworkInfo != null
            && !ArrayUtil.isNullOrEmpty(opaqueNetworkInfo.pnicZone)) {
         for (String opaqueNetworkZoneId : opaqueNetworkInfo.pnicZone) {
            if (!switchPnicZones.contains(opaqueNetworkZoneId)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Zones with an empty key are dropped, so networks referring to them are treated as not on this
    * switch.
    */
   private Map<String, OpaqueSwitch.PhysicalNicZone> getPnicZoneByKey(OpaqueSwitch opaqueSwitch) {
      Map<String, OpaqueSwitch.PhysicalNicZone> pnicZonesByKey = new HashMap<String, OpaqueSwitch.PhysicalNicZone>();
      if (!ArrayUtil.isNullOrEmpty(opaqueSwitch.pnicZone)) {
         for (OpaqueSwitch.PhysicalNicZone pnicZone : opaqueSwitch.pnicZone) {
            if (!StringUtil.isNullOrEmpty(pnicZone.key)) {
               pnicZonesByKey.put(pnicZone.key, pnicZone);
            }
         }
      }
      return pnicZonesByKey;
   }

   /**
    * Null titles sort first; other titles use String.compareTo, which is case-sensitive, so "B"
    * sorts before "a".
    */
   private void sortNetworks(List<PortGroupModel> opaqueNetworkModels) {
      Collections.sort(opaqueNetworkModels, new Comparator<PortGroupModel> () {
         @Override
         public int compare(PortGroupModel o1, PortGroupModel o2) {
            if (o1.title == null && o2.title == null) {
               return 0;
            } else if (o1.title == null) {
               return -1;
            } else if (o2.title == null) {
               return 1;
            } else {
               return o1.title.compareTo(o2.title);
            }
         }
      });
   }

   /**
    * The order comes from NetworkUtil.compareNicDevices with the "vmk" prefix.
    */
   private void sortVmkernelAdapters(List<PortModel> vmkNics) {
      // sort vmknics by device name
      Collections.sort(vmkNics, new Comparator<PortModel>() {
         @Override
         public int compare(PortModel vmk1, PortModel vmk2) {
            return NetworkUtil.compareNicDevices(vmk1.vmkDevice, vmk2.vmkDevice, "vmk");
         }
      });
   }

   /**
    * Sorts on the title, which holds the adapter's device name, using the "vmnic" prefix.
    */
   private void sortPhysicalAdapters(List<PhysicalAdapterModel> physicalNics) {
      Collections.sort(physicalNics, new Comparator<PhysicalAdapterModel>() {
         @Override
         public int compare(PhysicalAdapterModel adapter1, PhysicalAdapterModel adapter2) {
            return NetworkUtil.compareNicDevices(adapter1.title, adapter2.title, "vmnic");
         }
      });
   }
}
