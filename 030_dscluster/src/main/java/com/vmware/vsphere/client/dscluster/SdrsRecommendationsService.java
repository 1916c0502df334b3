/*
 * Turns raw Storage DRS recommendations into display rows for a list view and for a grid view.
 * Both public entry points follow the same path. First the shared recommendation service flattens
 * the recommendations. Next the target references from every row or action are collected into one
 * set, and virtual machine and datastore properties are fetched for that set in two batch queries.
 * Last, each row or action gets localized action text, target data, a warning, an icon and
 * utilization figures from the private helpers. The service keeps no state between calls apart
 * from its injected collaborators.
 */
package com.vmware.vsphere.client.dscluster;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.storageDrs.HbrDiskMigrationAction;
import com.vmware.vim.binding.vim.storageDrs.StorageMigrationAction;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementAction;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vsphere.client.drs.RecommendationsService;
import com.vmware.vsphere.client.drs.model.DatastoreMonitorTargetData;
import com.vmware.vsphere.client.drs.model.MonitorTargetData;
import com.vmware.vsphere.client.drs.model.RecommendationActionItemData;
import com.vmware.vsphere.client.drs.model.RecommendationData;
import com.vmware.vsphere.client.drs.model.RecommendationGridData;
import com.vmware.vsphere.client.dscluster.model.SdrsRecommendationGridActionData;
import com.vmware.vsphere.client.dscluster.model.SdrsRecommendationGridItemData;
import com.vmware.vsphere.client.dscluster.model.SdrsRecommendationListItemData;
import com.vmware.vsphere.client.dscluster.model.SdrsVmTargetData;
import com.vmware.vsphere.client.dscluster.util.ModelPropertyRetrievalUtil;
import com.vmware.vsphere.client.dscluster.util.SdrsActionHistoryUtil;
import com.vmware.vsphere.client.dscluster.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides list view data and grid view data for SDRS recommendations.
 */
public class SdrsRecommendationsService {

   /**
    * Used only to warn when an action is neither a storage migration nor a replica disk migration,
    * so its text stays null.
    */
   private static final Log _logger = LogFactory.getLog(SdrsRecommendationsService.class);
   /**
    * Icon class returned by getImage for storage migration actions; other action types get no
    * icon.
    */
   private static final String STORAGE_MIGRATION_ACTION_ICON = "vx-icon-vmDisk";

   private final QueryBindingService _queryBindingService;
   private final RecommendationsService _recommendationsService;
   /**
    * The prefix and this suffix wrap a recommendation reason to form a localization key, e.g.
    * reason "X" becomes "reason.X.summary".
    */
   public static final String SDRS_RECOMMENDATION_REASON_KEY_SUFFIX = ".summary";
   private static final String SDRS_RECOMMENDATION_REASON_KEY_PREFIX = "reason.";
   private final ObjectReferenceService _objectReferenceService;


   /**
    * All three collaborators are stored as given: the query service feeds the property lookups,
    * the recommendation service does the first flattening, and the reference service turns
    * references into uids.
    */
   public SdrsRecommendationsService(
      QueryBindingService queryBindingService,
      ObjectReferenceService objectReferenceService, 
      RecommendationsService recommendationsService) {
      _queryBindingService = queryBindingService;
      _objectReferenceService = objectReferenceService;
      _recommendationsService = recommendationsService;
   }

   /**
    * Returns the list view friendly data for each recommendation
    */
   public SdrsRecommendationListItemData[] getRecommendationListData(
         Recommendation[] recommendations) throws Exception {

      // ArrayUtils.isEmpty is true for both null and zero length, so neither case reaches the
      // recommendation service or the property queries.
      if (ArrayUtils.isEmpty(recommendations)) {
         return new SdrsRecommendationListItemData[0];
      }

      List<SdrsRecommendationListItemData> result = new ArrayList<>();
      List<RecommendationData> recommendationsData =
         _recommendationsService.getRecommendationListItems(recommendations);

      //get VM and DS properties
      Set<ManagedObjectReference> targets = new HashSet<>();
      // A set is used so a VM or datastore targeted by several recommendations is queried only
      // once.
      for (RecommendationData recommendation : recommendationsData) {
         targets.addAll(Arrays.asList(recommendation.targetObjects));
      }

      // The same reference array goes to both queries, filtered once by VM type and once by
      // datastore type, so each map should hold only objects of its own type.
      Map<Object, SdrsVmTargetData> vmPropsByRef =
            ModelPropertyRetrievalUtil.getObjectProperties(
               _queryBindingService,
               targets.toArray(new ManagedObjectReference[0]),
               VirtualMachine.class.getSimpleName(),
               SdrsVmTargetData.class);

      Map<Object, DatastoreMonitorTargetData> datastorePropsByRef =
            ModelPropertyRetrievalUtil.getObjectProperties(
               _queryBindingService,
               targets.toArray(new ManagedObjectReference[0]),
               Datastore.class.getSimpleName(),
               DatastoreMonitorTargetData.class);

      // Merged into one lookup because the text and target helpers take a single map; the
      // datastore entries are added last, so they win if a key appears in both.
      Map<Object, MonitorTargetData> objPropsByRef = new HashMap<>();
      objPropsByRef.putAll(vmPropsByRef);
      objPropsByRef.putAll(datastorePropsByRef);

      // One list item per flattened entry, in the order the recommendation service returned them.
      for (RecommendationData item : recommendationsData) {
         //get the SDRS recommendation item for the recommendation
         SdrsRecommendationListItemData listItem =
            getSdrsRecommendationListItemData(item, objPropsByRef);
         result.add(listItem);
      }

      return result.toArray(new SdrsRecommendationListItemData[0]);
   }

   /**
    * Returns the grid view data for each recommendation
    */
   public SdrsRecommendationGridItemData[] getRecommendationGridData(
         Recommendation[] recommendations) throws Exception {
      // A null or empty input returns an empty array without any service calls.
      if (ArrayUtils.isEmpty(recommendations)) {
         return new SdrsRecommendationGridItemData[0];
      }

      List<RecommendationGridData> recommendationsData =
         _recommendationsService.getRecommendationGridItems(recommendations);

      // Sized up front because each flattened grid entry yields exactly one grid item.
      List<SdrsRecommendationGridItemData> result = new ArrayList<>(recommendationsData.size());

      Map<Object, SdrsVmTargetData> vmPropsByRef = new HashMap<>();
      Map<Object, DatastoreMonitorTargetData> datastorePropsByRef = new HashMap<>();
      // Fills the two empty maps in place with properties for the targets of every action across
      // all recommendations.
      getVmAndDsPropsByRef(recommendationsData, vmPropsByRef, datastorePropsByRef);

      //For each recommendation, re-write the target objects and action texts
      for (RecommendationGridData recommendation : recommendationsData) {

         List<SdrsRecommendationGridActionData> actions = new ArrayList<>();
         for (RecommendationActionItemData actionItem : recommendation.actions) {
            SdrsRecommendationGridActionData action =
               new SdrsRecommendationGridActionData();

            // Built per action, so the text and target data see only that action's own objects,
            // not those of sibling actions.
            Map<Object, MonitorTargetData> objPropsByRef = new HashMap<>();
            for (ManagedObjectReference target : actionItem.targetObjects) {
               MonitorTargetData temp = vmPropsByRef.get(target);
               if (temp != null) {
                  objPropsByRef.put(target, temp);
               }
               temp = datastorePropsByRef.get(target);
               if (temp != null) {
                  objPropsByRef.put(target, temp);
               }
            }

            // Null for action types other than storage or replica disk migration.
            action.recommendationText =
               getRecommendationText(actionItem.action, objPropsByRef);

            action.targets =
               SdrsActionHistoryUtil.getTargetObjectsData(
                  objPropsByRef,
                  actionItem.targetObjects);

            action.image = getImage(actionItem.action);
            // The warning comes from the recommendation this action belongs to, so all actions of
            // one recommendation show the same warning.
            action.warningText = getWarningText(actionItem.recommendation);

            setUtilizationData(actionItem.action, action);

            actions.add(action);
         }

         SdrsRecommendationGridItemData gridItem =
            new SdrsRecommendationGridItemData();
         // The grid row copies priority, reason, id and dependency links unchanged; only the title
         // and the actions are rebuilt here.
         gridItem.priorityRating = recommendation.priorityRating;
         // The title sums up the action types, e.g. two storage migrations plus one placement
         // become two localized parts joined by a comma.
         gridItem.recommendation = getRecommendationActionsTitle(recommendation.actions);
         gridItem.reasonText = recommendation.reasonText;
         gridItem.recommendationId = recommendation.recommendationId;
         gridItem.prerequisiteRecommendations = recommendation.prerequisiteRecommendations;
         gridItem.dependantRecommendations = recommendation.dependantRecommendations;
         gridItem.actions = actions.toArray(new SdrsRecommendationGridActionData[0]);

         result.add(gridItem);
      }

      return result.toArray(new SdrsRecommendationGridItemData[0]);
   }

   /**
    * Builds a single list row from the flattened entry and the merged property map.
    */
   private SdrsRecommendationListItemData getSdrsRecommendationListItemData(
         RecommendationData recommendationData,
         Map<Object, MonitorTargetData> objPropsByRef) {

      SdrsRecommendationListItemData listItem =
         new SdrsRecommendationListItemData();

      String formatRecString = getRecommendationText(recommendationData.action, objPropsByRef);

      listItem.recommendationData = recommendationData;
      listItem.recommendationText = formatRecString;
      listItem.targets = SdrsActionHistoryUtil.getTargetObjectsData(
            objPropsByRef, recommendationData.targetObjects);
      // Warnings are read from the parent recommendation, not the individual action.
      listItem.warningText = getWarningText(recommendationData.parentRecommendation);
      // Replaces the parent's reasonText with its localized form. The target reference is
      // evaluated before the right side, so getReasonText still reads the original reasonText.
      // This writes into the shared recommendation object held by the row.
      listItem.recommendationData.parentRecommendation.reasonText =
            getReasonText(recommendationData);
      listItem.image = getImage(recommendationData.action);
      setUtilizationData(recommendationData.action, listItem);

      return listItem;
   }

   /**
    * Reason translation fetches the text from I18n catalog, using the reason
    * wrapped in the "reason." prefix and the ".summary" suffix. If the parent
    * recommendation has no reason text, the raw reason is returned.
    *
    * @param recommendationData
    * @return String
    */
   public String getReasonText(RecommendationData recommendationData) {
      String reasonText = null;
      // The non-empty reasonText works only as a switch here; the reason key itself, not
      // reasonText, is what gets localized.
      if (StringUtils.isNotEmpty(recommendationData.parentRecommendation.reasonText)) {
         String reason = recommendationData.parentRecommendation.reason;
         // For reason "X" the key is "reason.X.summary".
         String resID = String.format("%s%s%s",
               SDRS_RECOMMENDATION_REASON_KEY_PREFIX,
               reason,
               SDRS_RECOMMENDATION_REASON_KEY_SUFFIX);
         reasonText = LocalizationUtil.getLocalizedMessage(resID);
      } else {
         reasonText = recommendationData.parentRecommendation.reason;
      }

      return reasonText;
   }

   /**
    * Picks the text template by the runtime action type; any other type, including placement,
    * yields null.
    */
   private String getRecommendationText(Action action, Map<Object, MonitorTargetData> objPropsByRef) {
      String actionText = null;

      if (action instanceof StorageMigrationAction) {
         StorageMigrationAction storageMigrationAction = (StorageMigrationAction) action;
         String vmDiskNames = getVmDisksFromAction(storageMigrationAction, objPropsByRef);
         // isEmpty covers both null, when the action has no VM or relocate spec, and an empty
         // string, when no relocated disk matched a labelled VM disk.
         if(StringUtils.isEmpty(vmDiskNames)) {
            actionText = Util.getLocalizedString("sdrs.recommendationList.migrateStorageWithNoVmDisks");
         } else {
            actionText = Util.getLocalizedString("sdrs.recommendationList.migrateStorageWithVmDisks",
                  vmDiskNames);

            // The format string is appended to the text that already holds the disk names.
            actionText += Util.getLocalizedString("sdrs.recommendationList.migrateStorageWithVmDisksFormat");
         }
      } else if (action instanceof HbrDiskMigrationAction) {
         HbrDiskMigrationAction hbrDiskMigrationAction = (HbrDiskMigrationAction) action;
         // The count comes from the number of replica disk ids. Only a count above 1 picks the
         // plural key, so zero and one both use the singular template.
         int numOfReplicaDisks = hbrDiskMigrationAction.diskIds.length;
         // The collection name fills the VM name slot in the text.
         String vmName = hbrDiskMigrationAction.collectionName;

         if (numOfReplicaDisks > 1) {
            actionText = Util.getLocalizedString("sdrs.recommendationList.migrateHbrReplicaDiskPlural",
                  Integer.toString(numOfReplicaDisks),
                  vmName);
         } else {
            actionText = Util.getLocalizedString("sdrs.recommendationList.migrateHbrReplicaDisk",
                  Integer.toString(numOfReplicaDisks),
                  vmName);
         }

         // The format suffix is appended in both the singular and the plural case.
         actionText += Util.getLocalizedString("sdrs.recommendationList.migrateHbrReplicaDiskFormat");
      } else {
         _logger.warn("Unknown SDRS recommendation action found - " + action);
      }

      return actionText;
   }

   /**
    * Returns the VM disk labels associated with the action.
    * 
    * @param objDetailsByRef - VM details by VM moRef 
    * @param action - SDRS storage migration action 
    * @return - string, containing the VM disk labels, separated by the localized
    *           sdrs.recommendationList.vmVirtualDisksNameSeparator, and an empty string, if no disks
    */
   private String getVmDisksFromAction(
         StorageMigrationAction action, 
         Map<Object, MonitorTargetData> objDetailsByRef) {
      
      // A null result here means "no disks" to the caller, just like the empty string returned
      // further down.
      if (action.vm == null || action.relocateSpec == null) {
         return null;
      }
      
      RelocateSpec.DiskLocator[] relocateSpecDisks = action.relocateSpec.disk;
      
      // The VM entry is found by the action's VM reference in the merged map and cast to the VM
      // property type.
      SdrsVmTargetData vmData = (SdrsVmTargetData) objDetailsByRef.get(action.vm);
      VirtualDisk[] currentVmDisks = vmData.getVirtualDisks();
      
      StringBuilder diskNamesBuilder = new StringBuilder();
      String diskNamesSeparator = Util.getLocalizedString("sdrs.recommendationList.vmVirtualDisksNameSeparator");

      // Output order follows the relocate spec, not the VM's device list. For example, locators
      // for keys 2001 then 2000, matched to "Hard disk 2" and "Hard disk 1", give "Hard disk 2",
      // separator, "Hard disk 1".
      if (relocateSpecDisks != null && currentVmDisks != null) {
         for (RelocateSpec.DiskLocator locator : relocateSpecDisks) {
            for (VirtualDisk disk : currentVmDisks) {
               // A locator matches the VM disk whose device key equals the locator's disk id.
               if (locator.diskId != disk.key) {
                  continue;
               }
               
               // The relocated disk matches this VM disk; skip it if it has no label info
               if (disk.deviceInfo == null) {
                  continue;
               }
               
               // The separator goes only between labels, so one match gives a bare label with no
               // separator.
               if (diskNamesBuilder.length() > 0) {
                  diskNamesBuilder.append(diskNamesSeparator);
               }
               diskNamesBuilder.append(disk.deviceInfo.label);
            }
         }
      }
      
      return diskNamesBuilder.toString();
   }

   /**
    * Returns null when the recommendation has no warning text, even if warning details are set.
    */
   private String getWarningText(Recommendation recommendation) {
      String warningText = null;

      if (recommendation.warningText != null) {
         // Structured details are preferred: their key and argument are localized, and the raw
         // warning text is the fallback.
         if (recommendation.warningDetails != null) {
            warningText = LocalizationUtil.getLocalizedMessage(
               recommendation.warningDetails.getKey(),
               recommendation.warningDetails.getArg());
         } else {
            warningText = recommendation.warningText;
         }
      }

      return warningText;
   }

   private String getImage(Action action) {
      if (action instanceof StorageMigrationAction) {
         return STORAGE_MIGRATION_ACTION_ICON;
      }
      
      return null;
   }

   /**
    * Copies the before and after space use for source and destination, and the latency before for
    * source and destination, into a list row; other action types leave the row's fields unset.
    */
   private void setUtilizationData(Action action, SdrsRecommendationListItemData item) {
      if (action  instanceof StorageMigrationAction) {
         StorageMigrationAction sdrsAction = (StorageMigrationAction) action;
         item.spaceUtilSrcBefore = sdrsAction.spaceUtilSrcBefore;
         item.spaceUtilSrcAfter = sdrsAction.spaceUtilSrcAfter;
         item.spaceUtilDstBefore = sdrsAction.spaceUtilDstBefore;
         item.spaceUtilDstAfter = sdrsAction.spaceUtilDstAfter;
         item.ioLatencySrcBefore = sdrsAction.ioLatencySrcBefore;
         item.ioLatencyDstBefore = sdrsAction.ioLatencyDstBefore;
      } else if (action  instanceof HbrDiskMigrationAction) {
         HbrDiskMigrationAction sdrsAction = (HbrDiskMigrationAction) action;
         item.spaceUtilSrcBefore = sdrsAction.spaceUtilSrcBefore;
         item.spaceUtilSrcAfter = sdrsAction.spaceUtilSrcAfter;
         item.spaceUtilDstBefore = sdrsAction.spaceUtilDstBefore;
         item.spaceUtilDstAfter = sdrsAction.spaceUtilDstAfter;
         item.ioLatencySrcBefore = sdrsAction.ioLatencySrcBefore;
         item.ioLatencyDstBefore = sdrsAction.ioLatencyDstBefore;
      }
   }

   /**
    * The same six values as the list overload, written into a grid action item instead.
    */
   private void setUtilizationData(Action action, SdrsRecommendationGridActionData item) {
      if (action  instanceof StorageMigrationAction) {
         StorageMigrationAction sdrsAction = (StorageMigrationAction) action;
         item.spaceUtilSrcBefore = sdrsAction.spaceUtilSrcBefore;
         item.spaceUtilSrcAfter = sdrsAction.spaceUtilSrcAfter;
         item.spaceUtilDstBefore = sdrsAction.spaceUtilDstBefore;
         item.spaceUtilDstAfter = sdrsAction.spaceUtilDstAfter;
         item.ioLatencySrcBefore = sdrsAction.ioLatencySrcBefore;
         item.ioLatencyDstBefore = sdrsAction.ioLatencyDstBefore;
      } else if (action  instanceof HbrDiskMigrationAction) {
         HbrDiskMigrationAction sdrsAction = (HbrDiskMigrationAction) action;
         item.spaceUtilSrcBefore = sdrsAction.spaceUtilSrcBefore;
         item.spaceUtilSrcAfter = sdrsAction.spaceUtilSrcAfter;
         item.spaceUtilDstBefore = sdrsAction.spaceUtilDstBefore;
         item.spaceUtilDstAfter = sdrsAction.spaceUtilDstAfter;
         item.ioLatencySrcBefore = sdrsAction.ioLatencySrcBefore;
         item.ioLatencyDstBefore = sdrsAction.ioLatencyDstBefore;
      }
   }
   
   /**
    * An empty action list yields an empty title. Actions of none of the three counted types also
    * give an empty title, since nothing is counted.
    */
   private String getRecommendationActionsTitle(List<RecommendationActionItemData>  actionItems) {
      if (actionItems.isEmpty()) {
         return "";
      }
      // A HashMap, so the order of the parts in the title follows hash iteration, not the order of
      // the actions.
      Map<String, Integer> numberOfActionTypesMap = new HashMap<>();
      String storagePlacementKey = "recommendationGridActionTitle.storagePlacement";
      String storageMigrationKey = "recommendationGridActionTitle.storageMigration";
      String hbrStorageMigrationKey = "recommendationGridActionTitle.hbrStorageMigration";

      // Increment the count of every action type.
      for (RecommendationActionItemData actionItem :  actionItems) {
         // The checks are separate ifs rather than else-ifs, so one action could count toward more
         // than one key if it matched several types.
         if (actionItem.action instanceof StorageMigrationAction) {
            increaseActionCount(numberOfActionTypesMap, storageMigrationKey);
         }

         if (actionItem.action instanceof HbrDiskMigrationAction) {
            increaseActionCount(numberOfActionTypesMap, hbrStorageMigrationKey);
         }

         if (actionItem.action instanceof StoragePlacementAction) {
            increaseActionCount(numberOfActionTypesMap, storagePlacementKey);
         }
      }
      StringBuilder sb = new StringBuilder();
      // Go through the action types aggregated, formulate the title
      for (Map.Entry<String, Integer> entry : numberOfActionTypesMap.entrySet()) {
         // Each key is localized with its count as the argument, e.g. three storage migrations
         // pass "3".
         sb.append(Util.getLocalizedString(entry.getKey(), entry.getValue().toString()) + ", ");
      }

      // Every part ends with ", ". The regex drops only the final comma and its trailing space, so
      // "A, B, " becomes "A, B".
      String result = sb.toString();
      // Ensure the string does not end with a comma.
      return result.replaceAll(",\\s$", "");
   }

   /**
    * A missing key starts at 0, so the first action of a type stores 1.
    */
   private void increaseActionCount(Map<String, Integer> numberOfActionTypesMap, String action) {
      int count = numberOfActionTypesMap.getOrDefault(action, 0);
      numberOfActionTypesMap.put(action, count + 1);
   }

   /**
    * Builds the MonitorTargetData array for a recommendation.
    */
   private MonitorTargetData[] getTargetObjectsData(
      Map<String, MonitorTargetData> objPropsByRef,
      ManagedObjectReference[] targets) {

      // Null targets give an empty array rather than an error.
      if (targets == null) {
         return new MonitorTargetData[0];
      }
      MonitorTargetData[] targetsData = new MonitorTargetData[targets.length];
      for (int i = 0; i < targets.length; i++) {
         // The lookup key is the uid from the reference service, not the reference itself. A
         // target with no entry leaves a null slot at its index, so the output keeps the input's
         // length and order.
         targetsData[i] = objPropsByRef.get(_objectReferenceService.getUid(targets[i]));
      }
      return targetsData;
   }

   /**
    * The method returns nothing and fills the caller's two maps instead, so both must be non-null
    * and mutable.
    */
   private void getVmAndDsPropsByRef(
         List<RecommendationGridData> recommendationsData,
         Map<Object, SdrsVmTargetData> vmPropsByRef,
         Map<Object, DatastoreMonitorTargetData> datastorePropsByRef) {
      // Collect all targets; VM and datastore properties are retrieved separately.
      Set<ManagedObjectReference> targets = new HashSet<>();
      // Targets from every action of every recommendation are deduplicated, so each object is
      // queried once for the whole grid.
      for (RecommendationGridData recommendation : recommendationsData) {
         for (RecommendationActionItemData actionItem : recommendation.actions) {
            targets.addAll(Arrays.asList(actionItem.targetObjects));
         }
      }

      Map<Object, SdrsVmTargetData> vmPropsByRef_temp =
         ModelPropertyRetrievalUtil.getObjectProperties(
            _queryBindingService,
            targets.toArray(new ManagedObjectReference[0]),
            VirtualMachine.class.getSimpleName(),
            SdrsVmTargetData.class);

      // putAll into the caller's map keeps the caller's reference valid. Entries already in the
      // map are kept unless the query returns the same key.
      vmPropsByRef.putAll(vmPropsByRef_temp);


      // The datastore query runs over the same reference set; each query is meant to return only
      // objects of its own type.
      Map<Object, DatastoreMonitorTargetData> datastorePropsByRef_temp =
         ModelPropertyRetrievalUtil.getObjectProperties(
            _queryBindingService,
            targets.toArray(new ManagedObjectReference[0]),
            Datastore.class.getSimpleName(),
            DatastoreMonitorTargetData.class);

      datastorePropsByRef.putAll(datastorePropsByRef_temp);
   }
}
