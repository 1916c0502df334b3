package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.mixed.ManagedEntityParentLocator;
import com.vmware.vsphere.client.mixed.MixedServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Post-processes a collection of {@link ClientTaskInfo} objects
 */
public class ClientTaskInfoPostProcessor {
   /**
    * The type reported for tasks on a root folder. Such tasks are named after the service that
    * originated them.
    */
   private static final String ROOT_FOLDER_NAME = "rootFolder";
   private static final Log _logger = LogFactory
         .getLog(ClientTaskInfoPostProcessor.class);
   private final ManagedEntityParentLocator parentLocator;
   private final DataService dataService;
   private final ObjectReferenceService objectReferenceService;

   public ClientTaskInfoPostProcessor(DataService dataService,
         ManagedEntityParentLocator parentLocator,
         ObjectReferenceService objectReferenceService) {
      this.dataService = dataService;
      this.parentLocator = parentLocator;
      this.objectReferenceService = objectReferenceService;
   }

   /**
    * Post-processes the given list of task info with respect to provided entity
    * set and returns the post-processed list.<br>
    * Most notably this method locates the custom parent of the referenced
    * object, which is used for displaying of related entity and type.
    * Also, it updates task info to include uids for related entity.
    *
    * @param taskInfos
    *           - list of {@link ClientTaskInfo}
    * @param entities
    *           - set of {@link ManagedObjectReference},
    * @return the post-processed task infos
    */
   public List<ClientTaskInfo> process(
         Collection<ClientTaskInfo> taskInfos,
         Set<ManagedObjectReference> entities) {
      /*
       * In this method we do the Custom parent lookup which gets both the
       * parent and entity type (some of our objects e.g. Folders and
       * Datacenters will have their parents for example but their types will
       * remain Folder and Datacenter
       *
       * If successful, set new entity and new entity type referencing the
       * parent. Also set entity name.
       * If unsuccessful, the task is left out of the result.
       */
      if (entities.size() == 0) {
         // With no entities there is nothing to look up, so every task is dropped without querying
         // the data service or the parent locator.
         return Collections.emptyList();
      }

      List<ClientTaskInfo> result = new ArrayList<ClientTaskInfo>();
      ManagedObjectReference[] srcEntities = new ManagedObjectReference[entities.size()];
      entities.toArray(srcEntities);

      // the following code replaces DVS with vC parent entity (for CPL)
      Map<ManagedObjectReference, ManagedObjectReference> dvsLookups = MixedServiceUtil
            .getDvsLookups(dataService, srcEntities);
      // The parent lookup runs on the vC counterparts of DVS entities. dvsLookups keeps original
      // to replacement, so getEntityData can find the matching parent result.
      ManagedObjectReference[] customParentLookupEntities =
            MixedServiceUtil.replaceDvsEntries(srcEntities, dvsLookups);

      Map<ManagedObjectReference, OperationResult> parentLookup =
            parentLocator.locateCustomParents(customParentLookupEntities);

      Map<ManagedObjectReference, ClientTaskInfo> resultEntities = new HashMap<ManagedObjectReference, ClientTaskInfo>();
      // A task is kept when its entity resolves to both a reference and a name, or when its result
      // resolves to a reference. All other tasks are dropped.
      for (ClientTaskInfo taskInfo : taskInfos) {
         EntityLookupData entityLookupData = getEntityData((ManagedObjectReference) taskInfo.entity, taskInfo.entityName,
               taskInfo.service, dvsLookups, parentLookup);
         if (entityLookupData.entity != null && entityLookupData.name != null) {
            result.add(taskInfo);
            taskInfo.entity = entityLookupData.entity;
            taskInfo.entityName = entityLookupData.name;
            taskInfo.entityUid = objectReferenceService.getUid(taskInfo.entity);

            // For every task for which we have successfully looked up the 'entity'
            // we also have a root folder to which the task belongs
            Object rootFolder = ManagedObjectUtil.getRootFolder(entityLookupData.entity.getServerGuid());
            // Uses the server GUID of the resolved entity, so the root folder comes from the same
            // server as the displayed entity.
            taskInfo.rootFolderUid = objectReferenceService.getUid(rootFolder);
         }
         // The type is copied even when entity or name is missing, because the task may still be
         // kept through its result below.
         if (entityLookupData.type != null) {
            taskInfo.entityType = entityLookupData.type;
         }

         if (taskInfo.result instanceof ManagedObjectReference) {
            EntityLookupData resultLookupData = getEntityData(
                  (ManagedObjectReference) taskInfo.result,
                  taskInfo.resultName, taskInfo.service, dvsLookups,
                  parentLookup);
            if (resultLookupData.entity != null) {
               // Missing result names are fetched in one batch after the loop. The map is keyed by
               // result entity, so when several tasks share one, only the last task stored gets
               // the name.
               if (resultLookupData.name == null) {
                  resultEntities.put(resultLookupData.entity, taskInfo);
               }
               if (entityLookupData.entity == null || entityLookupData.name == null) {
                  result.add(taskInfo);
               }
               taskInfo.result = resultLookupData.entity;
               taskInfo.resultName = resultLookupData.name;
               taskInfo.resultEntityUid = objectReferenceService
                     .getUid(taskInfo.result);
               taskInfo.resultType = objectReferenceService
                     .getResourceObjectType(resultLookupData.entity);
            }
         }
      }

      setResultEntitiesNames(resultEntities);
      return result;
   }

   /**
    * Obtain names for results entities and update tasks with them.
    */
   private void setResultEntitiesNames(
         Map<ManagedObjectReference, ClientTaskInfo> resultEntities) {
      if (!resultEntities.isEmpty()) {
         Set<ManagedObjectReference> mors = resultEntities.keySet();
         PropertyValue[] names = null;
         // A failed name query is only logged. Those result names stay null and the other tasks
         // are unaffected.
         try {
            names =
                  QueryUtil.getProperty(this.dataService,
                        mors.toArray(new Object[mors.size()]), "name");
         } catch (Exception e) {
            _logger.warn("Failed to retrieve names for task result objects", e);
         }
         if (names != null) {
            for (PropertyValue name : names) {
               ClientTaskInfo taskInfo = resultEntities.get(name.resourceObject);
               taskInfo.resultName =
                     MixedUtil.unescapeVimEntityNameSpecialChars((String) name.value);
            }
         }
      }
   }

   /**
    * @param originalEntity
    *           - the entity originally specified by the task
    * @param originalEntityName
    *           - the name of the originally specified entity
    * @param taskServiceName
    *           - the name of the service that originated the task
    * @param dvsLookups
    *           - a map with a list of converted from vD to vC dvs
    *           entities, if needed. The vC entities will be used for CPL
    * @param parentLookup
    *           - a map with results from CPL for the custom parents related
    *           to the converted DVS to vC entities
    * @return the post processed {@link EntityLookupData}
    */
   private EntityLookupData getEntityData(
         ManagedObjectReference originalEntity, String originalEntityName,
         String taskServiceName,
         Map<ManagedObjectReference, ManagedObjectReference> dvsLookups,
         Map<ManagedObjectReference, OperationResult> parentLookup) {

      // Defaults to the original entity and name. Every return path below unescapes the name
      // exactly once.
      EntityLookupData result = new EntityLookupData();
      ManagedObjectReference entityForCPL = originalEntity;

      result.entity = originalEntity;
      result.name = originalEntityName;

      // retrieve vc DVS entity (for entities other then DVS parent entity is unchanged)
      if (dvsLookups.containsKey(entityForCPL)) {
         entityForCPL = dvsLookups.get(entityForCPL);
         result.entity = entityForCPL;
      }

      // With no entity, no type is set and no parent lookup is done.
      if (entityForCPL == null) {
         // Entity is null (e.g. removed)
         result.name = MixedUtil.unescapeVimEntityNameSpecialChars(result.name);
         return result;
      }

      result.type = entityForCPL.getType();

      OperationResult customParentOpResult = parentLookup.get(entityForCPL);
      // On a lookup error, the possibly DVS-replaced entity keeps its own type and name.
      if ((customParentOpResult != null)
            && (customParentOpResult.error != null)) {
         // smth went wrong
         result.name = MixedUtil.unescapeVimEntityNameSpecialChars(result.name);
         return result;
      }

      ManagedObjectReference entityToUseForExceptions = null;
      boolean cplPerformedCorrectly = false;

      // Going thought hierarchy of parent provider
      if (customParentOpResult != null) {
         // run CPL for parents related with custom parent
         ManagedObjectReference customParent =
               (ManagedObjectReference) customParentOpResult.entity;
         // Only a related custom parent changes the result. Otherwise the entity keeps its own
         // type, and only the root-folder check below applies.
         if (parentLocator.customParentRelated(entityForCPL, customParent)) {
            // A standalone compute resource is shown as its host.
            if (ComputeResource.class.equals(ManagedObjectUtil
                  .getType(customParent))) {
               // Could be -> Host or Cluster of Hosts
               customParent = getHostFromComputeResource(customParent);
            }
            result.type = customParent.getType();
            // A root-folder parent replaces only the type, not the entity or name. It leads to the
            // root-folder check below, which tests entityForCPL, not the parent.
            if (ManagedObjectUtil.isRootFolder(customParent)) {
               entityToUseForExceptions = customParent;
            } else {
               result.name = (String) customParentOpResult.result;
               result.entity = customParent;
            }
            cplPerformedCorrectly = true;
         }
      }

      if (!cplPerformedCorrectly) {
         // entityForCPL is also entityToUseForExceptions
         // not custom parent related or custom parent
         // provider have not storage implementation
         entityToUseForExceptions = entityForCPL;
      }

      if (entityToUseForExceptions != null) {
         /*
          * RootFolder type objects are remapped to the root folder type
          * and named after the service that originated the task
          */
         if (ManagedObjectUtil.isRootFolder(entityForCPL)) {
            result.type = ROOT_FOLDER_NAME;
            result.name = taskServiceName;
         }
      }

      // Entity names arrive with VIM special characters escaped.
      result.name = MixedUtil.unescapeVimEntityNameSpecialChars(result.name);

      return result;
   }

   /**
    * Returns the first host of a compute resource that is not a cluster. Returns the input
    * unchanged if it is a cluster, has no hosts, or cannot be read. Failures are only logged.
    */
   private ManagedObjectReference getHostFromComputeResource(
         ManagedObjectReference computeResourceMor) {
      assert (ComputeResource.class.equals(ManagedObjectUtil
            .getType(computeResourceMor)));
      try {
         ComputeResource computeResource = (ComputeResource) ManagedObjectUtil
               .getManagedObject(computeResourceMor);
         // Could be -> Host or Cluster of Hosts
         if (computeResource.getConfigurationEx() instanceof ConfigInfoEx
               || ArrayUtil.isNullOrEmpty(computeResource.getHost())) {
            _logger
                  .error("Did not expect compute resource to be a cluster");
         } else {
            computeResourceMor = computeResource
                  .getHost()[0];
         }
      } catch (Exception err) {
         _logger.error(
               "Failed to retrieve compute resource from MOR "
                     + computeResourceMor, err);
      }
      return computeResourceMor;
   }

   /**
    * Inner class to hold the task entity data
    */
   static class EntityLookupData {
      // from VIM API
      public ManagedObjectReference entity;

      public String type;
      public String name;
   }
}
