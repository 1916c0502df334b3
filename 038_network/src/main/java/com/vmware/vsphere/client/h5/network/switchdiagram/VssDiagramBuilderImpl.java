/*
 * Builds a diagram model of one standard virtual switch on a host: its portgroups with their
 * VMkernel adapters, its physical adapters and the teaming links between them. The constructor
 * indexes the spec's portgroups, virtual nics, physical nics, network specs and active SRIOV
 * device ids into lookup maps once. Each buildDiagramModel call then resolves the switch's
 * portgroup and pnic keys against those maps. The portgroup pass must run before the teaming pass,
 * because it fills the list of portgroups on the switch and the portgroup-to-vnic map that the
 * teaming pass reads. Portgroups, VMkernel adapters and physical adapters are each sorted before
 * the model is returned.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram;

import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.GraphRelation;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PhysicalAdapterModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortGroupModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.PortStatus;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.SriovAdapterModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.VswitchDiagramModel;
import com.vmware.vsphere.client.dvs.api.switchdiagram.model.VswitchType;
import com.vmware.vsphere.client.h5.network.switchdiagram.model.internal.VlanType;
import com.vmware.vsphere.client.h5.network.switchdiagram.util.SwitchDiagramUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.VssDiagramBuilder;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.StandardNetworkSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.VssDiagramSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This is the builder for Vss Diagram model based on
 * {@link com.vmware.vsphere.client.dvs.api.switchdiagram.model.VswitchDiagramModel}.
 *
 * Note: You can use the same builder instance to build multiple models, but only if
 * those models are for the same host. For different hosts you need a separate builder
 */
public class VssDiagramBuilderImpl implements VssDiagramBuilder {

   /**
    * Kept after construction because hostValue is copied onto every physical adapter and VMkernel
    * port model built later.
    */
   private VssDiagramSpec vssDiagramSpec;

   // portgroups associated with the host
   private Map<String, PortGroup> portgroupsByKey = new HashMap<String, PortGroup>();

   // virtual nics associated with the host
   private Map<String, VirtualNic> vnicsByKey = new HashMap<String, VirtualNic>();

   // vnic key associated to each portgroup key
   private Map<String, String> vnicKeyByPortgroup = new HashMap<String, String>();

   // physical nics by nic key associated with the host
   private Map<String, PhysicalNic> pnicsByKey = new HashMap<String, PhysicalNic>();

   // physical nics by device name associated with the host
   private Map<String, PhysicalNic> pnicsByDevice =
         new HashMap<String, PhysicalNic>();

   // SRIOV device Ids associated with the host
   private Set<String> sriovDeviceIds =
         new HashSet<String>();

   // Network specs associated with the host
   private Map<String, StandardNetworkSpec> networkSpecByName =
         new HashMap<String, StandardNetworkSpec>();
   
   /**
    * Portgroups found on the switch during the current build, including ones without a spec;
    * written by addPortgroupsToDiagramModel and read by buildTeamingRelations.
    */
   private List<PortGroup> portGroupsOnSwitch = new ArrayList<PortGroup>();

   /**
    * Creates instance of VssDiagramBuilderImpl
    * @param vssDiagramSpec compute specs and compute values needed to build the network models
    */
   public VssDiagramBuilderImpl(VssDiagramSpec vssDiagramSpec) {
      if (vssDiagramSpec == null) {
         throw new IllegalArgumentException("vssDiagramSpec cannot be null");
      }

      this.vssDiagramSpec = vssDiagramSpec;
      // The lookup maps are filled only here, so every later build reuses them without reading the
      // spec arrays again.
      initPortgroupsMap();
      initVnicsMap();
      initPnicsMap();
      initNetworkSpecMap();
      initSriovDevicesSet();
   }

   /**
    * A null switch still yields a model with its switch type set, but with no key, portgroups,
    * pnics or relations.
    */
   @Override
   public VswitchDiagramModel buildDiagramModel(VirtualSwitch vswitch) {
      // portgroups of a previously built switch must not leak into this model
      portGroupsOnSwitch.clear();
      VswitchDiagramModel diagramModel = new VswitchDiagramModel();
      diagramModel.switchType = VswitchType.VSS.toString();
      if (vswitch != null) {
         diagramModel.switchKey = vswitch.key;
      }
      // Must precede buildTeamingRelations, which relies on portGroupsOnSwitch and
      // vnicKeyByPortgroup being filled by this call.
      addPortgroupsToDiagramModel(diagramModel, vswitch);
      addPnicsToDiagramModel(diagramModel, vswitch);
      buildTeamingRelations(diagramModel);
      
      return diagramModel;
   }

   private void initPortgroupsMap() {
      if (!ArrayUtils.isEmpty(vssDiagramSpec.portGroups)) {
         for (PortGroup portGroup : vssDiagramSpec.portGroups) {
            if (portGroup != null) {
               portgroupsByKey.put(portGroup.key, portGroup);
            }
         }
      }
   }

   private void initVnicsMap() {
      if (!ArrayUtils.isEmpty(vssDiagramSpec.vnics)) {
         for (VirtualNic vnic : vssDiagramSpec.vnics) {
            if (vnic != null) {
               // Keyed by the vnic's port rather than its key, because addPortsToPortgroupModel
               // looks vnics up by the portgroup Port.key.
               vnicsByKey.put(vnic.port, vnic);
            }
         }
      }
   }
   

   private void initPnicsMap() {
      if (!ArrayUtils.isEmpty(vssDiagramSpec.pnics)) {
         for (PhysicalNic pnic : vssDiagramSpec.pnics) {
            if (pnic != null) {
               pnicsByKey.put(pnic.key, pnic);
               // Two indexes over the same nics: by key for the switch's pnic list, and by device
               // name for the teaming order, which lists devices.
               pnicsByDevice.put(pnic.device, pnic);
            }
         }
      }
   }

   private void initNetworkSpecMap() {
      if (!ArrayUtils.isEmpty(vssDiagramSpec.stdNetworkSpecs)) {
         for (StandardNetworkSpec stdNetworkSpec : vssDiagramSpec.stdNetworkSpecs) {
            if (stdNetworkSpec != null) {
               networkSpecByName.put(stdNetworkSpec.name, stdNetworkSpec);
            }
         }
      }
   }

   private void initSriovDevicesSet() {
      if (!ArrayUtils.isEmpty(vssDiagramSpec.sriovInfos)) {
         for (SriovInfo sriovInfo : vssDiagramSpec.sriovInfos) {
            // Only active SRIOV entries with a non-empty id are kept; a pnic counts as SRIOV later
            // when its pci matches one of these ids.
            if (sriovInfo != null && sriovInfo.sriovActive
                  && StringUtils.isNotEmpty(sriovInfo.id)) {
               this.sriovDeviceIds.add(sriovInfo.id);
            }
         }
      }
   }

   private void addPortgroupsToDiagramModel(VswitchDiagramModel model,
         VirtualSwitch vswitch) {
      if (vswitch != null && !ArrayUtils.isEmpty(vswitch.portgroup)) {
         for (String pgKey : vswitch.portgroup) {
            // Keys missing from the spec are skipped; a portgroup without a spec still joins
            // portGroupsOnSwitch for teaming but gets no diagram model.
            PortGroup portGroup = portgroupsByKey.get(pgKey);
            if (portGroup != null) {
               portGroupsOnSwitch.add(portGroup);
               if (portGroup.spec != null) {
                  PortGroupModel portGroupModel = new PortGroupModel();
                  portGroupModel.id = portGroup.spec.name;
                  portGroupModel.title = portGroup.spec.name;
                  portGroupModel.portgroupKey = pgKey;

                  // set vlan
                  String vlanText = SwitchDiagramUtil.getVlanString(VlanType.VLAN);
                  // A vlanId of 100 gives the VLAN label followed by " 100"; a vlanId of 0 or
                  // below gives the label followed by the "na" string.
                  vlanText = String.format("%s %s", vlanText,
                        portGroup.spec.vlanId > 0 ? portGroup.spec.vlanId
                              : NetworkStringUtil.getString("na"));
                  portGroupModel.vlan = vlanText;

                  // Populate from network spec
                  StandardNetworkSpec networkSpec = networkSpecByName
                        .get(portGroup.spec.name);
                  if (networkSpec != null) {
                     portGroupModel.virtualMachinesCount = networkSpec.vmCount;
                     if (networkSpec.provider != null) {
                        portGroupModel.portgroupValue = networkSpec.provider.getValue();
                     }
                  }
                  addPortsToPortgroupModel(portGroupModel, portGroup);
                  model.portGroups.add(portGroupModel);
               }
            }
         }
         // Sorting happens once, after every portgroup of the switch has been added.
         sortPortgroups(model.portGroups);
      }
   }

   private void addPnicsToDiagramModel(VswitchDiagramModel model, VirtualSwitch vswitch) {
      if (vswitch != null  && !ArrayUtils.isEmpty(vswitch.pnic)) {
         for (String pnicKey : vswitch.pnic) {
            PhysicalNic physicalNic = pnicsByKey.get(pnicKey);
            if (physicalNic != null) {
               PhysicalAdapterModel physicalAdapterModel = new PhysicalAdapterModel();
               // Replaces the plain model so an SRIOV-capable pnic is emitted as a
               // SriovAdapterModel carrying its pci as the physical function id.
               if (sriovDeviceIds.contains(physicalNic.pci)) {
                  physicalAdapterModel = new SriovAdapterModel();
                  ((SriovAdapterModel) physicalAdapterModel).physicalFunctionId =
                        physicalNic.pci;
               }
               physicalAdapterModel.id = pnicKey;
               physicalAdapterModel.hostValue = vssDiagramSpec.hostValue;
               physicalAdapterModel.title = physicalNic.device;
               // Defaults to disconnected with link down; only a present linkSpeed flips both.
               physicalAdapterModel.portStatus = PortStatus.DISCONNECTED;

               // set nic link properties
               physicalAdapterModel.pNicLinkUp = false;
               // A null linkSpeed is read as no link, leaving speed and duplex unset.
               if (physicalNic.linkSpeed != null) {
                  physicalAdapterModel.pNicLinkUp = true;
                  physicalAdapterModel.linkSpeed =
                        Integer.toString(physicalNic.linkSpeed.speedMb);
                  physicalAdapterModel.duplex = SwitchDiagramUtil.getDuplexString(physicalNic.linkSpeed.duplex);
                  physicalAdapterModel.portStatus = PortStatus.CONNECTED;
               }
               model.pnics.add(physicalAdapterModel);
            }
         }
         sortPhysicalAdapters(model.pnics);
      }
   }

   private void addPortsToPortgroupModel(PortGroupModel portGroupModel,
         PortGroup portGroup) {
      if (!ArrayUtils.isEmpty(portGroup.port)) {
         for (PortGroup.Port port : portGroup.port) {
            // Only ports whose connectee type is host are VMkernel adapters; other port types are
            // not shown here.
            if (PortGroup.PortConnecteeType.host.toString().equals(port.type)) {
               VirtualNic virtualNic = vnicsByKey.get(port.key);
               if (virtualNic != null) {
                  PortModel portModel = new PortModel();
                  portModel.id = virtualNic.port;
                  portModel.hostValue = vssDiagramSpec.hostValue;
                  portModel.vmkDevice = virtualNic.device;
                  portModel.portStatus = PortStatus.CONNECTED;
                  // set vnic ip
                  portModel.title = String.format("%s : %s", virtualNic.device,
                        SwitchDiagramUtil.getIpInfo(virtualNic, true));

                  portGroupModel.vmkernelAdapters.add(portModel);

                  // map portgroup key to vnic key
                  vnicKeyByPortgroup.put(portGroup.key, virtualNic.port);
               }
            }
         }

         sortVmkernelAdapters(portGroupModel.vmkernelAdapters);
      }
   }

   /**
    * Populates model with relations
    *
    * @param diagramModel
    */
   private void buildTeamingRelations(VswitchDiagramModel diagramModel) {
      // Each active nic device in a portgroup's computed teaming order yields up to two edges,
      // portgroup name to pnic key and vmk port to pnic key; devices with no matching pnic on the
      // host are skipped.
      if(CollectionUtils.isNotEmpty(portGroupsOnSwitch)) {
         for(PortGroup portGroup : portGroupsOnSwitch) {
            if(portGroup != null && portGroup.computedPolicy != null
                  && portGroup.computedPolicy.nicTeaming != null
                  && portGroup.computedPolicy.nicTeaming.nicOrder != null) {
               // Only active uplinks are linked; nics listed elsewhere in the teaming order get no
               // relation.
               String[] pnicDevices = portGroup.computedPolicy.nicTeaming.nicOrder.activeNic;
               if(!ArrayUtils.isEmpty(pnicDevices)) {
                  for(String pnicDevice : pnicDevices) {
                     PhysicalNic pnic = pnicsByDevice.get(pnicDevice);
                     if(pnic != null) {
                        // Add relation with portgroup and pnic
                        if (portGroup.spec != null && StringUtils.isNotEmpty(portGroup.spec.name)) {
                           // For portgroup "Management" with active device "vmnic0" whose key is
                           // K, this adds the edge Management→K.
                           diagramModel.relations.add(new GraphRelation(portGroup.spec.name, pnic.key));
                        }

                        // Add relation with vnic and pnic
                        String vnicKey = vnicKeyByPortgroup.get(portGroup.key);
                        if(vnicKey != null) {
                           diagramModel.relations.add(new GraphRelation(vnicKey, pnic.key));
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private void sortPortgroups(List<PortGroupModel> portGroupModels) {
      Collections.sort(portGroupModels, new Comparator<PortGroupModel>() {
         @Override
         public int compare(PortGroupModel pg1, PortGroupModel pg2) {
            // Null titles sort first: titles null, "B", "A" end up as null, "A", "B".
            if (pg1.title == null && pg2.title == null) {
               return 0;
            } else if (pg1.title == null) {
               return -1;
            } else if (pg2.title == null) {
               return 1;
            }
            return pg1.title.compareTo(pg2.title);
         }
      });
   }

   private void sortVmkernelAdapters(List<PortModel> vmkNics) {
      Collections.sort(vmkNics, new Comparator<PortModel>() {
         @Override
         public int compare(PortModel vmk1, PortModel vmk2) {
            // Ordering by vmk device name is delegated to NetworkUtil with the "vmk" prefix.
            return NetworkUtil.compareNicDevices(vmk1.vmkDevice, vmk2.vmkDevice, "vmk");
         }
      });
   }

   private void sortPhysicalAdapters(List<PhysicalAdapterModel> physicalNics) {
      Collections.sort(physicalNics, new Comparator<PhysicalAdapterModel>() {
         @Override
         public int compare(PhysicalAdapterModel adapter1,
               PhysicalAdapterModel adapter2) {
            // Physical adapters are ordered by device name, held in title, using the "vmnic"
            // prefix.
            return NetworkUtil.compareNicDevices(adapter1.title, adapter2.title, "vmnic");
         }
      });
   }
}
