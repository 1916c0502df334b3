/*
 * Computes derived Storage DRS properties for StoragePod objects: recommendation grid rows, fault
 * list rows and action history rows. Each provider method queries the raw podStorageDrsEntry
 * property with a model-key filter on the requested pods, then converts the raw array through a
 * helper. Action history runs in three steps: createActionListItem builds one row per recognised
 * action, one batched lookup fetches VM and datastore data for every referenced object, and
 * specifyListItems attaches that data and finishes each row's text. Disk-level rows carry their
 * disk ids from the first step to the last through the shared _ahListItemDiskIds map.
 */
package com.vmware.vsphere.client.dscluster;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.ActionHistory;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.storageDrs.HbrDiskMigrationAction;
import com.vmware.vim.binding.vim.storageDrs.StorageMigrationAction;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementAction;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.drs.model.DatastoreMonitorTargetData;
import com.vmware.vsphere.client.drs.model.DrsFaultListItem;
import com.vmware.vsphere.client.drs.model.MonitorTargetData;
import com.vmware.vsphere.client.dscluster.model.SdrsRecommendationGridItemData;
import com.vmware.vsphere.client.dscluster.model.SdrsVmTargetData;
import com.vmware.vsphere.client.dscluster.model.monitor.history.SdrsActionHistoryListItem;
import com.vmware.vsphere.client.dscluster.util.ModelPropertyRetrievalUtil;
import com.vmware.vsphere.client.dscluster.util.SdrsActionHistoryUtil;
import com.vmware.vsphere.client.dscluster.util.SdrsFaultsUtil;
import com.vmware.vsphere.client.dscluster.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SdrsMonitorPropertyProvider {
   /**
    * Raw property paths read from StoragePod by the query service; each one also serves as the key
    * for reading the value back from a ResourceItem.
    */
   public static final String PROPERTY_RECOMMENDATION = 
         "podStorageDrsEntry/recommendation";

   public static final String PROPERTY_FAULT = "podStorageDrsEntry/drsFault";
   public static final String PROPERTY_ACTION_HISTORY = 
         "podStorageDrsEntry/actionHistory";
   
   /**
    * Icon ids for action history rows; a row with relocated disks starts with the disk icon, which
    * specifyListItems replaces with the VM's own icon once the VM data is found.
    */
   private static final String STORAGE_MIGRATION_ACTION_ICON = "vx-icon-vmDisk";
   private static final String VIRTUAL_MACHINE_ACTION_ICON = "vsphere-icon-vm";

   private final QueryService _queryService;
   private final QueryBindingService _queryBindingService;
   private final SdrsRecommendationsService _sdrsRecommendationsService;
   /**
    * Holds disk ids only for rows built from relocations that moved disks. It is filled in
    * buildActionListItem and drained in specifyListItems, and it is shared by every call on this
    * instance, so the map is synchronized.
    */
   private Map<SdrsActionHistoryListItem, int[]> _ahListItemDiskIds = 
         Collections.synchronizedMap(new HashMap<SdrsActionHistoryListItem, int[]>());

   private static final Log _logger = 
         LogFactory.getLog(SdrsMonitorPropertyProvider.class);

   public SdrsMonitorPropertyProvider(QueryService queryService,
                                      QueryBindingService queryBindingService,
                                      SdrsRecommendationsService sdrsRecommendationsService) {
      _queryService = queryService;
      _queryBindingService = queryBindingService;
      _sdrsRecommendationsService = sdrsRecommendationsService;
   }

   @PropertyProvider("StoragePod/computedSdrsRecommendations")
   public List<SdrsRecommendationGridItemData[]> 
      getComputedSdrsRecommendations(Collection<ManagedObjectReference> objects)
      throws Exception {

      // The list holds one array per item the query returns, in the order the query returns them.
      // It can be shorter than the input when some pods yield no item.
      List<SdrsRecommendationGridItemData[]> result = 
            new ArrayList<SdrsRecommendationGridItemData[]>(objects.size());

      ResultSet resultSet = _queryService
         .select(PROPERTY_RECOMMENDATION)
         .from(StoragePod.class.getSimpleName())
         .where(buildIdentityFilter(objects))
         .fetch();
      for (ResourceItem resultItem : resultSet.getItems()) {
         Recommendation[] recommendations =
            (Recommendation[]) resultItem.get(PROPERTY_RECOMMENDATION);
         // The service turns the raw Recommendation array of one pod into its grid rows.
         result.add(_sdrsRecommendationsService.getRecommendationGridData(
               recommendations));
      }
      return result;
   }

   @PropertyProvider("StoragePod/computedSdrsFaults")
   public List<DrsFaultListItem[]> getComputedSdrsFaults(
         Collection<ManagedObjectReference> objects) throws Exception {
      // Follows the same steps as getComputedSdrsRecommendations, but converts the pod's DrsFaults
      // array into fault list rows.
      List<DrsFaultListItem[]> result = 
            new ArrayList<DrsFaultListItem[]>(objects.size());
      
      ResultSet resultSet = _queryService
            .select(PROPERTY_FAULT)
            .from(StoragePod.class.getSimpleName())
            .where(buildIdentityFilter(objects))
            .fetch();
      
      for (ResourceItem resultItem : resultSet.getItems()) {
         DrsFaults[] faults = (DrsFaults[]) resultItem.get(PROPERTY_FAULT);
         result.add(SdrsFaultsUtil.getFaultListData(faults, _queryBindingService));
      }
      
      return result;
   }
   
   @PropertyProvider("StoragePod/computedActionHistory")
   public Collection<SdrsActionHistoryListItem[]> getComputedActionHistory(
         Collection<ManagedObjectReference> objects) {
      // Only a single pod is handled. A null collection, an empty one or one with several pods all
      // throw IllegalArgumentException.
      if(objects != null && objects.size() == 1) {
         ResultSet resultSet = _queryService
               .select(PROPERTY_ACTION_HISTORY)
               .from(StoragePod.class.getSimpleName())
               .where(buildIdentityFilter(objects))
               .fetch();
         
         // An empty query result gives a null history, which getActionHistoryListData turns into
         // an empty array. The caller therefore still gets one singleton entry.
         ActionHistory[] actionHistory = resultSet.getItems().isEmpty() ? null :
            (ActionHistory[]) resultSet.getItems().get(0).get(PROPERTY_ACTION_HISTORY);
         
         return Collections.singleton(getActionHistoryListData(actionHistory));
      } else {
         throw new IllegalArgumentException("computedActionHistory accepts only a "
               + "single StoragePod parameter.");
      }
   }
   
   /**
    * Builds the history rows of one pod. Unrecognised actions are dropped, and target data is
    * fetched once for all rows before texts are finished. A null or empty input returns an empty
    * array.
    */
   private SdrsActionHistoryListItem[] getActionHistoryListData(
         ActionHistory[] actionHistories) {
      List<SdrsActionHistoryListItem> result = 
            new ArrayList<SdrsActionHistoryListItem>();
      
      if(ArrayUtils.isEmpty(actionHistories)) {
         return result.toArray(new SdrsActionHistoryListItem[0]);
      }
      
      // Accumulate the targets - collection of data objects from which the
      // action history target objects data will be built.
      Set<ManagedObjectReference> targets = new HashSet<ManagedObjectReference>();
      // The set removes duplicates, so an object named by several actions is looked up only once.
      // For example, the same VM moved twice still costs a single lookup.
      for (ActionHistory actionHistory : actionHistories) {
         SdrsActionHistoryListItem listItem = createActionListItem(actionHistory);
         if(listItem != null) {
            // Skip any non recognised actions in the array.
            targets.addAll(Arrays.asList(listItem.targets));
            result.add(listItem);
         }
      }
      
      // Get the accumulated objects' props and map them to their MoRef.
      Map<Object, MonitorTargetData> objPropsByRef = 
            getTargetsMonitorTargetData(targets);
      
      // Set the target objects and apply proper formatting to the text of each 
      // action history list item.
      result = specifyListItems(result, objPropsByRef);
      
      return result.toArray(new SdrsActionHistoryListItem[result.size()]);
   }
   
   /**
    * Queries the same references once as VirtualMachine and once as Datastore. Each lookup returns
    * data only for objects of its own type. The two results are merged into one map keyed by
    * reference.
    */
   private Map<Object, MonitorTargetData> getTargetsMonitorTargetData(
         Set<ManagedObjectReference> targets) {
      
      Map<Object, SdrsVmTargetData> vmPropsByRef = ModelPropertyRetrievalUtil
                  .getObjectProperties(_queryBindingService,
                        targets.toArray(new ManagedObjectReference[0]),
                        VirtualMachine.class.getSimpleName(), SdrsVmTargetData.class);
      
      Map<Object, DatastoreMonitorTargetData> datastorePropsByRef = ModelPropertyRetrievalUtil
            .getObjectProperties(_queryBindingService, targets.toArray(new ManagedObjectReference[0]),
                  Datastore.class.getSimpleName(), DatastoreMonitorTargetData.class);
      
      // Union both maps.
      Map<Object, MonitorTargetData> objPropsByRef = new HashMap<Object, MonitorTargetData>();
      // The raw Map cast is needed because a Map of SdrsVmTargetData cannot be passed directly as
      // a Map of MonitorTargetData. If a key appears in both maps, the datastore entry is put
      // second and wins.
      objPropsByRef.putAll((Map<? extends Object, ? extends MonitorTargetData>) (Map) vmPropsByRef);
      objPropsByRef.putAll(datastorePropsByRef);
      
      return objPropsByRef;
   }
   
   /**
    * Fills targetObjects for each row from the merged map. Rows registered in _ahListItemDiskIds
    * get their disk names resolved. Every row's text is then formatted, with an empty disk-name
    * string for rows that are not disk moves.
    */
   private List<SdrsActionHistoryListItem> specifyListItems(List<SdrsActionHistoryListItem> listItems, 
                        Map<Object, MonitorTargetData> objPropsByRef) {
      for (SdrsActionHistoryListItem listItem : listItems) {
         listItem.targetObjects = 
               SdrsActionHistoryUtil.getTargetObjectsData(objPropsByRef, listItem.targets);
         
         String vmDiskNames = "";
         
         // Format disk relocation texts and use the VM icon.
         if(_ahListItemDiskIds.get(listItem) != null) {
            // Index 0 is the VM, because both migration and placement actions put the VM first in
            // the targets array passed to buildActionListItem.
            SdrsVmTargetData vmRef = (SdrsVmTargetData) listItem.targetObjects[0];
            
            if(vmRef != null) {
               // Indexes the VM's disks by device key so the recorded diskIds can be matched to
               // disk names.
               Map<Integer, VirtualDisk> virtualDisks = new HashMap<Integer, VirtualDisk>();
               
               if(vmRef.getVirtualDisks() != null) {
                  for (VirtualDisk virtualDisk : vmRef.getVirtualDisks()) {
                     virtualDisks.put(virtualDisk.key, virtualDisk);
                  }
               }
               
               vmDiskNames = SdrsActionHistoryUtil.getVmDiskNames(
                     _ahListItemDiskIds.get(listItem), virtualDisks);
               
               // Replaces the disk icon set in buildActionListItem with the VM's own icon.
               listItem.image = vmRef.getPrimaryIconId();
               
            } else {
               // The VM object reference is missing, so set vmDiskNames to
               // the missing object label.
               vmDiskNames = Util.getLocalizedString("sdrs.history.missingObjectNameLabel");
            }
            
            // Removing the entry keeps the shared map from growing with every call; each
            // registered row is read exactly once here.
            _ahListItemDiskIds.remove(listItem);
         }
         
         String formattedActionText = 
               SdrsActionHistoryUtil.getFormattedActionText(listItem.text, vmDiskNames);
         listItem.text = formattedActionText;
      }
      
      return listItems;
   }
   
   private SdrsActionHistoryListItem createActionListItem(
         ActionHistory actionHistory) {
      SdrsActionHistoryListItem actionHistoryItem;
      // Migration actions list the VM, source and destination as targets. Placement actions list
      // only the VM and destination. Replica-disk (Hbr) migrations list source and destination,
      // with the VM icon. Any other action type is logged and yields null, which the caller skips.
      if (actionHistory.getAction() instanceof StorageMigrationAction) {
         StorageMigrationAction migrationAction = 
               (StorageMigrationAction) actionHistory.getAction();
         actionHistoryItem = 
               buildActionListItem(
                  new ManagedObjectReference[] {
                     migrationAction.vm,
                     migrationAction.source,
                     migrationAction.destination
                  }, 
                  migrationAction.relocateSpec,
                  "sdrs.history.migrateVmConfigFile",
                  "sdrs.history.migrateHardDisks");
      } else if (actionHistory.getAction() instanceof StoragePlacementAction) {
         StoragePlacementAction placementAction =
               (StoragePlacementAction) actionHistory.getAction();
         actionHistoryItem = 
               buildActionListItem(
                  new ManagedObjectReference[] {
                     placementAction.vm,
                     placementAction.destination 
                  }, 
                  placementAction.relocateSpec,
                  "sdrs.history.placeVmConfigFile",
                  "sdrs.history.placeHardDisks");
      } else if (actionHistory.getAction() instanceof HbrDiskMigrationAction) {
         actionHistoryItem = new SdrsActionHistoryListItem();
         
         HbrDiskMigrationAction hbrDiskMigAction =
               (HbrDiskMigrationAction) actionHistory.getAction();
         // The disk count chooses the message. For example, three diskIds use the plural key with
         // arguments {"3", collectionName}, while one diskId uses the singular key.
         int numberOfReplicaDisks = hbrDiskMigAction.diskIds.length;
         actionHistoryItem.targets =
               new ManagedObjectReference[] {
                  hbrDiskMigAction.source,
                  hbrDiskMigAction.destination
               };
         actionHistoryItem.image = VIRTUAL_MACHINE_ACTION_ICON;
         String[] historyObjectStrings =
               new String[] {
                  Integer.toString(numberOfReplicaDisks),
                  hbrDiskMigAction.collectionName
               };
         String partialActionHistoryText;
         if (numberOfReplicaDisks > 1) {
            partialActionHistoryText =
               Util.getLocalizedString("sdrs.history.migrateHbrReplicaDisks", 
                     historyObjectStrings);
         } else {
            partialActionHistoryText =
               Util.getLocalizedString("sdrs.history.migrateHbrReplicaDisk", 
                     historyObjectStrings);
         }
         // The location sentence is appended after a space. These rows never enter
         // _ahListItemDiskIds, so specifyListItems formats them with an empty disk-name string.
         actionHistoryItem.text =
            partialActionHistoryText
                  .concat(" ")
                  .concat(Util.getLocalizedString("sdrs.history.migrateHbrReplicaDiskLocation"));
      } else {
         _logger.warn("Unknown ActionHistory action found - " + actionHistory.action);
         return null;
      }
      // Converts the action time to epoch milliseconds.
      actionHistoryItem.time = actionHistory.getTime().getTimeInMillis();
      return actionHistoryItem;
   }
   
   /**
    * Decides between a whole-VM move and a disk move by looking at the relocate spec's disk list.
    * Keeps the targets array as given, so the VM must stay at index 0.
    */
   private SdrsActionHistoryListItem buildActionListItem(
         ManagedObjectReference[] targets, RelocateSpec relocateSpec,
         String migrateVmTextKey, String migrateHdTextKey) {
      SdrsActionHistoryListItem actionHistoryItem = new SdrsActionHistoryListItem();
      actionHistoryItem.targets = targets;
      
      int[] relocateSpecDiskIds = getRelocateSpecDiskIds(relocateSpec);
      
      if(relocateSpecDiskIds == null || 
            relocateSpecDiskIds.length == 0) {
         // No relocations for disks - this is a vm migration.
         
         actionHistoryItem.text = Util.getLocalizedString(migrateVmTextKey);
         actionHistoryItem.image = VIRTUAL_MACHINE_ACTION_ICON;
      } else {
         // Non empty list of relocations for disks - this is a vmdk migration.
         
         actionHistoryItem.text = Util.getLocalizedString(migrateHdTextKey);
         actionHistoryItem.image = STORAGE_MIGRATION_ACTION_ICON;
         
         // Registers the disk ids so specifyListItems can turn them into disk names once the VM's
         // disks are known.
         _ahListItemDiskIds.put(actionHistoryItem, relocateSpecDiskIds);
      }
      
      return actionHistoryItem;
   }
   
   /**
    * Copies the diskId of each disk locator in order. For example, locators with diskId 2000 and
    * 2001 give {2000, 2001}. A null spec or an empty disk array gives null.
    */
   private int[] getRelocateSpecDiskIds(RelocateSpec relocateSpec) {
      if(relocateSpec == null || 
            ArrayUtils.isEmpty(relocateSpec.disk)) {
         return null;
      } else {
         int[] relocateSpecDiskIds = new int[relocateSpec.disk.length];
         
         for (int i = 0; i < relocateSpec.disk.length; i++) {
            relocateSpecDiskIds[i] = relocateSpec.disk[i].diskId;
         }
         
         return relocateSpecDiskIds;
      }
   }
   
   private PropertyPredicate buildIdentityFilter(Collection<ManagedObjectReference> objects) {
      // Restricts the query to objects whose model key is one of the given references.
      return new PropertyPredicate("@modelKey",
            PropertyPredicate.ComparisonOperator.IN, objects);
   }
}
