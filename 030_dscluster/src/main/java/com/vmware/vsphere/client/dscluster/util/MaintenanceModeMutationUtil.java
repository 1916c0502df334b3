/*
 * Turns storage DRS faults into flat list rows, one row per VM entry of each fault. Each row holds
 * the entry's localized fault messages, the disk name, and the name, icon, reference and labels of
 * the VM and its host. SdrsFaultsUtil.getFaultTargetEntities first sorts the VMs into disk-level
 * and VM-level sets. Properties for each set are then fetched in one batch through
 * ModelPropertyRetrievalUtil. buildFaultListItem looks up each entry's VM in whichever map matches
 * that same split.
 */
package com.vmware.vsphere.client.dscluster.util;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.util.FaultsLocalizationUtil;
import com.vmware.vsphere.client.dscluster.model.SdrsDiskFaultVmEntryData;
import com.vmware.vsphere.client.dscluster.model.SdrsFaultListItem;
import com.vmware.vsphere.client.dscluster.model.SdrsFaultVmEntryData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class MaintenanceModeMutationUtil {
   
   /**
    * Builds one fault list item per VM fault contained in the given SDRS faults
    */
   public static SdrsFaultListItem[] getFaultListData(
         DrsFaults[] sdrsFaultsArray,
         QueryBindingService queryBindingService) {
      List<SdrsFaultListItem> drsFaultItems = new ArrayList<SdrsFaultListItem>();
      // A null or empty input array skips both queries and yields an empty array.
      if (!ArrayUtils.isEmpty(sdrsFaultsArray)) {
         // Sets remove duplicates, so a VM named by several faults is fetched only once for each
         // model class.
         Set<ManagedObjectReference> faultsByVmTargets = new HashSet<ManagedObjectReference>();
         Set<ManagedObjectReference> faultsByVmDiskTargets = new HashSet<ManagedObjectReference>();
         // Fills both sets in place. An entry goes into the disk set only when it is a
         // FaultsByVirtualDisk whose disk id passes isFaultByVirtualDisk, and otherwise into the
         // VM set.
         SdrsFaultsUtil.getFaultTargetEntities(
                 sdrsFaultsArray, faultsByVmTargets, faultsByVmDiskTargets);

            // Only references whose type string equals "VirtualMachine" are queried, and the
            // result is keyed by each model's provider reference. An empty set gives an empty map
            // without a query.
            Map<ManagedObjectReference, SdrsFaultVmEntryData> faultVmsEntryData = ModelPropertyRetrievalUtil
               .getObjectProperties(
                        queryBindingService,
                        faultsByVmTargets.toArray(new ManagedObjectReference[0]),
                        VirtualMachine.class.getSimpleName(),
                        SdrsFaultVmEntryData.class);

         Map<ManagedObjectReference, SdrsDiskFaultVmEntryData> faultVmDiskEntryData = ModelPropertyRetrievalUtil
               .getObjectProperties(
                        queryBindingService,
                        faultsByVmDiskTargets.toArray(new ManagedObjectReference[0]),
                        VirtualMachine.class.getSimpleName(),
                        SdrsDiskFaultVmEntryData.class);

         // Null faults are skipped, and each remaining fault adds as many rows as it has VM
         // entries.
         for (DrsFaults sdrsFault : sdrsFaultsArray) {
            if (sdrsFault != null) {
               drsFaultItems
                     .addAll(buildFaultListItem(sdrsFault, faultVmsEntryData,
                           faultVmDiskEntryData));
            }
         }
      }
      return drsFaultItems
            .toArray(new SdrsFaultListItem[drsFaultItems.size()]);
   }
   
   /**
    * Returns one row for every FaultsByVm entry of the fault, including entries with no
    * exceptions. Those rows keep only the placeholder disk name and have no description or VM and
    * host data.
    */
   private static List<SdrsFaultListItem> buildFaultListItem(
         DrsFaults sdrsFault,
         Map<ManagedObjectReference, SdrsFaultVmEntryData> faultVmsEntryData,
         Map<ManagedObjectReference, SdrsDiskFaultVmEntryData> faultVmDiskEntryData
         ) {

      List<SdrsFaultListItem> faultListItems = new ArrayList<SdrsFaultListItem>();
      for (DrsFaults.FaultsByVm vmFault : sdrsFault.getFaultsByVm()) {
         SdrsFaultListItem sdrsFaultListItem = new SdrsFaultListItem();
         // Placeholder that stays in place for VM-level entries, which have no disk.
         sdrsFaultListItem.diskName = "--";
         // The description and the VM and host fields are filled only when the entry carries at
         // least one exception.
         if (!ArrayUtils.isEmpty(vmFault.getFault())) {
            // One localized message per exception, in the order the exceptions appear in the
            // entry.
            sdrsFaultListItem.description = new ArrayList<String>(vmFault
                  .getFault().length);
            for (Exception methodFault : vmFault.getFault()) {
               String faultDescription = FaultsLocalizationUtil
                     .getDrsFaultMessage(methodFault);
               sdrsFaultListItem.description.add(faultDescription);
            }

            // This uses the same test as getFaultTargetEntities, so the VM is looked up in the map
            // it was fetched into.
            if (vmFault instanceof DrsFaults.FaultsByVirtualDisk
                  && SdrsFaultsUtil
                        .isFaultByVirtualDisk((DrsFaults.FaultsByVirtualDisk) vmFault)) {
               DrsFaults.FaultsByVirtualDisk fault = (DrsFaults.FaultsByVirtualDisk) vmFault;
               SdrsDiskFaultVmEntryData diskFaultVmData = faultVmDiskEntryData
                     .get(vmFault.getVm());
               // Resolves the disk name from the fault's disk id; for example, disk id 2000 is
               // passed to getVmdkName(2000).
               sdrsFaultListItem.diskName = diskFaultVmData
                     .getVmdkName(fault.getDisk().getDiskId());
               sdrsFaultListItem.vmName = diskFaultVmData.getName();
               sdrsFaultListItem.vmIcon = diskFaultVmData.getPrimaryIconId();
               sdrsFaultListItem.vm = (ManagedObjectReference) diskFaultVmData.getProvider();
               sdrsFaultListItem.vmLabelIds = diskFaultVmData.getLabelIds();
               // Host fields come from the host property carried by the fetched VM data, not from
               // a separate query.
               sdrsFaultListItem.hostName = diskFaultVmData.host.getName(); 
               sdrsFaultListItem.hostIcon = diskFaultVmData.host.getPrimaryIconId();
               sdrsFaultListItem.host = (ManagedObjectReference) diskFaultVmData.host.getProvider();
               sdrsFaultListItem.hostLabelIds = diskFaultVmData.host.getLabelIds();
            } else {
               // VM-level path, which reads from the map fetched with SdrsFaultVmEntryData.
               SdrsFaultVmEntryData faultVmData = faultVmsEntryData
                     .get(vmFault.getVm());
               sdrsFaultListItem.vmName = faultVmData.getName();
               sdrsFaultListItem.vmIcon = faultVmData.getPrimaryIconId();
               sdrsFaultListItem.vmLabelIds = faultVmData.getLabelIds();
               sdrsFaultListItem.vm = (ManagedObjectReference) faultVmData.getProvider();
               sdrsFaultListItem.hostName = faultVmData.host.getName(); 
               sdrsFaultListItem.hostIcon = faultVmData.host.getPrimaryIconId();
               sdrsFaultListItem.host = (ManagedObjectReference) faultVmData.host.getProvider();
               sdrsFaultListItem.hostLabelIds = faultVmData.host.getLabelIds();
            }

         }
         faultListItems.add(sdrsFaultListItem);
      }
      return faultListItems;
   }
}
