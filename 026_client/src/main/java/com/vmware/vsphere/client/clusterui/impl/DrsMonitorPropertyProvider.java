/*
 * Turns three raw per-cluster DRS properties into display data for the client: recommendation grid
 * rows, fault list items and action history items. Each public provider runs one query for the
 * requested clusters, reads its property from every returned item and passes it to a private
 * builder. The builders gather the VMs and hosts the data refers to and fetch their models in
 * batches, one fetch per object type, through the query binding service. They then key those
 * models by uid or provider object and join them back to each entry, with localized text and an
 * icon id derived from the action subtype. Each returned list holds one array per result item, in
 * result-set order; the code does not reorder it to match the input collection.
 */
package com.vmware.vsphere.client.clusterui.impl;

import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.ActionHistory;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.HostInfraUpdateHaModeAction;
import com.vmware.vim.binding.vim.cluster.HostPowerAction;
import com.vmware.vim.binding.vim.cluster.InitialPlacementAction;
import com.vmware.vim.binding.vim.cluster.MigrationAction;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vsphere.client.clusterui.model.monitor.DrsRecommendationGridActionData;
import com.vmware.vsphere.client.clusterui.model.monitor.DrsRecommendationGridItemData;
import com.vmware.vsphere.client.clusterui.model.monitor.DrsRecommendationListItemData;
import com.vmware.vsphere.client.clusterui.model.monitor.FaultVmTargetData;
import com.vmware.vsphere.client.clusterui.model.monitor.history.DrsActionHistoryListItem;
import com.vmware.vsphere.client.clusterui.util.DrsActionHistoryUtil;
import com.vmware.vsphere.client.clusterui.util.DrsFaultsUtil;
import com.vmware.vsphere.client.clusterui.util.Util;
import com.vmware.vsphere.client.drs.RecommendationsService;
import com.vmware.vsphere.client.drs.model.DrsFaultListItem;
import com.vmware.vsphere.client.drs.model.HostMonitorTargetData;
import com.vmware.vsphere.client.drs.model.HostNameData;
import com.vmware.vsphere.client.drs.model.IdentifiableModel;
import com.vmware.vsphere.client.drs.model.MonitorTargetData;
import com.vmware.vsphere.client.drs.model.RecommendationActionItemData;
import com.vmware.vsphere.client.drs.model.RecommendationData;
import com.vmware.vsphere.client.drs.model.RecommendationGridData;
import com.vmware.vsphere.client.drs.model.VmMonitorTargetData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds no state besides the four services set in the constructor, so the three providers can be
 * called in any order and do not share data between calls.
 */
public final class DrsMonitorPropertyProvider {

   /**
    * Icon ids returned by getRecommendationImage; the VM icon also serves as the fallback for any
    * action it does not recognize.
    */
   private static final String HOST_ENTER_QUARANTINE_ICON = "vx-icon-hostEnterQuarantine";
   private static final String VIRTUAL_MACHINE_ICON = "vsphere-icon-vm";
   private static final String HOST_EXIT_QUARANTINE_ICON = "vx-icon-hostExitQuarantine";
   private static final String HOST_POWER_OFF_ICON = "vx-icon-hostShutDown";
   private static final String HOST_POWER_ON_ICON = "vx-icon-hostPowerOn";
   private static final String HOST_ENTER_MAINTENANCE_ICON = "vx-icon-hostEnterMaintenanceMode";

   // Properties
   public static final String PROPERTY_RECOMMENDATION = "recommendation";
   /**
    * Each property name is both the column selected from the cluster and the key used to read it
    * back from every ResourceItem, so a rename changes both at once.
    */
   public static final String PROPERTY_FAULT = "drsFault";
   public static final String PROPERTY_ACTION_HISTORY = "actionHistory";

   // Name of the host field and of its getter
   public static final String FAULT_FIELD_HOST = "host";
   public static final String FAULT_METHOD_HOST = "getHost";

   // Services
   private final QueryService _queryService;
   /**
    * Fetches typed model objects (VM, host and host-name data) for a batch of references; every
    * builder goes through it.
    */
   private final QueryBindingService _queryBindingService;
   /**
    * Turns references and provider objects into the uid strings that key most of the lookup maps
    * built here.
    */
   private final ObjectReferenceService _objectReferenceService;
   private final RecommendationsService _recommendationsService;

   /**
    * Resolves the query services from their factories once, so every provider call reuses the same
    * instances.
    */
   public DrsMonitorPropertyProvider(
         QueryServiceFactory queryServiceFactory,
         QueryBindingServiceFactory queryBindingServiceFactory,
         ObjectReferenceService objectReferenceService,
         RecommendationsService recommendationsService) {

      _queryService = queryServiceFactory.getQueryService();
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      _objectReferenceService = objectReferenceService;
      _recommendationsService = recommendationsService;
   }

   /**
    * Loads the recommendation property of all requested clusters in a single query and converts
    * each cluster's array into grid rows; a cluster with a null or empty array yields an empty
    * array, never null.
    */
   @PropertyProvider("ClusterComputeResource/computedDrsRecommendations")
   public List<DrsRecommendationGridItemData[]> getComputedDrsRecommendations(
         Collection<ManagedObjectReference> objects) {

      // Pre-sized to the input count; the list ends up with one entry per returned item, which may
      // be fewer than the references passed in.
      List<DrsRecommendationGridItemData[]> result = new ArrayList<DrsRecommendationGridItemData[]>(objects.size());
      ResultSet resultSet = _queryService
            .select(PROPERTY_RECOMMENDATION)
            .from(ClusterComputeResource.class.getSimpleName())
            .where(buildIdentityFilter(objects))
            .fetch();

      for (ResourceItem resultItem : resultSet.getItems()) {
         // The cast assumes the property holds a Recommendation array; a null value is passed on,
         // and getRecommendationGridData treats it as empty.
         Recommendation[] recommendations = (Recommendation[]) resultItem.get(PROPERTY_RECOMMENDATION);
         result.add(getRecommendationGridData(recommendations));
      }

      return result;
   }

   /**
    * Declares Exception because getFaultListData declares it; any failure while building faults
    * for one cluster aborts the whole call.
    */
   @PropertyProvider("ClusterComputeResource/computedDrsFaults")
   public List<DrsFaultListItem[]> getComputedDrsFaults(
         Collection<ManagedObjectReference> objects) throws Exception {
      List<DrsFaultListItem[]> result = new ArrayList<DrsFaultListItem[]>(objects.size());
      ResultSet resultSet = _queryService
            .select(PROPERTY_FAULT)
            .from(ClusterComputeResource.class.getSimpleName())
            .where(buildIdentityFilter(objects))
            .fetch();

      for(ResourceItem resultItem : resultSet.getItems()) {
         DrsFaults[] faults = (DrsFaults[]) resultItem.get(PROPERTY_FAULT);
         result.add(getFaultListData(faults));
      }

      return result;
   }

   @PropertyProvider("ClusterComputeResource/computedActionHistory")
   public List<DrsActionHistoryListItem[]> getComputedActionHistory(
         Collection<ManagedObjectReference> objects) {
      List<DrsActionHistoryListItem[]> result = new ArrayList<DrsActionHistoryListItem[]>(objects.size());
      ResultSet resultSet = _queryService
            .select(PROPERTY_ACTION_HISTORY)
            .from(ClusterComputeResource.class.getSimpleName())
            .where(LogicalOperator.AND, buildIdentityFilter(objects))
            .fetch();

      for(ResourceItem resultItem : resultSet.getItems()) {
         // As with the other providers, a null history array is accepted here and turned into an
         // empty result by the builder.
         ActionHistory[] actionHistory = (ActionHistory[]) resultItem.get(PROPERTY_ACTION_HISTORY);
         result.add(getActionHistoryListData(actionHistory));
      }

      return result;
   }

   private PropertyPredicate buildIdentityFilter(Collection<?> objects) {
      return new PropertyPredicate(
            "@modelKey",
            PropertyPredicate.ComparisonOperator.IN,
            objects);
   }

   /**
    * The recommendations service groups the raw recommendations into grid data, and each of its
    * actions becomes one grid action. VM and host models are fetched separately for every action's
    * own targets, so a recommendation with n actions can issue up to 2n batch fetches.
    */
   private DrsRecommendationGridItemData[] getRecommendationGridData(
         Recommendation[] recommendations) {
      if (ArrayUtils.isEmpty(recommendations)) {
         return new DrsRecommendationGridItemData[0];
      }

      List<RecommendationGridData> recommendationsData
            = _recommendationsService.getRecommendationGridItems(recommendations);

      List<DrsRecommendationGridItemData> result = new ArrayList<DrsRecommendationGridItemData>(recommendationsData.size());

      for (RecommendationGridData recommendation : recommendationsData) {
         List<DrsRecommendationGridActionData> actions = new ArrayList<DrsRecommendationGridActionData>();

         for (RecommendationActionItemData actionItem : recommendation.actions) {
            DrsRecommendationGridActionData action = new DrsRecommendationGridActionData();
            // The set drops duplicate target references before they reach the batch fetches.
            Set<ManagedObjectReference> targets = new HashSet<ManagedObjectReference>();
            targets.addAll(Arrays.asList(actionItem.targetObjects));

            Map<String, VmMonitorTargetData> vmPropsByRef =
                  getObjectProperties(targets, VirtualMachine.class.getSimpleName(), VmMonitorTargetData.class);
            Map<String, HostMonitorTargetData> hostPropsByRef =
                  getObjectProperties(targets, HostSystem.class.getSimpleName(), HostMonitorTargetData.class);
            // Merges both lookups into one uid-keyed map; host entries are added after VM entries,
            // so a host entry would replace a VM entry under the same uid.
            Map<String, MonitorTargetData> objPropsByRef = new HashMap<String, MonitorTargetData>();
            objPropsByRef.putAll(vmPropsByRef);
            objPropsByRef.putAll(hostPropsByRef);
            action.recommendationText = getRecommendationText(actionItem.action);
            action.targets = getTargetObjectsData(objPropsByRef, actionItem.targetObjects);
            // The image lookup needs the merged map because migration and placement icons come
            // from the fetched target model, not from the action.
            action.image = getRecommendationImage(actionItem.action, objPropsByRef);

            actions.add(action);
         }

         DrsRecommendationGridItemData gridItem = new DrsRecommendationGridItemData();
         gridItem.priorityRating = recommendation.priorityRating;
         // The title counts the actions by type, e.g. two migrations and one host power-on give
         // the two localized counts joined by a comma.
         gridItem.recommendation = getRecommendationActionsTitle(recommendation.actions);
         gridItem.reasonText = recommendation.reasonText;
         gridItem.recommendationId = recommendation.recommendationId;
         gridItem.prerequisiteRecommendations = recommendation.prerequisiteRecommendations;
         gridItem.dependantRecommendations = recommendation.dependantRecommendations;
         gridItem.actions = actions.toArray(new DrsRecommendationGridActionData[0]);

         result.add(gridItem);
      }

      return result.toArray(new DrsRecommendationGridItemData[0]);
   }

   /**
    * Flat variant of the grid conversion: the targets of all recommendations are pooled into one
    * set, so VMs and hosts take only two fetches in total. Slot i of the result matches entry i of
    * the service's list.
    */
   private DrsRecommendationListItemData[] getRecommendationListData(Recommendation[] recommendations) {
      if (ArrayUtils.isEmpty(recommendations)) {
         return new DrsRecommendationListItemData[0];
      }

      List<RecommendationData> recommendationsData
            = _recommendationsService.getRecommendationListItems(recommendations);

      Set<ManagedObjectReference> targets = new HashSet<ManagedObjectReference>();
      for (RecommendationData recommendation : recommendationsData) {
         targets.addAll(Arrays.asList(recommendation.targetObjects));
      }

      Map<String, VmMonitorTargetData> vmPropsByRef =
            getObjectProperties(targets, VirtualMachine.class.getSimpleName(), VmMonitorTargetData.class);
      Map<String, HostMonitorTargetData> hostPropsByRef =
            getObjectProperties(targets, HostSystem.class.getSimpleName(), HostMonitorTargetData.class);
      Map<String, MonitorTargetData> objPropsByRef = new HashMap<String, MonitorTargetData>();
      objPropsByRef.putAll(vmPropsByRef);
      objPropsByRef.putAll(hostPropsByRef);

      DrsRecommendationListItemData[] result = new DrsRecommendationListItemData[recommendationsData.size()];
      for (int i = 0; i < recommendationsData.size(); i++) {
         RecommendationData item = recommendationsData.get(i);
         String formatRecString = getRecommendationText(item.action);

         DrsRecommendationListItemData listItem = new DrsRecommendationListItemData();
         listItem.recommendationData = item;
         listItem.recommendationText = formatRecString;
         listItem.targets = getTargetObjectsData(objPropsByRef, item.targetObjects);
         listItem.image = getRecommendationImage(item.action, objPropsByRef);

         result[i] = listItem;
      }

      return result;
   }

   /**
    * Keeps the length and order of the target references, resolving each one through its uid. A
    * target whose type is neither VM nor host, or that the fetch did not return, leaves a null
    * slot; a null array gives an empty result.
    */
   private MonitorTargetData[] getTargetObjectsData(
         Map<String, MonitorTargetData> objPropsByRef, ManagedObjectReference[] targets) {
      if (targets == null) {
         return new MonitorTargetData[0];
      }

      MonitorTargetData[] targetsData = new MonitorTargetData[targets.length];

      for (int i = 0; i < targets.length; i++) {
         targetsData[i] = objPropsByRef.get(_objectReferenceService.getUid(targets[i]));
      }

      return targetsData;
   }

   /**
    * A first pass records each history entry's targets and unions them all, so VMs and hosts are
    * fetched once each. Unlike the recommendation maps, these maps are keyed by the provider
    * object itself, and DrsActionHistoryUtil.makeGridData joins the three structures.
    */
   private DrsActionHistoryListItem[] getActionHistoryListData(
         ActionHistory[] actionHistory) {
      if (ArrayUtils.isEmpty(actionHistory)) {
         return new DrsActionHistoryListItem[0];
      }

      // Keyed by the history entry itself, so makeGridData can find the targets of each entry.
      Map< ActionHistory, List<ManagedObjectReference> > objectsPerHistoryItem =
            new HashMap<ActionHistory, List<ManagedObjectReference>>();
      Set<ManagedObjectReference> allRelatedObjects = new HashSet<ManagedObjectReference>();
      for (ActionHistory actionHistoryItem : actionHistory) {
         List<ManagedObjectReference> actionObjects =
               DrsActionHistoryUtil.collectTargetsFromActionHistory(actionHistoryItem);
         objectsPerHistoryItem.put(actionHistoryItem, actionObjects);
         allRelatedObjects.addAll(actionObjects);
      }

      Map<Object, MonitorTargetData> vmsData =
            getDrsTargetDataForObjects(allRelatedObjects,
                  VirtualMachine.class.getSimpleName(),
                  VmMonitorTargetData.class);
      Map<Object, MonitorTargetData> hostsData =
            getDrsTargetDataForObjects(allRelatedObjects,
                  HostSystem.class.getSimpleName(),
                  HostMonitorTargetData.class);

      // Host models are added after VM models, so a host replaces a VM entry with an equal key.
      Map<Object, MonitorTargetData> objectDataByRef = new HashMap<Object, MonitorTargetData>();
      objectDataByRef.putAll(vmsData);
      objectDataByRef.putAll(hostsData);

      List<DrsActionHistoryListItem> result =
            DrsActionHistoryUtil.makeGridData(actionHistory, objectsPerHistoryItem, objectDataByRef);

      return result.toArray(new DrsActionHistoryListItem[0]);
   }

   /**
    * Picks the icon by action subtype. For a power action, only powerOn gives the power-on icon
    * and every other operation type gives power-off. Migration and placement take the icon of the
    * fetched VM or target model, so the map must already hold that object's uid; any other subtype
    * gets the VM icon.
    */
   private String getRecommendationImage(Action action, Map<String, MonitorTargetData> objPropsByRef) {
      if (action instanceof HostPowerAction) {
         HostPowerAction hostPowerAction = (HostPowerAction)action;
         if (hostPowerAction.operationType == HostPowerAction.OperationType.powerOn) {
            return HOST_POWER_ON_ICON;
         } else {
            return HOST_POWER_OFF_ICON;
         }
      } else if (action instanceof MigrationAction) {
         MigrationAction migrationAction = (MigrationAction)action;
         String vmId = _objectReferenceService.getUid(migrationAction.drsMigration.vm);
         MonitorTargetData objectDetailsMigration = objPropsByRef.get(vmId);

         return objectDetailsMigration.getPrimaryIconId();
      } else if (action instanceof InitialPlacementAction) {
         InitialPlacementAction initialPlacementAction = (InitialPlacementAction)action;
         String targetUid = _objectReferenceService.getUid(initialPlacementAction.target);
         MonitorTargetData objectDetailsPlacement = objPropsByRef.get(targetUid);

         return objectDetailsPlacement.getPrimaryIconId();
      } else if (action instanceof HostInfraUpdateHaModeAction) {
         HostInfraUpdateHaModeAction infraUpdateHaAction = (HostInfraUpdateHaModeAction)action;
         String opType = infraUpdateHaAction.operationType;
         // Starts as the VM icon, so an operation type the switch does not list keeps it.
         String strOp = VIRTUAL_MACHINE_ICON;
         // Enum valueOf throws IllegalArgumentException for a string that names no constant, and
         // NullPointerException for null.
         switch (HostInfraUpdateHaModeAction.OperationType.valueOf(opType)) {
            case enterMaintenance:
               strOp = HOST_ENTER_MAINTENANCE_ICON;
               break;
            case exitQuarantine:
               strOp = HOST_EXIT_QUARANTINE_ICON;
               break;
            case enterQuarantine:
               strOp = HOST_ENTER_QUARANTINE_ICON;
               break;
            default:
               break;
         }
         return strOp;
      }
      return VIRTUAL_MACHINE_ICON;
   }

   /**
    * Same filter-then-fetch as getObjectProperties, but keys each model by its provider object
    * instead of a uid string and returns it typed as MonitorTargetData. If no reference has the
    * given type, it skips the fetch and returns an empty map.
    */
   private <T extends MonitorTargetData> Map<Object, MonitorTargetData> getDrsTargetDataForObjects(
         Collection<ManagedObjectReference> objects,
         String objectType,
         Class<T> modelClass) {
      Map<Object, MonitorTargetData> result = new HashMap<Object, MonitorTargetData>();
      List<ManagedObjectReference> homogeneousObjects = filterObjectsByType(objectType, objects);

      if (!homogeneousObjects.isEmpty()) {
         Collection<T> objectModels = _queryBindingService.prepare(modelClass).fetch(homogeneousObjects);
         for (T model : objectModels) {
            // If two models share a provider, the one fetched later replaces the earlier one.
            result.put(model.getProvider(), model);
         }
      }

      return result;
   }

   /**
    * Helper method for retrieving properties for a collection of objects from the same type.
    *
    * @param objRefs All the objects whose properties will be fetched.
    * @param objectType The type of the objects to fetch.
    * @param modelClass The class that will hold the properties for the particular object reference.
    * @return A map containing a generated object identifier as a key, and the properties of
    *         this object as a value.
    */
   private <T extends MonitorTargetData> Map<String, T> getObjectProperties(
         Collection<ManagedObjectReference> objRefs,
         String objectType,
         Class<T> modelClass) {
      Map<String, T> objPropsByRef;
      // Only references of one type reach the binding service, so they match the single model
      // class being fetched.
      List<ManagedObjectReference> homogeneousObjects = filterObjectsByType(objectType, objRefs);

      if (!homogeneousObjects.isEmpty()) {
         Collection<T> resultSet = _queryBindingService.prepare(modelClass).fetch(homogeneousObjects);
         objPropsByRef = getTargetMapByResultSet(resultSet);
      } else {
         objPropsByRef = new HashMap<String, T>();
      }

      return objPropsByRef;
   }

   /**
    * Exact, case-sensitive match of each reference's type against the simple class name, e.g.
    * "HostSystem"; it keeps input order and duplicates.
    */
   private List<ManagedObjectReference> filterObjectsByType(
         String resourceType, Collection<ManagedObjectReference> objects) {
      List<ManagedObjectReference> filteredObjects = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference object : objects) {
         if (object.getType().equals(resourceType)) {
            filteredObjects.add(object);
         }
      }
      return filteredObjects;
   }

   /**
    * Keys each model by the uid of its provider; if two models map to the same uid, the last one
    * wins.
    */
   private <T extends IdentifiableModel> Map<String, T> getTargetMapByResultSet(
         Collection<T> resultSet) {
      Map<String, T> propertiesByObject = new HashMap<String, T>();

      for(T resultItem : resultSet) {
         Object objRef = resultItem.getProvider();
         String objUid = _objectReferenceService.getUid(objRef);

         propertiesByObject.put(objUid, resultItem);
      }

      return propertiesByObject;
   }

   /**
    * Order matters. VM references come out of the faults first, and their fetched data gives each
    * VM's host. Those hosts, together with any hosts collectDrsFaultHosts adds to the same set,
    * are then resolved to names in one fetch. Finally makeGridData combines the faults, VM-to-host
    * map, host names and VM data.
    */
   private DrsFaultListItem[] getFaultListData(
         DrsFaults[] drsFaultsArray) throws Exception {
      if (ArrayUtils.isEmpty(drsFaultsArray)) {
         return new DrsFaultListItem[0];
      }

      Map<String, ManagedObjectReference> hostsByVmRef =
            new HashMap<String, ManagedObjectReference>();

      Set<ManagedObjectReference> vmRefs = DrsFaultsUtil.getVmReferences(drsFaultsArray);
      Map<String, FaultVmTargetData> vmData = getVmProperties(vmRefs);

      Set<ManagedObjectReference> hostRefs = new HashSet<ManagedObjectReference>();
      for (Map.Entry<String, FaultVmTargetData> vmEntry : vmData.entrySet()) {
         // The host map is keyed by VM uid, the same key vmData uses, so both can be looked up
         // from one VM reference.
         hostsByVmRef.put(vmEntry.getKey(), vmEntry.getValue().host);
         hostRefs.add(vmEntry.getValue().host);
      }

      // Receives the shared set before the host-name fetch, so any host it adds there is fetched
      // as well.
      DrsFaultsUtil.collectDrsFaultHosts(drsFaultsArray, hostRefs);

      Map<String, HostNameData> hostNamesByRef;
      // An empty host set skips the fetch and gives an empty name map.
      if (!hostRefs.isEmpty()) {
         Collection<HostNameData> resultSet = _queryBindingService.prepare(HostNameData.class).fetch(hostRefs);
         hostNamesByRef = getTargetMapByResultSet(resultSet);
      } else {
         hostNamesByRef = new HashMap<String, HostNameData>();
      }

      // The raw Map cast lets the HostNameData-valued map pass as the parameter type makeGridData
      // declares.
      List<DrsFaultListItem> drsFaultItems = DrsFaultsUtil.makeGridData(drsFaultsArray, hostsByVmRef,
            (Map) hostNamesByRef, _objectReferenceService, vmData);

      return drsFaultItems.toArray(new DrsFaultListItem[0]);
   }

   /**
    * Fetches fault VM data keyed by uid; an empty set returns an empty map without querying.
    */
   private Map<String, FaultVmTargetData> getVmProperties(
         Set<ManagedObjectReference> vmRefs) {

      Map<String, FaultVmTargetData> vmProperties;

      if (!vmRefs.isEmpty()) {
         Collection<FaultVmTargetData> resultSet = _queryBindingService.prepare(FaultVmTargetData.class).fetch(vmRefs);
         vmProperties = getTargetMapByResultSet(resultSet);
      } else {
         vmProperties = new HashMap<String, FaultVmTargetData>();
      }

      return vmProperties;
   }

   /**
    * Counts the actions per type, keyed by localization key, then formats each key with its count.
    * For example, [migration, migration, power-on] becomes vmMigration=2 and hostPowerOn=1, giving
    * two localized fragments joined by ", ". The fragment order follows HashMap iteration, not
    * action order. An empty list returns "" at once.
    */
   private String getRecommendationActionsTitle(List<RecommendationActionItemData> actionItems) {
      if (actionItems.isEmpty()) {
         return "";
      }

      Map<String, Integer> numberOfActionTypesMap = new HashMap<String, Integer>();

      String vmPlacementKey = "recommendationGridActionTitle.vmPlacement";
      String vmMigrationKey = "recommendationGridActionTitle.vmMigration";
      String hostPowerOffKey = "recommendationGridActionTitle.hostPowerOff";
      String hostPowerOnKey = "recommendationGridActionTitle.hostPowerOn";
      String enterHostQuarantineModeKey = "recommendationGridActionTitle.enterHostQuarantineMode";
      String exitHostQuarantineModeKey = "recommendationGridActionTitle.exitHostQuarantineMode";
      String enterHostMaintenanceModeKey = "recommendationGridActionTitle.enterHostMaintenanceMode";

      for (RecommendationActionItemData actionItem : actionItems) {
         // The checks are independent ifs, not else-ifs, so each action is tested against every
         // subtype.
         if (actionItem.action instanceof InitialPlacementAction) {
            increaseActionCount(numberOfActionTypesMap, vmPlacementKey);
         }
         if (actionItem.action instanceof HostPowerAction) {
            HostPowerAction hostPowerAction = (HostPowerAction)actionItem.action;
            // For every HostPowerAction we need to increase the counter
            if (hostPowerAction.operationType == HostPowerAction.OperationType.powerOff) {
               increaseActionCount(numberOfActionTypesMap, hostPowerOffKey);
            } else {
               increaseActionCount(numberOfActionTypesMap, hostPowerOnKey);
            }
         }
         if (actionItem.action instanceof MigrationAction) {
            increaseActionCount(numberOfActionTypesMap, vmMigrationKey);
         }
         if (actionItem.action instanceof HostInfraUpdateHaModeAction) {
            HostInfraUpdateHaModeAction infraUpdateHaAction = (HostInfraUpdateHaModeAction)actionItem.action;
            String opType = infraUpdateHaAction.operationType;
            int count = 0;
            // Enum valueOf throws for an operation string that names no constant; the operation
            // types not listed here are counted under no key.
            switch (HostInfraUpdateHaModeAction.OperationType.valueOf(opType)) {
               case enterMaintenance:
                  increaseActionCount(numberOfActionTypesMap, enterHostMaintenanceModeKey);
                  break;
               case exitQuarantine:
                  increaseActionCount(numberOfActionTypesMap, exitHostQuarantineModeKey);
                  break;
               case enterQuarantine:
                  increaseActionCount(numberOfActionTypesMap, enterHostQuarantineModeKey);
                  break;
               default:
                  break;
            }
         }
      }

      // Joins the localized count of every action type, each followed by ", "
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, Integer> entry : numberOfActionTypesMap.entrySet()) {
         // Each localization key gets its count, as a string, as the format argument.
         sb.append(Util.getLocalizedString(entry.getKey(), entry.getValue().toString()) + ", ");
      }
      // If no action matched any type, the builder is empty and the result is "". Otherwise the
      // regex below strips only the final ", ".
      String result = sb.toString();

      // Removes the last comma from the string
      return result.replaceAll(",\\s$", "");
   }
   /**
    * Increases the occurrences count by one for that action type.
    * @param numberOfActionTypesMap The occurrences count per action type.
    * @param action The key into the map. This is the localization key of the
    * action.
    */
   private void increaseActionCount(
         Map<String, Integer> numberOfActionTypesMap, String action) {
      // A key seen for the first time starts from 0, so its stored count becomes 1.
      int count = numberOfActionTypesMap.getOrDefault(action, 0);
      numberOfActionTypesMap.put(action, count + 1);
   }

   /**
    * Maps an action subtype to its localized list text. A power action gives power-off text only
    * for powerOff, and power-on text for any other operation type. An action of any other subtype
    * gives "".
    */
   private static String getRecommendationText(Action action) {
      if (action instanceof InitialPlacementAction) {
         return Util.getLocalizedString("RecommendationListItemData.initialPlacement");
      }

      if (action instanceof HostPowerAction) {
         HostPowerAction hostPowerAction = (HostPowerAction)action;
         if (hostPowerAction.operationType.equals(HostPowerAction.OperationType.powerOff)) {
            return Util.getLocalizedString("RecommendationListItemData.hostPowerOff");
         } else {
            return Util.getLocalizedString("RecommendationListItemData.hostPowerOn");
         }
      }

      if (action instanceof MigrationAction) {
         return Util.getLocalizedString("RecommendationListItemData.migration");
      }

      if (action instanceof HostInfraUpdateHaModeAction) {
         HostInfraUpdateHaModeAction infraUpdateHaAction = (HostInfraUpdateHaModeAction)action;
         String opType = infraUpdateHaAction.operationType;
         // Stays "" for an operation type the switch does not list; as above, valueOf throws for
         // an operation string that names no constant.
         String strOp = "";
         switch (HostInfraUpdateHaModeAction.OperationType.valueOf(opType)) {
            case enterMaintenance:
               strOp = Util.getLocalizedString("RecommendationListItemData.infraHaUpdate.enter.maintenance");
               break;
            case exitQuarantine:
               strOp = Util.getLocalizedString("RecommendationListItemData.infraHaUpdate.exit.quarantine");
               break;
            case enterQuarantine:
               strOp = Util.getLocalizedString("RecommendationListItemData.infraHaUpdate.enter.quarantine");
               break;
            default:
               break;
         }
         return strOp;
      }

      return "";
   }
}
