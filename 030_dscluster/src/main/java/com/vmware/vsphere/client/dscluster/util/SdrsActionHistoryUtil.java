/*
 * Builds display text for storage DRS action history. It joins the labels of relocated disks,
 * builds the localized action sentence with those names inserted, and picks per-target model data
 * in the same order as the targets. The three methods are independent, and each reads localized
 * strings through Util.
 */
package com.vmware.vsphere.client.dscluster.util;

import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.MonitorTargetData;

import java.util.Map;

public class SdrsActionHistoryUtil {
    public static String getVmDiskNames(
          int[] relocateSpecDiskIds,
          Map<Integer, VirtualDisk> vmVirtualDisks) {
       
       // A null or empty id array or disk map yields the localized missing-object label, not an
       // empty string.
       if (relocateSpecDiskIds == null ||
             relocateSpecDiskIds.length == 0 ||
             vmVirtualDisks == null ||
             vmVirtualDisks.size() == 0) {
             return Util.
                   getLocalizedString("sdrs.history.missingObjectNameLabel");
       }
       
       // The separator starts empty and is set after the first label is added, so it appears only
       // between labels. Labels A then B give "A" + separator + "B". If no id matches a disk with
       // device info, the result is "".
       String diskNames = "";
       String diskNamesSeparator = "";
        for (int locatorDiskId : relocateSpecDiskIds) {
            VirtualDisk disk = vmVirtualDisks.get(locatorDiskId);
            if (disk != null && disk.deviceInfo != null) {
               diskNames += (diskNamesSeparator + disk.deviceInfo.label);
               // The separator is localized once, on the first match, and then reused.
               if (diskNamesSeparator.equals("")) {
                  diskNamesSeparator = Util.
                     getLocalizedString("sdrs.history.vmVirtualDisksNameSeparator");
               }
            }
        }
        
        return diskNames;
    }
    
    /**
     * actionHistoryText is used as a localization key. Non-empty disk names are passed to it as a
     * format argument.
     */
    public static String getFormattedActionText(
          String actionHistoryText,
          String vmDiskNames) {
       String actionText;
       if (vmDiskNames != null && !vmDiskNames.equals("")) {
          actionText = Util.getLocalizedString(actionHistoryText, vmDiskNames);
       } else {
          actionText = Util.getLocalizedString(actionHistoryText);
       }
       
       // A suffix is appended only when actionHistoryText equals the localized text of one of the
       // two migrate keys. Any other text gets no suffix.
       if (actionHistoryText.equals(Util.getLocalizedString("sdrs.history.migrateVmConfigFile"))) {
          actionText += Util.getLocalizedString("sdrs.history.sourceDestination");
       } else if (actionHistoryText.equals(Util.getLocalizedString("sdrs.history.migrateHardDisks"))) {
          actionText += Util.getLocalizedString("sdrs.history.vmSourceDestination");
       }
       
       return actionText;
    }
    
    public static MonitorTargetData[] getTargetObjectsData(
          Map<Object, MonitorTargetData> objPropsByRef,
          ManagedObjectReference[] targets) {
       
       // A null targets array gives an empty result.
       if (targets == null) {
          return new MonitorTargetData[0];
       }
       
       MonitorTargetData[] targetsData = new MonitorTargetData[targets.length];
       
       // The output array is parallel to targets, with a null slot wherever a target has no entry
       // in objPropsByRef.
       for (int i = 0; i < targets.length; i++) {
          targetsData[i] = objPropsByRef.get(targets[i]);
       }
       
       return targetsData;
    }
}
