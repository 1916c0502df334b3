package com.vmware.vsphere.client.clusterui.util;

import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.fault.DrsDisabledOnVm;
import com.vmware.vim.binding.vim.fault.DrsVmotionIncompatibleFault;
import com.vmware.vim.binding.vim.fault.InsufficientHostCapacityFault;
import com.vmware.vim.binding.vim.fault.InsufficientResourcesFault;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NoActiveHostInCluster;
import com.vmware.vim.binding.vim.fault.NoCompatibleHardAffinityHost;
import com.vmware.vim.binding.vim.fault.NoCompatibleHost;
import com.vmware.vim.binding.vim.fault.NoCompatibleSoftAffinityHost;
import com.vmware.vim.binding.vim.fault.NotEnoughLogicalCpus;
import com.vmware.vim.binding.vim.fault.RuleViolation;
import com.vmware.vim.binding.vim.fault.SoftRuleVioCorrectionDisallowed;
import com.vmware.vim.binding.vim.fault.SoftRuleVioCorrectionImpact;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vsphere.client.clusterui.model.monitor.FaultVmTargetData;
import com.vmware.vsphere.client.drs.model.DrsFaultDetailItem;
import com.vmware.vsphere.client.drs.model.DrsFaultListItem;
import com.vmware.vsphere.client.drs.model.PreventedRecommendation;
import com.vmware.vsphere.client.drs.model.TargetNameData;
import com.vmware.vsphere.client.drs.util.FaultsLocalizationUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class with methods used for conversion of DrsFaults arrays to list items.
 */
public class DrsFaultsUtil {
   private static final Log _logger = LogFactory.getLog(DrsFaultsUtil.class);

   /**
    * Compared against DrsFaults.reason to choose how each detail row's prevented recommendation
    * and icon are built.
    */
   private static final String DRSFAULT_POWERONVM = "powerOnVm";
   private static final String DRSFAULT_INCREASECAP = "increaseCapacity";
   private static final String DRSFAULT_ENTERSTANDBY = "enterStandby";
   private static final String DRSFAULT_INSUFFICIENT_RESOURCES = "unreservedCapacity";

   private static final String HOST_POWER_ON_ICON_CLASS = "vx-icon-hostPowerOn";
   private static final String CLUSTER_EDIT_ICON_CLASS = "vx-icon-cluster-edit";
   private static final String HOST_ENTER_STANDBY_MODE_ICON_CLASS = "vx-icon-hostShutDown";

   // The class contains only static utility methods and should not be instantiated
   private DrsFaultsUtil() { }

   /**
    * Finds all unique VM references from DrsFaults array
    * @param drsFaultsArray
    * @return Return a set of all unique VMs
    */
   public static Set<ManagedObjectReference> getVmReferences(DrsFaults[] drsFaultsArray) {
      // A set, so a VM named by several faults is returned once.
      Set<ManagedObjectReference> vmRefs = new HashSet<>();

      for (DrsFaults drsFault : drsFaultsArray) {
         if (drsFault == null || drsFault.getFaultsByVm() == null) {
            continue;
         }

         for (DrsFaults.FaultsByVm vmFault : drsFault.getFaultsByVm()) {
            ManagedObjectReference vmRef = vmFault != null ? vmFault.getVm() : null;
            if (vmRef != null) {
               vmRefs.add(vmRef);
            }
         }
      }

      return vmRefs;
   }

   /**
    * Adds to the caller's set without clearing it. VM entries with no VM reference are skipped. A
    * host is added only when a fault exposes a "host" reference.
    */
   public static void collectDrsFaultHosts(DrsFaults[] drsFaultsArray, Set<ManagedObjectReference> hostRefs) {
      for (DrsFaults fault : drsFaultsArray) {
         if (fault == null || fault.faultsByVm == null) {
            continue;
         }

         for (DrsFaults.FaultsByVm vmFault : fault.faultsByVm) {
            if (vmFault == null || vmFault.vm == null || vmFault.fault == null) {
               continue;
            }

            for (Exception exception : vmFault.fault) {
               ManagedObjectReference hostRef = getHostProperty(exception);
               if (hostRef != null) {
                  hostRefs.add(hostRef);
               }
            }
         }
      }
   }

   /**
    * Gives one list item per non-null DrsFaults, in input order. hostsByVmRef, hostNamesByRef and
    * vmData are keyed by the uid from objectReferenceService, not by the reference itself.
    */
   public static List<DrsFaultListItem> makeGridData(DrsFaults[] drsFaults,
         Map<String, ManagedObjectReference> hostsByVmRef,
         Map<String, ? extends TargetNameData> hostNamesByRef,
         ObjectReferenceService objectReferenceService,
         Map<String, FaultVmTargetData> vmData) {

      // Checked only when assertions are enabled. Otherwise a null array fails at
      // drsFaults.length.
      assert drsFaults != null;

      // Capacity is an upper bound, because null entries are skipped.
      List<DrsFaultListItem> drsFaultItems = new ArrayList<>(drsFaults.length);

      for (DrsFaults fault : drsFaults) {
         if (fault == null) {
            continue;
         }

         DrsFaultListItem faultListItem = new DrsFaultListItem();
         List<DrsFaultDetailItem> drsFaultDetailItems = buildFaultDetailsList(
               fault, hostNamesByRef, objectReferenceService, vmData);

         faultListItem.setReason(fault.getReason());
         faultListItem.setDetails(drsFaultDetailItems);

         // Only the first VM's current host is used as the row target. If that VM, its host or the
         // host's name is unknown, the target stays unset.
         if (fault.faultsByVm != null && fault.faultsByVm.length > 0) {
            DrsFaults.FaultsByVm firstFault = fault.faultsByVm[0];
            if (firstFault != null && firstFault.vm != null) {
               String vmId = objectReferenceService.getUid(firstFault.vm);
               ManagedObjectReference hostObject = hostsByVmRef.get(vmId);
               if (hostObject != null) {
                  String hostId = objectReferenceService.getUid(hostObject);
                  if (hostNamesByRef.containsKey(hostId)) {
                     TargetNameData host = hostNamesByRef.get(hostId);
                     faultListItem.setTarget(host);
                  }
               }
            }
         }

         drsFaultItems.add(faultListItem);
      }

      return drsFaultItems;
   }

   /**
    * Looks up the target data of the given object by its uid.
    * @param mor
    * @param list
    * @param objectReferenceService
    * @return the target data, or null if the object is not in the map
    */
   private static <T extends TargetNameData> TargetNameData getTargetData(ManagedObjectReference mor, Map<String, T> list,
         ObjectReferenceService objectReferenceService) {
      // Returns null when the uid is not a key in the map.
      String id = objectReferenceService.getUid(mor);
      TargetNameData target = null;
      if (list.containsKey(id)) {
         target = list.get(id);
      }
      return target;
   }

   /**
    * A method that returns a detailed list containing all DRS faults and their details.
    * @param fault
    * @param hostNamesByRef
    * @param objectReferenceService
    * @param vmData
    * @return
    */
   private static List<DrsFaultDetailItem> buildFaultDetailsList(DrsFaults fault,
         Map<String, ? extends TargetNameData> hostNamesByRef,
         ObjectReferenceService objectReferenceService,
         Map<String, FaultVmTargetData> vmData) {

      List<DrsFaultDetailItem> faultDetailItems = new ArrayList<>();
      if (fault.faultsByVm == null) {
         return faultDetailItems;
      }

      // Gives one detail item per VM entry that has at least one fault. Entries with a null or
      // empty fault array are skipped.
      for (DrsFaults.FaultsByVm vmFault : fault.faultsByVm) {

         if (vmFault == null || ArrayUtils.isEmpty(vmFault.fault)) {
            continue;
         }

         DrsFaultDetailItem faultDetailItem = new DrsFaultDetailItem();
         /*
          * A single MethodFault on the list of faults is used to represent the other MethodFaults.
          * This is MethodFault is the first on the list and it is used to fill in the DrsFaultDetails
          * table data.
          * Also used for the faultMessage. If a fault has an additional information in it's sub-objects,
          * the first fault's fault message will be concatenated with the additional information.
          * For example:
          *    faultMessage = (first DRS fault message) + (LocalizableMessage from a sub-object)
          */
         MethodFault firstFault = (MethodFault) vmFault.getFault()[0];
         // The first fault must be a MethodFault, or the cast on the line above throws
         // ClassCastException.
         faultDetailItem.setHelpId(DrsFaultsUtil.getDrsFaultHelpExtensionId(firstFault));
         String faultMessage = FaultsLocalizationUtil.getDrsFaultMessage(firstFault);

         String faultDetailMessage;
         // When null, the detail text is just the first fault's own message.
         LocalizableMessage[] localizableMessages = firstFault.getFaultMessage();

         /**
          * The faultDetailMessage is the MethodFault message (faultMessage) and all fault messages from the
          * sub-object hierarchy concatenated together. Each message is extracted and concatenated
          * using the spaces as a separator and then the faultDetailMessage is extracted.
          */
         if (localizableMessages != null) {
            // For example, a fault message "A" with sub-messages "B" and "C" gives "A B C".
            StringJoiner sj = new StringJoiner(" ");
            sj.add(faultMessage);
            for (LocalizableMessage localizableMessage : localizableMessages) {
               String key = localizableMessage.getKey();
               KeyAnyValue[] args = localizableMessage.getArg();
               String message = LocalizationUtil.getLocalizedMessage(key, args);
               sj.add(message);
            }
            faultDetailMessage = sj.toString();
         } else {
            faultDetailMessage = faultMessage;
         }

         faultDetailItem.setFaultDetailMessage(faultDetailMessage);

         // Only powerOnVm and unrecognised reasons show the VM as the prevented target. The
         // host-centred reasons do not.
         boolean includeVmTarget = false;
         // For unreservedCapacity this empty recommendation is still attached, with only the
         // cluster-edit icon.
         PreventedRecommendation preventedRecommendation = new PreventedRecommendation();
         // fault.getReason() must be non-null, or equals throws here.
         if (fault.getReason().equals(DrsFaultsUtil.DRSFAULT_POWERONVM)) {
            includeVmTarget = true;
            // No icon is set for powerOnVm, so the row's icon comes only from the VM data below.
            preventedRecommendation = buildPreventedRecommendationWithTargetHost(
                  firstFault, hostNamesByRef, objectReferenceService);
         } else if (fault.getReason().equals(DRSFAULT_INCREASECAP)) {
            preventedRecommendation = buildPreventedRecommendation(
                  firstFault, hostNamesByRef, objectReferenceService);
            faultDetailItem.setPreventedRecommendationIcon(HOST_POWER_ON_ICON_CLASS);
         } else if (fault.getReason().equals(DRSFAULT_ENTERSTANDBY)) {
            preventedRecommendation = buildPreventedRecommendationWithTargetHost(
                  firstFault, hostNamesByRef, objectReferenceService);
            faultDetailItem.setPreventedRecommendationIcon(HOST_ENTER_STANDBY_MODE_ICON_CLASS);
         } else if (fault.getReason().equals(DRSFAULT_INSUFFICIENT_RESOURCES)) {
            faultDetailItem.setPreventedRecommendationIcon(CLUSTER_EDIT_ICON_CLASS);
         } else {
            includeVmTarget = true;
            preventedRecommendation = buildPreventedRecommendation(
                  firstFault, hostNamesByRef, objectReferenceService);
         }

         if (preventedRecommendation != null) {
            if (includeVmTarget) {
               String vmId = objectReferenceService.getUid(vmFault.getVm());
               if (vmId != null) {
                  // Check if the vm icon is available.
                  // Since fault messages are per VM, the targetVm property exists only in the prevented recommendation.
                  FaultVmTargetData vmTargetData = vmData.get(vmId);
                  if (vmTargetData != null) {
                     // This VM icon is set only on the includeVmTarget paths, which set no icon
                     // before, so nothing is overwritten.
                     faultDetailItem.setPreventedRecommendationIcon(vmTargetData.primaryIconId);
                  }
                  // Check if the vm name is available.
                  TargetNameData target = getTargetData(vmFault.getVm(), vmData, objectReferenceService);
                  if (target != null) {
                     preventedRecommendation.setTargetVm(target);
                  }
               }
            }
            faultDetailItem.setPreventedRecommendation(preventedRecommendation);
         }

         faultDetailItems.add(faultDetailItem);
      }

      return faultDetailItems;
   }

   /**
    * Gets the help Id for the MethodFault.
    * @param fault
    * @return
    */
   private static String getDrsFaultHelpExtensionId(Exception fault) {
      if (fault instanceof NoActiveHostInCluster) {
         return "IDH_TSFAULT_NOACTIVEHOST";
      }  else if (fault instanceof InvalidState) {
         return "IDH_TSFAULT_INCORRECTSTATE";
      } else if (fault instanceof NotEnoughLogicalCpus) {
         return "IDH_TSFAULT_CPU";
      } else if (fault instanceof RuleViolation) {
         return "IDH_TSVM_AFFINITY";
      } else if (fault instanceof DrsDisabledOnVm) {
         return "IDH_TSHOST_VMOTION";
      } else if (fault instanceof NoCompatibleHost ||
                 fault instanceof DrsVmotionIncompatibleFault) {
         return "IDH_TSFAULT_HOSTINCOMPATIBLE";
      } else if (fault instanceof InsufficientHostCapacityFault) {
         return "IDH_TSFAULT_CAPACITY";
      } else if (fault instanceof InsufficientResourcesFault) {
         return "IDH_TSFAULT_INSUFFICIENTRESOURCES";
      } else if (fault instanceof NoCompatibleHardAffinityHost) {
         return "IDH_TSFAULT_NOCOMPAT_HARD_AFFINITY_HOST";
      } else if (fault instanceof NoCompatibleSoftAffinityHost) {
         return "IDH_TSFAULT_NOCOMPAT_SOFT_AFFINITY_HOST";
      } else if (fault instanceof SoftRuleVioCorrectionDisallowed) {
         return "IDH_TSFAULT_SOFT_RULE_VIOLATION_CORR_DISALLOWED";
      } else if (fault instanceof SoftRuleVioCorrectionImpact) {
         return "IDH_TSFAULT_SOFT_RULE_VIOLATION_CORR_IMPACT";
      } else {
         return "IDH_TSFAULT";
      }
   }

   /**
    * Creates a prevented recommendation if there is a host in the methodFault.host property
    * @param vmFault
    * @param hostNamesByRef
    * @param objectReferenceService
    * @return
    */
   private static PreventedRecommendation buildPreventedRecommendation(Exception vmFault,
         Map<String, ? extends TargetNameData> hostNamesByRef,
         ObjectReferenceService objectReferenceService) {

      PreventedRecommendation preventedRecommendation = new PreventedRecommendation();

      ManagedObjectReference hostRef = getHostProperty(vmFault);
      if (hostRef != null) {
         TargetNameData target = getTargetData(hostRef, hostNamesByRef, objectReferenceService);
         if (target != null) {
            preventedRecommendation.setTargetHost(target);
         }
      }
      return preventedRecommendation;
   }

   /**
    * Creates a prevented recommendation with the target host taken from the methodFault.host property
    * @param vmFault
    * @param hostNamesByRef
    * @param objectReferenceService
    * @return
    */
   private static PreventedRecommendation buildPreventedRecommendationWithTargetHost(Exception vmFault,
         Map<String, ? extends TargetNameData> hostNamesByRef,
         ObjectReferenceService objectReferenceService) {
      PreventedRecommendation preventedRecommendation = new PreventedRecommendation();

      ManagedObjectReference hostRef = getHostProperty(vmFault);

      if (hostRef != null) {
         TargetNameData target = getTargetData(hostRef, hostNamesByRef, objectReferenceService);
         if (target != null) {
            preventedRecommendation.setTargetHost(target);
         }
      }

      return preventedRecommendation;
   }

   /**
    * Looks for a public "host" field first, then a public getHost() method, so fault types of
    * either shape work. Returns null when neither exists.
    */
   private static ManagedObjectReference getHostProperty(Exception methodFault) {
      ManagedObjectReference hostRef = null;
      try {
         Class<? extends Exception> exceptionClass = methodFault.getClass();
         // getField sees only public fields, inherited ones included. Non-public fields fall
         // through to the getter.
         Field hostField = exceptionClass.getField("host");
         // instanceof also rejects null. If the field exists but holds no reference, the getter is
         // not tried.
         if (hostField.get(methodFault) instanceof ManagedObjectReference) {
            hostRef = (ManagedObjectReference) hostField.get(methodFault);
         }
      } catch (NoSuchFieldException | IllegalAccessException noSuchFieldEx) {
         // The host property doesn't exists in the current fault object, lets try with getter.
         _logger.debug(noSuchFieldEx);
         try {
            Class<? extends Exception> faultClass = methodFault.getClass();
            Method faultMethod = faultClass.getMethod("getHost");
            hostRef = (ManagedObjectReference) faultMethod.invoke(methodFault);
         } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException noSuchMethodEx) {
            // From the perspective of DRS Fault - this is a fine situation.
            _logger.debug(noSuchMethodEx);
         }
      }
      return hostRef;
   }
}
