/*
 * Performs changes on vSphere managed entities: renaming, checking that a proposed name is free,
 * moving entities into containers, setting a default hardware version, and destroying entities.
 * Each public method resolves the reference through ManagedObjectUtil, calls the vSphere
 * operation, and puts the returned task into an OperationResult or ValidationResult. It converts
 * exceptions into a method fault on the result's error field instead of letting them escape. Name
 * checks choose a query by entity type, using the QueryExecutor and QuerySpecBuilder given to the
 * constructor. A move into a cluster may first create a resource pool, use the TaskMonitor to wait
 * for the move, and destroy that pool through remove when the move fails.
 */
package com.vmware.vsphere.client.mixed.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.util.RpUtil;
import com.vmware.vsphere.client.mixed.DefaultHwVersionSpec;
import com.vmware.vsphere.client.mixed.HostSpec;
import com.vmware.vsphere.client.mixed.ManagedEntityExtendedNameInfo;
import com.vmware.vsphere.client.mixed.ManagedEntityMoveSpec;
import com.vmware.vsphere.client.mixed.ManagedEntityNameInfo;
import com.vmware.vsphere.client.rp.ResourcePoolSpec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ManagedEntityMutationProvider class implements the MutationProvider
 */
public class ManagedEntityMutationProvider implements MutationProvider {

   /**
    * Bundle read by getLocalizedString, and directly by the host branch of the hardware-version
    * apply, to look up the localized error texts.
    */
   private static final String RESOURCE_BUNDLE_NAME = "ManagedEntityService";
   /**
    * These four target-type strings are compared with spec.targetType in
    * getDatacenterFolderOfType; each one selects one root-folder property of a datacenter.
    */
   private static final String VM_FOLDER = "VirtualMachineFolder";
   private static final String HOST_FOLDER = "HostFolder";
   private static final String DATASTORE_FOLDER = "DatastoreFolder";
   private static final String NETWORK_FOLDER = "NetworkFolder";
   /**
    * Property that isDatastoreNameUniqueWithinDatacenter both requests and checks again in the
    * returned items.
    */
   private static final String NAME_PROPERTY = "name";
   /**
    * Read on a host to reach its compute resource, because the default hardware version is set on
    * the compute resource and not on the host itself.
    */
   private static final String COMPUTE_RESOURCE_PROPERTY = "parent";
   private static final Log _logger = LogFactory.getLog(ManagedEntityMutationProvider.class);
   /**
    * Property path read on the destination cluster in the cluster branch of the move apply; a true
    * value makes that branch wait for its move task.
    */
   private static final String CLUSTER_HA_ENABLED_PROP_NAME = "configurationEx[@type='ClusterConfigInfoEx'].dasConfig.enabled";

   /**
    * Used by every uniqueness helper and by the move and hardware-version paths for property reads
    * and query execution.
    */
   private QueryExecutor queryExecutor;
   private QuerySpecBuilder querySpecBuilder;
   /**
    * Used only in the cluster branch of the move apply, to block until a moveHostInto or moveInto
    * task completes.
    */
   private final TaskMonitor taskMonitor;

   /**
    * Custom constructor for ManagedEntityMutationProvider
    * @param queryExecutor
    */
   public ManagedEntityMutationProvider(QueryExecutor queryExecutor,
                                        QuerySpecBuilder querySpecBuilder,
                                        TaskMonitor taskMonitor) {
      this.queryExecutor = queryExecutor;
      this.querySpecBuilder = querySpecBuilder;
      this.taskMonitor = taskMonitor;
   }

   /**
    * Applies the name info on ManagedEntity.
    *
    * @param entity  Entity on which the change should be applied
    * @param spec    The change specification.
    *
    * @return The result of the mutation.
    */
   public OperationResult apply(ManagedObjectReference entity, ManagedEntityNameInfo spec) {
      // The result always carries the input reference; on failure only error is set and task stays
      // unset.
      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      ManagedEntity entityToRename = null;

      try {
         // Resolves the reference to a live object; null means the reference does not name an
         // existing entity, reported with the localized invalidEntity text.
         entityToRename = ManagedObjectUtil.getManagedObject(entity);
         if (entityToRename == null) {
            String errorMessage = getLocalizedString("error.invalidEntity");
            throw new IllegalArgumentException(errorMessage);
         }

         // Validation
         spec.name = spec.name.trim();
         // Only emptiness is checked here, after trimming; for example "   " becomes "" and is
         // rejected. Uniqueness is left to validate.
         validateEntityName(spec.name);

         // Special characters are escaped before the rename call; the returned task is handed back
         // without waiting, so the rename completes asynchronously.
         opResult.task = entityToRename.rename(MixedUtil.escapeVimEntityNameSpecialChars(spec.name));

      } catch (Exception ex) {
         // Every exception, including the IllegalArgumentExceptions thrown above, becomes a method
         // fault on the result instead of propagating to the caller.
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }

   /**
    * Validates the passed input for managed entity name
    * @param entity
    *       The ManagedObjectReference representing the entity
    * @param spec
    *       The object containing the name information of the managed entity.
    * @return
    *       <code>ValidationResult</code> the result of the validation.
    */
   public ValidationResult validate(ManagedObjectReference entity, ManagedEntityExtendedNameInfo spec) {
      // These checks run before the try block, so a null spec or name throws to the caller instead
      // of being reported in result.error.
      Validate.notNull(spec);
      Validate.notNull(spec.name);
      ValidationResult result = new ValidationResult();
      result.entity = entity;

      try {
         String newName = spec.name.trim();
         // Starts as true, so an unchanged name, or a vApp without a parent folder before the pool
         // check, counts as free until a check says otherwise.
         boolean isUniqueName = true;

         // A null targetType means renaming the existing entity; a non-null targetType means a new
         // folder is to be created under entity.
         if (spec.targetType == null) {
            ManagedEntity entityObj = ManagedObjectUtil.getManagedObject(entity);
            if (entityObj == null) {
               throw new IllegalStateException(getLocalizedString("error.invalidEntity"));
            }

            // A name equal to the current one is accepted without any query; for example renaming
            // "Cluster1" to " Cluster1 " trims to the same name and yields true.
            if (!entityObj.getName().equals(newName)) {
               // Switches and port groups are tested before the general cases because their names
               // are checked by dedicated queries rather than against folder siblings.
               if (ManagedObjectUtil.isOfType(entity, DistributedVirtualSwitch.class) ||
                     ManagedObjectUtil.isOfType(entity, VmwareDistributedVirtualSwitch.class)) {
                  isUniqueName = validateDistributedSwitchRename(entity, newName);
               } else if (ManagedObjectUtil.isOfType(entity, DistributedVirtualPortgroup.class)) {
                  isUniqueName = validateDistributedVirtualPortgroupRename(entity, newName);
               } else if (entityObj instanceof ResourcePool) {

                  // A vApp must be free among the children of its parent folder, when it has one,
                  // and also among the resource pools under its parent.
                  if(entityObj instanceof VirtualApp) {
                     ManagedObjectReference parentVappFolderMo =
                           ((VirtualApp)entityObj).getParentFolder();

                     if(parentVappFolderMo != null) {
                        isUniqueName = isNameUniqueWithinParentFolder(parentVappFolderMo, newName);
                     }
                  }

                  // Short-circuits: once the folder check has failed, the resource-pool query is
                  // not run.
                  isUniqueName = isUniqueName &&
                                 isResourcePoolNameUniqueWithinParentResourcePool(
                                       entityObj.getParent(),
                                       newName);

               } else if (entityObj instanceof Datastore) {
                  // Datastore names are compared across the whole datacenter found through the
                  // "dc" property, not only within the datastore's folder.
                  ManagedObjectReference dc =
                        (ManagedObjectReference) queryExecutor.getProperty(entity, "dc");
                  isUniqueName = isDatastoreNameUniqueWithinDatacenter(dc, newName);
               } else {
                  // Every other entity type is checked against the other children of its parent
                  // folder.
                  ManagedObjectReference parentFolder = entityObj.getParent();
                  isUniqueName = isNameUniqueWithinParentFolder(parentFolder, newName);
               }
            }
         } else { // Target Type
            ManagedObjectReference parentFolder = null;
            // When entity is a folder, the new folder would be its direct child, so entity itself
            // is the folder to search.
            if (ManagedObjectUtil.isOfType(entity, Folder.class)) {
               parentFolder = entity;
            } else if (ManagedObjectUtil.isOfType(entity, Datacenter.class)) {
               // For a datacenter, targetType selects one of its four root folders; an unknown
               // type throws and is reported as the result's error.
               parentFolder = getDatacenterFolderOfType(entity, spec.targetType);
            } else {
               throw new IllegalArgumentException(
                     "Folder can be created only under Folder or Datacenter");
            }

            isUniqueName = isNameUniqueWithinParentFolder(parentFolder, newName);
         }

         // true means no clash was found; on an exception this line is skipped and result.result
         // keeps its default value.
         result.result = isUniqueName;
      } catch (Exception ex) {
         // Query failures and the IllegalStateException and IllegalArgumentException thrown above
         // are converted to a method fault here.
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   // Checks the new switch name through the dvsNameExists query property
   private boolean validateDistributedSwitchRename(
         ManagedObjectReference entity,
         String newName) throws Exception {
      // The query targets the switch itself and asks for the parameterized property dvsNameExists,
      // with newName passed as its parameter.
      ObjectIdentityConstraint entityObjectIdentityConstraint =
            QueryUtil.createObjectIdentityConstraint(entity);

      QuerySpec uniqueNameQuerySpec = querySpecBuilder.buildQuerySpec(
            entityObjectIdentityConstraint,
            new String[]{"dvsNameExists"});

      // Only the first property spec is given the entity type and the parameter; if the builder
      // left it null, the query runs without them.
      if(uniqueNameQuerySpec.resourceSpec.propertySpecs[0] != null) {
         uniqueNameQuerySpec.resourceSpec.propertySpecs[0].type = entity.getType();

         ParameterSpec spec = new ParameterSpec();
         spec.parameter = newName;
         spec.propertyName = "dvsNameExists";

         uniqueNameQuerySpec.resourceSpec.propertySpecs[0].parameters =
               new ParameterSpec[]{spec};
      }

      // Only a first item whose first property is Boolean.TRUE marks the name as taken. A null
      // result set is logged and treated as unique, and any other shape, such as no items, also
      // returns true.
      ResultSet result = queryExecutor.getData(uniqueNameQuerySpec);
      if (result == null) {
         _logger.warn("DVS name uniquness check returned null. Assuming name is unique!");

         // Can not verify => assume unique
      } else if (!ArrayUtil.isNullOrEmpty(result.items) &&
            !ArrayUtil.isNullOrEmpty(result.items[0].properties) &&
            Boolean.TRUE.equals(result.items[0].properties[0].value)) {

         return false;
      }

      return true;
   }

   /**
    * Port groups reached through "dvpg" from the folder that is the parentFolder of entity,
    * combined by AND with an exact name match on newName.
    */
   private boolean validateDistributedVirtualPortgroupRename(
         ManagedObjectReference entity,
         String newName) throws Exception {

      //construct query
      RelationalConstraint dvpgConstraint = QueryUtil.createRelationalConstraint(
            "dvpg", QueryUtil.createRelationalConstraint("parentFolder",
            QueryUtil.createObjectIdentityConstraint(entity), true,
            Folder.class.getSimpleName()), true,
            DistributedVirtualPortgroup.class.getSimpleName());

      PropertyConstraint nameConstraint = QueryUtil.createPropertyConstraint(
            DistributedVirtualPortgroup.class.getSimpleName(), "name",
            Comparator.EQUALS, newName);

      CompositeConstraint compositeConstraint = QueryUtil.createCompositeConstraint(
            new Constraint[]{dvpgConstraint,nameConstraint}, Conjoiner.AND);



      // No properties are requested; only the resourceObject of each matching item is compared.
      QuerySpec querySpec = querySpecBuilder.buildQuerySpec(compositeConstraint, new String[0]);

      //execute query
      ResultSet resultSet = queryExecutor.getData(querySpec);
      // An error carried in the result set is rethrown, so validate reports it as the result's
      // error instead of a verdict.
      if (resultSet.error != null) {
         throw resultSet.error;
      }

      boolean isUnique = true;
      if(!ArrayUtil.isNullOrEmpty(resultSet.items)) {
         // a single match is accepted only if it is the renamed port group itself
         if (resultSet.items.length == 1 &&
               !ManagedObjectUtil.areEqual(
                     (ManagedObjectReference) resultSet.items[0].resourceObject,
                     entity)) {

            isUnique = false;
         }
      }

      return isUnique;
   }

   /**
    * Determine whether a particular name is unique in the context of a specific
    * parent folder.
    * @param parentFolder
    */
   private boolean isNameUniqueWithinParentFolder(ManagedObjectReference parentFolder,
                                                  String newName)
         throws Exception {

      // Without a parent folder there are no siblings to compare against, so the name counts as
      // unique.
      if (parentFolder == null) {
         return true;
      }

      boolean isUniqueName = true;

      // Reads the name of every childEntity of the folder. The comparison is exact and
      // case-sensitive, so "Web" does not clash with "web". The renamed entity's own name never
      // matches, because validate skips unchanged names.
      PropertyValue[] childValues = queryExecutor.getPropertyForRelatedObjects(
            parentFolder,
            "childEntity",
            null,
            "name");

      // Check if the entered name is in the obtained results
      for (PropertyValue propVal : childValues) {
         if (newName.equals(propVal.value)) {
            isUniqueName = false;
            break;
         }
      }

      return isUniqueName;
   }

   /**
    * Selects datastores related to the datacenter through "datastore", combined by AND with a name
    * equal to newName.
    */
   private boolean isDatastoreNameUniqueWithinDatacenter(
         ManagedObjectReference dc, String newName) throws Exception {
      Constraint dataStoreConstraint = querySpecBuilder
            .createConstraintForRelationship(dc, "datastore",
                  Datastore.class.getSimpleName());

      PropertyConstraint nameConstraint = querySpecBuilder
            .createPropertyConstraint(Datastore.class.getSimpleName(), "name",
                  Comparator.EQUALS, newName);

      Constraint query = querySpecBuilder.combineIntoSingleConstraint(
            new Constraint[] { dataStoreConstraint, nameConstraint },
            Conjoiner.AND);

      final QuerySpec querySpec = querySpecBuilder
            .buildQuerySpec(query, new String[] { NAME_PROPERTY });

      // The name is matched again on the returned properties; a null result set or null items
      // leaves the name unique.
      ResultSet resultSet = queryExecutor.getData(querySpec);
      if (resultSet != null && resultSet.items != null) {
         for (ResultItem item : resultSet.items) {
            if (item.properties != null) {
               for (PropertyValue value : item.properties) {
                  if (NAME_PROPERTY.equals(value.propertyName)
                        && newName.equals(value.value)) {
                     return false;
                  }
               }

            }
         }
      }

      return true;
   }

   /**
    * newName is declared as Object, and equals compares it with each pool's name value as returned
    * by the query.
    */
   private boolean isResourcePoolNameUniqueWithinParentResourcePool(
         final ManagedObjectReference container, final Object newName)
         throws Exception {

      // Finds the resource pools whose "parent" relation points to container, i.e. the siblings of
      // the pool being renamed, and requests only their names.
      ObjectIdentityConstraint rootFolderOIC =
            querySpecBuilder.createObjectIdentityConstraint(container);

      RelationalConstraint namespaceRC = querySpecBuilder.createRelationalConstraint(
            "parent",
            rootFolderOIC,
            false,
            ResourcePool.class.getSimpleName());

      Constraint query = querySpecBuilder.combineIntoSingleConstraint(
            new Constraint[] { namespaceRC }, Conjoiner.AND);

      final QuerySpec querySpec = querySpecBuilder.buildQuerySpec(query, new String[] {"name"});

      // Each result item is expected to carry the name as its first property, which is why only
      // properties[0] is read.
      ResultItem[] resultItems = queryExecutor.getData(querySpec).items;

      for (ResultItem resultItem : resultItems) {
         if (newName.equals(resultItem.properties[0].value)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Maps a target type to the datacenter folder property, for example "VirtualMachineFolder" to
    * "vmFolder", and then reads that property from the datacenter.
    */
   private ManagedObjectReference getDatacenterFolderOfType(
         ManagedObjectReference datacenterRef, String targetType) throws Exception {
      String folderPropName = null;
      if (HOST_FOLDER.equals(targetType)) {
         folderPropName = "hostFolder";
      } else if (VM_FOLDER.equals(targetType)) {
         folderPropName = "vmFolder";
      } else if (DATASTORE_FOLDER.equals(targetType)) {
         folderPropName = "datastoreFolder";
      } else if (NETWORK_FOLDER.equals(targetType)) {
         folderPropName = "networkFolder";
      } else {
         throw new IllegalArgumentException("Unexpected target type: " + targetType);
      }

      return (ManagedObjectReference)
            queryExecutor.getProperty(datacenterRef, folderPropName);
   }

   /**
    * Applies the move changes on ManagedEntity.
    *
    * @param source  Entity on which the change should be applied.
    * @param spec    The change specification.
    *
    * @return The result of the mutation.
    */
   public OperationResult apply(ManagedObjectReference source, ManagedEntityMoveSpec spec) {
      // Here source is the destination container; the entities listed in spec are the ones that
      // get moved into it.
      OperationResult opResult = new OperationResult();
      opResult.entity = source;
      ManagedEntity destEntity = null;
      try {

         destEntity = ManagedObjectUtil.getManagedObject(source);
         // Only folders, resource pools, datacenters and clusters can receive entities; anything
         // else, or an unresolved reference, is rejected.
         if (destEntity == null ||
               (!(destEntity instanceof Folder)
                     && !(destEntity instanceof ResourcePool)
                     && !(destEntity instanceof Datacenter)
                     && !(destEntity instanceof ClusterComputeResource))){
            String errorMessage = getLocalizedString("error.invalidEntity");
            throw new IllegalArgumentException(errorMessage);
         }

         if(spec == null || spec.entities == null || spec.entities.length == 0) {
            String errorMessage = getLocalizedString("error.invalidMoveSpec");
            throw new IllegalArgumentException(errorMessage);
         }

         // Only the first entity's type decides the branch, so the other entities are expected to
         // be of the same kind.
         String sourceType = spec.entities[0].getType();

         if(destEntity instanceof Folder) {
            Folder folder = (Folder)destEntity;

            // Switches are moved together with their port groups; getPortGroups builds that
            // combined list of references.
            if(sourceType.equals(DistributedVirtualSwitch.class.getSimpleName()) ||
                  sourceType.equals(VmwareDistributedVirtualSwitch.class.getSimpleName())) {
               opResult.task = folder.moveInto(getPortGroups(spec));
            } else {
               opResult.task = folder.moveInto(spec.entities);
            }

         } else if (destEntity instanceof Datacenter) {
            Datacenter dc = (Datacenter)destEntity;
            Folder destFolder = null;

            // For a datacenter the destination is one of its root folders, chosen by the source
            // type or, for a Folder source, by the kind of folder. If no branch matches, neither a
            // task nor an error is set.
            if(sourceType.equals(VirtualMachine.class.getSimpleName()) ||
               sourceType.equals(VirtualApp.class.getSimpleName()) ||
               (sourceType.equals(Folder.class.getSimpleName()) &&
                     ManagedObjectUtil.isVmFolder(spec.entities[0]))) {
               destFolder = (Folder)ManagedObjectUtil.getManagedObject(dc.getVmFolder());
               opResult.task = destFolder.moveInto(spec.entities);
            } else if( sourceType.equals(Datastore.class.getSimpleName()) ||
                      (sourceType.equals(Folder.class.getSimpleName()) &&
                           ManagedObjectUtil.isStorageFolder(spec.entities[0]))) {
               destFolder = (Folder)ManagedObjectUtil.getManagedObject(dc.getDatastoreFolder());
               opResult.task = destFolder.moveInto(spec.entities);
            } else if( sourceType.equals(HostSystem.class.getSimpleName()) ||
                       sourceType.equals(ComputeResource.class.getSimpleName()) ||
                       sourceType.equals(ClusterComputeResource.class.getSimpleName()) ||
                      (sourceType.equals(Folder.class.getSimpleName()) &&
                          ManagedObjectUtil.isHostFolder(spec.entities[0]))) {
               destFolder = (Folder)ManagedObjectUtil.getManagedObject(dc.getHostFolder());
               opResult.task = destFolder.moveInto(spec.entities);

            } else if( sourceType.equals(Network.class.getSimpleName()) ||
                       sourceType.equals(OpaqueNetwork.class.getSimpleName()) ||
                       sourceType.equals(DistributedVirtualSwitch.class.getSimpleName()) ||
                       sourceType.equals(VmwareDistributedVirtualSwitch.class.getSimpleName()) ||
                      (sourceType.equals(Folder.class.getSimpleName()) &&
                          ManagedObjectUtil.isNetworkFolder(spec.entities[0]))) {
               ManagedObjectReference networkFolderRef = dc.getNetworkFolder();
               destFolder = (Folder)ManagedObjectUtil.getManagedObject(networkFolderRef);

               // The first entity is checked again so that switches, unlike networks and network
               // folders, bring their port groups with them.
               ManagedObjectReference entity = spec.entities[0];
               if(entity.getType().equals(DistributedVirtualSwitch.class.getSimpleName()) ||
                     entity.getType().equals(VmwareDistributedVirtualSwitch.class.getSimpleName())) {
                  opResult.task = destFolder.moveInto(getPortGroups(spec));
               } else {
                  opResult.task = destFolder.moveInto(spec.entities);
               }
            }
         } else if (destEntity instanceof ResourcePool) {
            ResourcePool rp = (ResourcePool)destEntity;
            rp.moveInto(spec.entities);
         } else if (destEntity instanceof ClusterComputeResource) {
            ClusterComputeResource cs = (ClusterComputeResource)destEntity;
            // The HA flag is read from the destination cluster; a null value is treated the same
            // as false in both branches below.
            Boolean isHAEnable = (Boolean)queryExecutor.getProperty(source, CLUSTER_HA_ENABLED_PROP_NAME);
            ManagedObjectReference task = null;
            // When attributes are present, the spec must move exactly one host; attributes[0] may
            // be a ResourcePoolSpec or null, where null means no pool is created.
            if (spec.attributes != null) {
               // a single host is moved; the spec attributes may describe a resource pool to create for it
               if(spec.entities == null || spec.entities.length != 1) {
                  String errorMessage = getLocalizedString("error.incorrectMoveSpec");
                  throw new IllegalArgumentException(errorMessage);
               }
               ManagedObjectReference host = spec.entities[0];
               ResourcePoolSpec rpSpec = (ResourcePoolSpec)spec.attributes[0];
               ManagedObjectReference rpRef = null;

               if (rpSpec != null) {
                  ResourcePool parentRp = (ResourcePool)ManagedObjectUtil.getManagedObject(rpSpec.parent);
                  // The pool is created under rpSpec.parent before the move, so the host can be
                  // moved directly into it.
                  rpRef = parentRp.createResourcePool(rpSpec.name, RpUtil.createChildResourcePoolSpec());
               }
               try {
                  // If the move call itself throws, the new pool is destroyed and the exception is
                  // rethrown; remove reports its own failure only in its returned result, which is
                  // not read here.
                  task = cs.moveHostInto(host, rpRef);
               } catch (Exception e) {
                  if (rpRef != null) {
                     remove(rpRef);
                  }
                  throw e;
               }
               // The code waits only when HA is enabled or a pool was created; waiting is what
               // allows a failed move to be detected.
               if ((isHAEnable != null && isHAEnable.booleanValue()) || rpRef != null) {

                  // Wait for the moveHostInto task; if it failed, the created resource pool is removed
                  TaskInfo taskInfo = null;
                  try {
                     taskInfo = taskMonitor.monitorTask(task);
                  } catch (Exception e) {
                     _logger.error("Error monitoring cluster.moveHostInto task", e);
                  }
                  // If monitoring threw, taskInfo stays null and the created pool is kept; the
                  // pool is removed only when the finished task reports an error.
                  if (rpRef != null && taskInfo != null && taskInfo.error != null) {
                     remove(rpRef);
                  }
               }
            } else {
               // Without attributes, all entities are moved with one call; the task is waited on
               // only when HA is enabled, and monitoring errors are only logged.
               task = cs.moveInto(spec.entities);
               if (isHAEnable != null && isHAEnable.booleanValue()) {
                  try {
                     taskMonitor.monitorTask(task);
                  } catch (Exception e) {
                     _logger.error("Error monitoring cluster.moveHostInto task for drs disabled cluster or not standalone host", e);
                  }
               }
            }
            // The move task is returned even when it has already been waited on, so the caller can
            // still follow its outcome.
            opResult.task = task;
         }
      } catch (Exception ex) {
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }

   /**
    * Applies the default hardware version on a host, cluster or datacenter
    * @param entity
    *       The ManagedObjectReference representing the entity
    * @param spec
    *       The object containing the default hw version info.
    * @return
    *       <code>OperationResult</code> the result of the apply.
    */
   public OperationResult apply(ManagedObjectReference entity, DefaultHwVersionSpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = entity;
      ManagedEntity destEntity = null;

      try {
         // A reference that does not resolve leaves destEntity null, which falls through to the
         // invalidHwVersionEntity error; the spec null check runs after this lookup.
         destEntity = ManagedObjectUtil.getManagedObject(entity);

         if (spec == null) {
            String errorMsg =
                  getLocalizedString("error.invalidHwVersionSpec");
            throw new IllegalArgumentException(errorMsg);
         }

         // For a host the default hardware version is set on its parent compute resource
         if (destEntity instanceof HostSystem) {
            // A host's "parent" is its compute resource; if it is missing, the message includes
            // the host reference.
            ManagedObjectReference parentRef = (ManagedObjectReference)
                  queryExecutor.getProperty(entity, COMPUTE_RESOURCE_PROPERTY);
            if (parentRef == null) {
               String excMsg = ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
                     "error.computeResourceForHost",
                     new String[] {entity.toString()}, getClass().getClassLoader());
               throw new Exception(excMsg);
            }
            // For example, for a host inside cluster C the key is set with reconfigureEx on C,
            // which covers all hosts in C rather than just this one.
            opResult.task = establishDefaultHwVersionForComputeResource(parentRef, spec.hwVersionKey);
         } else if (destEntity instanceof ClusterComputeResource) {
            opResult.task = establishDefaultHwVersionForComputeResource(entity, spec.hwVersionKey);
         } else if (destEntity instanceof Datacenter) {
            Datacenter datacenter = (Datacenter)destEntity;
            // Only defaultHardwareVersionKey is set, and the true flag asks vSphere for an
            // incremental change, so the datacenter's other settings are kept.
            Datacenter.ConfigSpec datacenterConfigSpec = new Datacenter.ConfigSpec();
            datacenterConfigSpec.defaultHardwareVersionKey = spec.hwVersionKey;
            opResult.task = datacenter.reconfigure(datacenterConfigSpec, true);
         } else {
            String errorMessage = getLocalizedString("error.invalidHwVersionEntity");
            throw new IllegalArgumentException(errorMessage);
         }
      } catch (Exception ex) {
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }
   /**
    * Removes the passed managed entity.
    *
    * @param entityRef  Entity to be removed.
    *
    * @return The result of the mutation.
    */
   public OperationResult remove(ManagedObjectReference entityRef) {
      OperationResult opResult = new OperationResult();
      opResult.entity = entityRef;

      try {
         // destroy returns a task that is not waited on; an unresolved reference is reported
         // through the invalidEntity text.
         ManagedEntity entity = ManagedObjectUtil.getManagedObject(entityRef);
         if (entity == null) {
            String errorMessage = getLocalizedString("error.invalidEntity");
            throw new IllegalArgumentException(errorMessage);
         }
         opResult.task = entity.destroy();
      } catch (Exception ex) {
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }

   /**
    * Removes the passed spec
    * @param hostRef  Host ref.
    * @param spec
    *           The object containing the relocate info for HostSpec.
    * @return
    *           <code>OperationResult</code> the result of the remove.
    */
   public OperationResult remove(ManagedObjectReference hostRef, HostSpec spec) {
      // The result names spec.hostRef even when the hostRef argument is the entity that gets
      // destroyed.
      OperationResult opResult = new OperationResult();
      opResult.entity = spec.hostRef;

      try {
         // A compute resource reference is destroyed itself, otherwise the host from the spec is destroyed
         ManagedEntity entity = ManagedObjectUtil.getManagedObject(ManagedObjectUtil.isOfType(hostRef, ComputeResource.class) ? hostRef : spec.hostRef);
         if (entity == null) {
            String errorMessage = getLocalizedString("error.invalidEntity");
            throw new IllegalArgumentException(errorMessage);
         }

         opResult.task = entity.destroy();
      } catch (Exception ex) {
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }

   /**
    * Checks whether the new name is empty or not
    * @param newName
    *       <code>String</code> usually containing the new name, depending on the
    *       validator.
    */
   private void validateEntityName(String newName) throws Exception {
      String errorMessage = null;

      // Catches null and empty names; whitespace-only names become empty because the caller trims
      // them first.
      if (newName == null || newName.length() == 0) {
         errorMessage = getLocalizedString("error.invalidManagedEntityName");
         throw new IllegalArgumentException(errorMessage);
      }
   }

   /**
    * Gets localized string using {@link ResourceUtil#getString(java.lang.String,
    * java.lang.String, java.lang.ClassLoader)} for key passed.
    *
    * @param key
    * @return
    */
   private String getLocalizedString(String key) {
      // Looks the key up in the ManagedEntityService bundle, using this class's class loader.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, getClass().getClassLoader());
   }

   private Object establishDefaultHwVersionForComputeResource(
         ManagedObjectReference cs, String defaultHwVersionKey) throws Exception {
      // Both a standalone compute resource and a cluster pass this cast, since
      // ClusterComputeResource is a subtype of ComputeResource.
      ComputeResource csMo =
            (ComputeResource) ManagedObjectUtil.getManagedObject(cs);
      // As with the datacenter, only the key is set and the true flag requests an incremental
      // reconfiguration.
      ComputeResource.ConfigSpec config = new ComputeResource.ConfigSpec();
      config.defaultHardwareVersionKey = defaultHwVersionKey;
      return csMo.reconfigureEx(config, true);
   }

   /**
    * A helper method which returns a ManagedObjectReference array containing
    * the switches from ManagedEntityMoveSpec followed by all of their port
    * groups.
    *
    * @param spec   ManagedEntityMoveSpec containing all entities and attributes.
    * @return all references in an array.
    * @throws Exception if unable to get managed object.
    */
   private ManagedObjectReference[] getPortGroups(ManagedEntityMoveSpec spec)
         throws Exception {
      // Each switch is followed by its own port groups; for example, switches S1 with 3 port
      // groups and S2 with 2 give 7 references in the order S1, pg, pg, pg, S2, pg, pg.
      List<ManagedObjectReference> refs = new ArrayList<ManagedObjectReference>();
      for(int i = 0; i < spec.entities.length; i++) {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch)
               ManagedObjectUtil.getManagedObject(spec.entities[i]);
         refs.add(spec.entities[i]);

         ManagedObjectReference[] pgRefs = dvs.getPortgroup();
         for(int j = 0; j < pgRefs.length; j++) {
            refs.add(pgRefs[j]);
         }
      }

      // Copies the list into an array because moveInto takes an array of references.
      ManagedObjectReference[] dvsAndPgRefs = new ManagedObjectReference[refs.size()];
      for(int i = 0; i < refs.size(); i++) {
         dvsAndPgRefs[i] = refs.get(i);
      }
      return dvsAndPgRefs;
   }
}
