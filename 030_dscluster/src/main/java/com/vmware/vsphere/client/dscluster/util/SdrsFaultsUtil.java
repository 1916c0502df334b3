/*
 * Sorts storage DRS faults into VM-level and virtual-disk-level targets and builds fault list
 * items that carry per-exception detail rows, help ids and prevented-recommendation data.
 * getFaultListData collects the VM references into two sets and fetches model data for each set in
 * one batch. It then builds one list item per non-null fault. buildFaultListItem takes the item's
 * datastore target from the fault's first entry only. buildFaultDetailsList adds one detail row
 * per exception of each disk-level entry. isFaultByVirtualDisk is the shared test that decides
 * which set, and later which map, a VM belongs to.
 */
package com.vmware.vsphere.client.dscluster.util;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.fault.CannotAccessNetwork;
import com.vmware.vim.binding.vim.fault.CannotPlaceWithoutPrerequisiteMoves;
import com.vmware.vim.binding.vim.fault.FaultToleranceAntiAffinityViolated;
import com.vmware.vim.binding.vim.fault.FaultTolerancePrimaryPowerOnNotAttempted;
import com.vmware.vim.binding.vim.fault.InsufficientStorageSpace;
import com.vmware.vim.binding.vim.fault.InvalidDatastoreState;
import com.vmware.vim.binding.vim.fault.NoCompatibleDatastore;
import com.vmware.vim.binding.vim.fault.NoCompatibleHost;
import com.vmware.vim.binding.vim.fault.NoConnectedDatastore;
import com.vmware.vim.binding.vim.fault.NoDiskSpace;
import com.vmware.vim.binding.vim.fault.RuleViolation;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveDiskInMultiWriterMode;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveFTVm;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveIndependentDisk;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveManuallyPlacedSwapFile;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveManuallyPlacedVm;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveSharedDisk;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveTemplate;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveVmInUserFolder;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveVmWithMountedCDROM;
import com.vmware.vim.binding.vim.fault.StorageDrsCannotMoveVmWithNoFilesInLayout;
import com.vmware.vim.binding.vim.fault.StorageDrsIolbDisabledInternally;
import com.vmware.vim.binding.vim.fault.StorageDrsUnableToMoveFiles;
import com.vmware.vim.binding.vim.fault.VmFaultToleranceTooManyVMsOnHost;
import com.vmware.vim.binding.vim.fault.WillLoseHAProtection;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.DatastoreNameData;
import com.vmware.vsphere.client.drs.model.DrsFaultDetailItem;
import com.vmware.vsphere.client.drs.model.DrsFaultListItem;
import com.vmware.vsphere.client.drs.model.PreventedRecommendation;
import com.vmware.vsphere.client.drs.model.VmMonitorTargetData;
import com.vmware.vsphere.client.drs.util.FaultsLocalizationUtil;
import com.vmware.vsphere.client.dscluster.model.SdrsFaultVmData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

public class SdrsFaultsUtil {
   
   /**
    * Upper bound, exclusive, for disk ids counted as disk-level faults. For example, id 2000
    * passes, while ids 0 and 1000000 do not.
    */
   private static final int VM_DISK_RESERVED_IDS_MAX_THRESHOLD = 1000000;
   private static final String DRS_FAULT_HELP_ID_PREFIX = "com.vmware.vsphere.troubleshooting.doc.";
   /**
    * Icon id set on every detail row that has a disk id.
    */
   private static final String ICON_VM_DISK = "vx-icon-vmDisk";

   /** 
    * Retrieves two sets containing the moref of the VM/s for (a) VM level and (b) VMDK level faults
    * @param sdrsFaultsArray Array of {@link DrsFaults} to query
    * @param faultsByVmTargets Set that must be filled with the VM/s for (a) VM level faults
    * @param faultsByVmDiskTargets Set that must be filled with the VM/s for (b) VMDK level faults
    */
   public static void getFaultTargetEntities(
                              DrsFaults[] sdrsFaultsArray,
                              Set<ManagedObjectReference> faultsByVmTargets,
                              Set<ManagedObjectReference> faultsByVmDiskTargets) {

      for (DrsFaults sdrsFault : sdrsFaultsArray) {
         // Null faults and faults without entries are skipped.
         if (sdrsFault != null && sdrsFault.getFaultsByVm() != null) {
            for (DrsFaults.FaultsByVm vmFault : sdrsFault.getFaultsByVm()) {
               ManagedObjectReference vmRef = vmFault.getVm();
               // Entries without a VM reference are ignored.
               if (vmRef != null) {
                  // A FaultsByVirtualDisk with no disk, or with an id outside the accepted range,
                  // counts as VM-level. A VM with entries of both kinds lands in both sets.
                  if (vmFault instanceof DrsFaults.FaultsByVirtualDisk
                           && isFaultByVirtualDisk((DrsFaults.FaultsByVirtualDisk) vmFault)) {
                     faultsByVmDiskTargets.add(vmRef);
                  } else {
                     faultsByVmTargets.add(vmRef);
                  }
               }
            }
         }
      }
   }


   
   /**
    * Unlike the row-per-entry list in MaintenanceModeMutationUtil, this returns one item per
    * non-null fault, with the entries folded into its details. A null or empty input returns an
    * empty array.
    */
   public static DrsFaultListItem[] getFaultListData(
         DrsFaults[] sdrsFaultsArray,
         QueryBindingService queryBindingService) {
      List<DrsFaultListItem> drsFaultItems = new ArrayList<DrsFaultListItem>();
      if (!ArrayUtils.isEmpty(sdrsFaultsArray)) {
         Set<ManagedObjectReference> faultsByVmTargets = new HashSet<ManagedObjectReference>();
         Set<ManagedObjectReference> faultsByVmDiskTargets = new HashSet<ManagedObjectReference>();
         SdrsFaultsUtil.getFaultTargetEntities(
                 sdrsFaultsArray, faultsByVmTargets, faultsByVmDiskTargets);

         // The maps are keyed by Object, so lookups by an entry's ManagedObjectReference match the
         // provider keys that ModelPropertyRetrievalUtil stores.
         Map<Object, VmMonitorTargetData> byVmFaultsTargetData = ModelPropertyRetrievalUtil
               .getObjectProperties(
                        queryBindingService,
                        faultsByVmTargets.toArray(new ManagedObjectReference[0]),
                        VirtualMachine.class.getSimpleName(),
                        VmMonitorTargetData.class);

         Map<Object, SdrsFaultVmData> byVmDiskFaultsTargetData = ModelPropertyRetrievalUtil
               .getObjectProperties(
                        queryBindingService,
                        faultsByVmDiskTargets.toArray(new ManagedObjectReference[0]),
                        VirtualMachine.class.getSimpleName(),
                        SdrsFaultVmData.class);

         for (DrsFaults sdrsFault : sdrsFaultsArray) {
            if (sdrsFault != null) {
               DrsFaultListItem faultListItem = buildFaultListItem(sdrsFault,
                     byVmFaultsTargetData, byVmDiskFaultsTargetData);
               drsFaultItems.add(faultListItem);
            }
         }
      }
      return drsFaultItems
            .toArray(new DrsFaultListItem[drsFaultItems.size()]);
   }

   private static DrsFaultListItem buildFaultListItem(
         DrsFaults sdrsFault,
         Map<Object, VmMonitorTargetData> byVmFaultsTargetData,
         Map<Object, SdrsFaultVmData> byVmDiskFaultsTargetData) {
      DrsFaultListItem faultListItem = new DrsFaultListItem();
      // The fault's reason is copied as it is, whatever the entries contain.
      faultListItem.setReason(sdrsFault.getReason());

      // Only the first entry decides the item's target. The target stays unset when that entry is
      // VM-level, its VM has no fetched data, or no datastore is found for its disk id.
      if (sdrsFault.getFaultsByVm() != null
            && sdrsFault.getFaultsByVm().length > 0
            && sdrsFault.getFaultsByVm()[0] instanceof DrsFaults.FaultsByVirtualDisk) {
         DrsFaults.FaultsByVirtualDisk firstFault = (DrsFaults.FaultsByVirtualDisk) sdrsFault
               .getFaultsByVm()[0];
         if (isFaultByVirtualDisk(firstFault)) {
            SdrsFaultVmData vmData = byVmDiskFaultsTargetData
                  .get(firstFault.getVm());
            if (vmData != null) {
               DatastoreNameData datastoreData = vmData
                     .getVmdkDatastoreData(firstFault.getDisk().getDiskId());
               if (datastoreData != null){
                  faultListItem.setTarget(datastoreData);
               }
            }
         }

      }
      // Details are built from every entry, not only the first.
      faultListItem.setDetails(buildFaultDetailsList(sdrsFault,
            byVmFaultsTargetData, byVmDiskFaultsTargetData));
      return faultListItem;
   }

   private static List<DrsFaultDetailItem> buildFaultDetailsList(
         DrsFaults fault,
         Map<Object, VmMonitorTargetData> byVmFaultsTargetData,
         Map<Object, SdrsFaultVmData> byVmDiskFaultsTargetData) {
      List<DrsFaultDetailItem> faultDetailItems = new ArrayList<DrsFaultDetailItem>();

      // A fault with a null entry array gives an empty details list.
      if (fault.getFaultsByVm() == null) {
         return faultDetailItems;
      }
      for (DrsFaults.FaultsByVm vmFault : fault.getFaultsByVm()) {
         // Only FaultsByVirtualDisk entries with at least one exception produce rows. Plain
         // FaultsByVm entries produce none.
         if (!ArrayUtils.isEmpty(vmFault.getFault())
               && vmFault instanceof DrsFaults.FaultsByVirtualDisk) {
            DrsFaults.FaultsByVirtualDisk vmDiskFault = (DrsFaults.FaultsByVirtualDisk) vmFault;
            // diskId stays null when the disk is absent or its id is out of range.
            // createDrsFaultDetailItem then handles the row as VM-level.
            Integer diskId = null;
            if (isFaultByVirtualDisk(vmDiskFault)) {
               diskId = vmDiskFault.getDisk().getDiskId();
            }

            // One detail row per exception, each sharing the entry's disk id and VM.
            for (Exception methodFault : vmDiskFault.getFault()) {
               DrsFaultDetailItem faultDetailItem = createDrsFaultDetailItem(
                     diskId, vmFault.getVm(), methodFault,
                     byVmFaultsTargetData, byVmDiskFaultsTargetData);
               faultDetailItems.add(faultDetailItem);
            }
         }
      }
      return faultDetailItems;
   }

   private static DrsFaultDetailItem createDrsFaultDetailItem(
         Integer diskId,
         ManagedObjectReference vm,
         Exception methodFault,
         Map<Object, VmMonitorTargetData> byVmFaultsTargetData,
         Map<Object, SdrsFaultVmData> byVmDiskFaultsTargetData) {
      DrsFaultDetailItem detailsItem = new DrsFaultDetailItem();
      // The help id is chosen from the exception's class.
      detailsItem.setHelpId(getDrsFaultHelpExtensionId(methodFault));

      String faultDetailMessage = FaultsLocalizationUtil
            .getDrsFaultMessage(methodFault);
      detailsItem.setFaultDetailMessage(faultDetailMessage);

      PreventedRecommendation preventedRecommendation = new PreventedRecommendation();

      // Disk-level path. VM, datastore and disk name are filled only when the VM was fetched, but
      // the disk icon is set either way.
      if (diskId != null) {
         String vmdkName = null;
         SdrsFaultVmData vmData = byVmDiskFaultsTargetData.get(vm);
         if (vmData != null) {
            vmdkName = vmData.getVmdkName(diskId);
            DatastoreNameData datastoreData = vmData
                  .getVmdkDatastoreData(diskId);
            preventedRecommendation.setTargetVm(vmData);
            preventedRecommendation.setTargetVmds(datastoreData);
            preventedRecommendation.setTargetVmdk(vmdkName);
         }
         detailsItem.setPreventedRecommendationIcon(ICON_VM_DISK);
      } else if (vm != null) {
         VmMonitorTargetData vmData = byVmFaultsTargetData.get(vm);   
         preventedRecommendation.setTargetVm(vmData);   
         if (vmData != null) {
            detailsItem.setPreventedRecommendationIcon(vmData.getPrimaryIconId());
         }
      }
      detailsItem.setPreventedRecommendation(preventedRecommendation);
      return detailsItem;
   }

   /**
    * Checks run in order, and the first matching class wins. Any class not listed falls back to
    * the same id as the NoDiskSpace group.
    */
   private static String getDrsFaultHelpExtensionId(Exception fault) {
      String helpId;

      if (fault instanceof RuleViolation) {
         helpId = "IDH_TSVM_AFFINITY";
      } else if (fault instanceof NoCompatibleHost
            || fault instanceof NoCompatibleDatastore
            || fault instanceof NoConnectedDatastore) {
         helpId = "vc_301";
      } else if (fault instanceof StorageDrsCannotMoveTemplate
            || fault instanceof StorageDrsCannotMoveFTVm
            || fault instanceof StorageDrsCannotMoveDiskInMultiWriterMode
            || fault instanceof StorageDrsCannotMoveManuallyPlacedSwapFile
            || fault instanceof StorageDrsCannotMoveVmInUserFolder
            || fault instanceof StorageDrsCannotMoveVmWithMountedCDROM
            || fault instanceof StorageDrsCannotMoveVmWithNoFilesInLayout
            || fault instanceof StorageDrsCannotMoveIndependentDisk
            || fault instanceof StorageDrsCannotMoveSharedDisk
            || fault instanceof StorageDrsCannotMoveManuallyPlacedVm
            || fault instanceof CannotPlaceWithoutPrerequisiteMoves
            || fault instanceof StorageDrsUnableToMoveFiles
            || fault instanceof WillLoseHAProtection) {
         helpId = "vc_302";
      } else if (fault instanceof InsufficientStorageSpace) {
         helpId = "vc_303";
      } else if (fault instanceof NoDiskSpace
            || fault instanceof InvalidDatastoreState
            || fault instanceof CannotAccessNetwork
            || fault instanceof StorageDrsIolbDisabledInternally) {
         helpId = "vc_304";
      } else if (fault instanceof FaultTolerancePrimaryPowerOnNotAttempted
            || fault instanceof VmFaultToleranceTooManyVMsOnHost
            || fault instanceof FaultToleranceAntiAffinityViolated) {
         helpId = "vc_305";
      } else {
         helpId = "vc_304";
      }

      return helpId;
   }

   /**
    * Checks whether the FaultsByVm object contains information for disk
    * 
    * @param vmFault
    *           FaultsByVm to check
    * @return 'true' if disk information is present
    */
   public static boolean isFaultByVirtualDisk(
         DrsFaults.FaultsByVirtualDisk vmFault) {
      // Worked cases: a null disk returns false; diskId 0 or a negative id returns false; diskId
      // 1000000 or higher returns false; diskId 2000 returns true.
      return vmFault.disk != null && vmFault.disk.diskId > 0
            && vmFault.disk.diskId < VM_DISK_RESERVED_IDS_MAX_THRESHOLD;
   }
}
