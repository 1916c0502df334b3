package com.vmware.vsphere.client.sdk.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * This filter builder is used to construct data source
 * filter predicates for SDK VC collection bindings.
 *
 *  For specific details on the criteria, please refer to
 *  each predicate builder method.
 */
public class SdkVcDescendantObjectFilterBuilder implements QueryFilterBuilder {
   // Standard vSphere Managed Object Property names
   private static final String IS_NON_ROOT_RP_PROPERTY = "isNonRootRP";
   /**
    * These strings are property names compared in predicates, so they must match the exposed
    * property names exactly.
    */
   private static final String IS_SYSTEM_FOLDER_PROPERTY = "isSystemFolder";
   private static final String IS_DATACENTER_FOLDER_PROPERTY = "isDatacenterFolder";
   private static final String IS_DATASTORE_FOLDER_PROPERTY = "isDatastoreFolder";
   private static final String IS_COMPUTE_RESOURCE_FOLDER_PROPERTY = "isComputeResourceFolder";
   private static final String IS_NETWORK_FOLDER_PROPERTY = "isNetworkFolder";
   private static final String IS_VIRTUAL_MACHINE_FOLDER_PROPERTY = "isVirtualMachineFolder";

   /**
    * Service reference used to resolve Managed Object reference from ID.
    */
   private final ObjectReferenceService _objectReferenceService;

   /**
    * Constructs this builder with the specified object reference service.
    * <p>
    * Non-null argument expectations are documented thusly:
    * {@code (non-null)}
    */
   public SdkVcDescendantObjectFilterBuilder(final ObjectReferenceService objectReferenceService) {
      // Validate.notNull throws NullPointerException here, so a missing service fails at
      // construction rather than on the first filter request.
      Validate.notNull(objectReferenceService);

      _objectReferenceService = objectReferenceService;
   }

   /**
    * Creates a new {@link Filter} to query for all the Content Library descendant objects,
    * from the same vCenter Server on which the Content Library's root folder resides.
    *
    * This filter enforces a predicate on the {@code @instanceUuid} property,
    * to only return Content Library objects from the vCenter Server which owns
    * the specified {@link ManagedObjectReference}.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target Content Library's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 1}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantContentLibraryFilter")
   public Filter sdkVcDescendantContentLibraryFilter(final String rootFolderId) {
      // Resolution comes before the predicate is built, so an ID that is not a root folder throws
      // IllegalArgumentException and no filter is returned.
      ManagedObjectReference rootFolderRef = getRootFolderMoRef(rootFolderId);

      PropertyPredicate serverGuidPredicate = new PropertyPredicate(
            "@instanceUuid",PropertyPredicate.ComparisonOperator.EQUAL,
            rootFolderRef.getServerGuid());

      // Collections.singletonList is immutable and holds exactly one predicate. With a single
      // element, AND leaves the server match as the only condition.
      List<PropertyPredicate> criteria = Collections.singletonList(serverGuidPredicate);
      return new Filter(criteria, LogicalOperator.AND);
   }

   /**
    * Creates a new {@link Filter} to query for all the Content Library Item descendant objects,
    * from the same vCenter Server on which the Content Library's root folder resides.
    *
    * This filter enforces a predicate on the {@code @instanceUuid} property,
    * to only return Content Library Item objects from the vCenter Server which owns
    * the specified {@link ManagedObjectReference}.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target Content Library's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 1}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantContentLibraryItemFilter")
   public Filter sdkVcDescendantContentLibraryItemFilter(final String rootFolderId) {
      // This uses the same single server predicate as the Content Library filter. Only the
      // registered filter name differs.
      ManagedObjectReference rootFolderRef = getRootFolderMoRef(rootFolderId);

      PropertyPredicate serverGuidPredicate = new PropertyPredicate(
            "@instanceUuid",PropertyPredicate.ComparisonOperator.EQUAL,
            rootFolderRef.getServerGuid());

      List<PropertyPredicate> criteria = Collections.singletonList(serverGuidPredicate);
      return new Filter(criteria, LogicalOperator.AND);
   }

   /**
    * Creates a new {@link Filter} to query for all non-system Datacenter Folder descendant objects,
    * from the same vCenter Server on which the Datacenter Folder's root folder resides.
    *
    * This filter enforces a predicate on the following properties:
    * *"@instanceUuid" to only return objects which share the same
    *    vCenter Server which owns the specified {@link ManagedObjectReference}.
    * *"isSystemFolder" to exclude system folders.
    * *"isDatacenterFolder" to filter on Datacenter Folders.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target DatacenterFolder's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 3}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * {@code $creates.specification.propertyPredicates[1].propertyName = "isSystemFolder"}
    * {@code $creates.specification.propertyPredicates[1].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[1].value = false}
    * {@code $creates.specification.propertyPredicates[2].propertyName = "isDatacenterFolder"}
    * {@code $creates.specification.propertyPredicates[2].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[2].value = true}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantDatacenterFolderFilter")
   public Filter sdkVcDescendantDatacenterFolderFilter(final String rootFolderId) {
      // The type flag must be true in addition to the system-folder exclusion, so both conditions
      // apply.
      return createStandardFolderFilter(rootFolderId, IS_DATACENTER_FOLDER_PROPERTY);
   }

   /**
    * Creates a new {@link Filter} to query for all Datastore Folder descendant objects,
    * from the same vCenter Server on which the Datastore Folder's root folder resides.
    *
    * This filter enforces a predicate on the following properties:
    * #"@instanceUuid" to only return objects which share the same
    *    vCenter Server which owns the specified {@link ManagedObjectReference}.
    * #"isSystemFolder" to exclude system folders.
    * #"isDatastoreFolder" to filter on Datastore Folders.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target DatastoreFolder's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 3}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * {@code $creates.specification.propertyPredicates[1].propertyName = "isSystemFolder"}
    * {@code $creates.specification.propertyPredicates[1].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[1].value = false}
    * {@code $creates.specification.propertyPredicates[2].propertyName = "isDatastoreFolder"}
    * {@code $creates.specification.propertyPredicates[2].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[2].value = true}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantDatastoreFolderFilter")
   public Filter sdkVcDescendantDatastoreFolderFilter(final String rootFolderId) {
      return createStandardFolderFilter(rootFolderId, IS_DATASTORE_FOLDER_PROPERTY);
   }

   /**
    * Creates a new {@link Filter} to query for all Folder descendant objects,
    * from the same vCenter Server on which the Folder's root folder resides.
    *
    * This filter enforces a predicate on the following properties:
    * #"@instanceUuid" to only return objects which share the same
    *    vCenter Server which owns the specified {@link ManagedObjectReference}.
    * #"isSystemFolder" to exclude system folders.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target Folder's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 2}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * {@code $creates.specification.propertyPredicates[1].propertyName = "isSystemFolder"}
    * {@code $creates.specification.propertyPredicates[1].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[1].value = false}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantFolderFilter")
   public Filter sdkVcDescendantFolderFilter(final String rootFolderId) {
      // Passing null skips the folder-type predicate, so this filter matches non-system folders of
      // every type.
      return createStandardFolderFilter(rootFolderId, null);
   }

   /**
    * Creates a new {@link Filter} to query for all Host Folder descendant objects,
    * from the same vCenter Server on which the Host Folder's root folder resides.
    *
    * This filter enforces a predicate on the following properties:
    * #"@instanceUuid" to only return objects which share the same
    *    vCenter Server which owns the specified {@link ManagedObjectReference}.
    * #"isSystemFolder" to exclude system folders.
    * #"isComputeResourceFolder" to filter on Host Folders.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target HostFolder's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 3}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * {@code $creates.specification.propertyPredicates[1].propertyName = "isSystemFolder"}
    * {@code $creates.specification.propertyPredicates[1].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[1].value = false}
    * {@code $creates.specification.propertyPredicates[2].propertyName = "isComputeResourceFolder"}
    * {@code $creates.specification.propertyPredicates[2].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[2].value = true}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantHostFolderFilter")
   public Filter sdkVcDescendantHostFolderFilter(final String rootFolderId) {
      // Host folders are matched through the compute resource folder flag.
      return createStandardFolderFilter(rootFolderId, IS_COMPUTE_RESOURCE_FOLDER_PROPERTY);
   }

   /**
    * Creates a new {@link Filter} to query for all Network descendant objects,
    * from the same vCenter Server on which the Network's root folder resides.
    *
    * This filter enforces a predicate on the {@code @instanceUuid} property,
    * to only return Network objects from the vCenter Server which owns
    * the specified {@link ManagedObjectReference}.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target Network's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 1}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantNetworkFilter")
   public Filter sdkVcDescendantNetworkFilter(final String rootFolderId) {
      // Only the server predicate applies. Nothing here narrows the result by object kind or
      // excludes system objects.
      ManagedObjectReference rootFolderRef = getRootFolderMoRef(rootFolderId);

      PropertyPredicate serverGuidPredicate = new PropertyPredicate(
            "@instanceUuid",PropertyPredicate.ComparisonOperator.EQUAL,
            rootFolderRef.getServerGuid());

      List<PropertyPredicate> criteria = Collections.singletonList(serverGuidPredicate);
      return new Filter(criteria, LogicalOperator.AND);
   }

   /**
    * Creates a new {@link Filter} to query for all non-system Network Folder descendant objects,
    * from the same vCenter Server on which the Network Folder's root folder resides.
    *
    * This filter enforces a predicate on the following properties:
    * #"@instanceUuid" to only return objects which share the same
    *    vCenter Server which owns the specified {@link ManagedObjectReference}.
    * #"isSystemFolder" to exclude system folders.
    * #"isNetworkFolder" to filter on Network Folders.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target NetworkFolder's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 3}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * {@code $creates.specification.propertyPredicates[1].propertyName = "isSystemFolder"}
    * {@code $creates.specification.propertyPredicates[1].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[1].value = false}
    * {@code $creates.specification.propertyPredicates[2].propertyName = "isNetworkFolder"}
    * {@code $creates.specification.propertyPredicates[2].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[2].value = true}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantNetworkFolderFilter")
   public Filter sdkVcDescendantNetworkFolderFilter(final String rootFolderId) {
      return createStandardFolderFilter(rootFolderId, IS_NETWORK_FOLDER_PROPERTY);
   }

   /**
    * Creates a new {@link Filter} to query for all OpaqueNetwork descendant objects,
    * from the same vCenter Server on which the OpaqueNetwork's root folder resides.
    *
    * This filter enforces a predicate on the {@code @instanceUuid} property,
    * to only return OpaqueNetwork objects from the vCenter Server which owns
    * the specified {@link ManagedObjectReference}.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target OpaqueNetwork's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 1}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantOpaqueNetworkFilter")
   public Filter sdkVcDescendantOpaqueNetworkFilter(final String rootFolderId) {
      // As with the Network filter, the server predicate is the only condition applied.
      ManagedObjectReference rootFolderRef = getRootFolderMoRef(rootFolderId);

      PropertyPredicate serverGuidPredicate = new PropertyPredicate(
            "@instanceUuid",PropertyPredicate.ComparisonOperator.EQUAL,
            rootFolderRef.getServerGuid());

      List<PropertyPredicate> criteria = Collections.singletonList(serverGuidPredicate);
      return new Filter(criteria, LogicalOperator.AND);
   }

   /**
    * Creates a new {@link Filter} to query for all non-root ResourcePool descendant objects,
    * from the same vCenter Server on which the ResourcePool's root folder resides.
    *
    * This filter enforces a predicate on the following properties:
    * #"@instanceUuid" to only return objects which share the same
    *    vCenter Server which owns the specified {@link ManagedObjectReference}.
    * #"isNonRootRP" to exclude root ResourcePools.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target ResourcePool's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 2}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * {@code $creates.specification.propertyPredicates[1].propertyName = "isNonRootRP"}
    * {@code $creates.specification.propertyPredicates[1].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[1].value = true}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantResourcePoolFilter")
   public Filter sdkVcDescendantResourcePoolFilter(final String rootFolderId) {
      // Resolution comes before either predicate is built, so an ID that is not a root folder
      // throws and no filter is returned.
      ManagedObjectReference rootFolderRef = getRootFolderMoRef(rootFolderId);

      PropertyPredicate serverGuidPredicate = new PropertyPredicate(
            "@instanceUuid",PropertyPredicate.ComparisonOperator.EQUAL,
            rootFolderRef.getServerGuid());

      // This predicate requires isNonRootRP to be true, so root resource pools are excluded. It
      // holds alongside the server predicate, not instead of it.
      PropertyPredicate rootFolderPredicate = new PropertyPredicate(
            IS_NON_ROOT_RP_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL, true);

      // Arrays.asList gives a fixed-size list. The server predicate stays first, matching the
      // documented predicate order.
      List<PropertyPredicate> criteria = Arrays.asList(
            serverGuidPredicate,
            rootFolderPredicate);
      return new Filter(criteria, LogicalOperator.AND);
   }

   /**
    * Creates a new {@link Filter} to query for all non-system VirtualMachine Folder descendant objects,
    * from the same vCenter Server on which the VirtualMachine Folder's root folder resides.
    *
    * This filter enforces a predicate on the following properties:
    * #"@instanceUuid" to only return objects which share the same
    *    vCenter Server which owns the specified {@link ManagedObjectReference}.
    * #"isSystemFolder" to exclude system folders.
    * #"isVirtualMachineFolder" to filter on VirtualMachine Folders.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target VirtualMachineFolder's root folder.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == 3}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * {@code $creates.specification.propertyPredicates[1].propertyName = "isSystemFolder"}
    * {@code $creates.specification.propertyPredicates[1].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[1].value = false}
    * {@code $creates.specification.propertyPredicates[2].propertyName = "isVirtualMachineFolder"}
    * {@code $creates.specification.propertyPredicates[2].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[2].value = true}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   @QueryFilter("sdkVcDescendantVirtualMachineFolderFilter")
   public Filter sdkVcDescendantVirtualMachineFolderFilter(final String rootFolderId) {
      return createStandardFolderFilter(rootFolderId, IS_VIRTUAL_MACHINE_FOLDER_PROPERTY);
   }

   /**
    * Creates a new {@link Filter} to query for all descendant type-specific folder objects.
    * Any derived descendant query can reference this method.
    *
    * This filter enforces a predicate on the following properties:
    * #"@instanceUuid" to only return objects which share the same
    *    vCenter Server which owns the specified {@link ManagedObjectReference}.
    * #"isSystemFolder" to exclude system folders.
    * #If specified, "&lt;folderTypePropertyName&gt;" is used to filter on specified folder types.
    *
    * @param rootFolderId
    *    The Managed Object ID of the target folder's root folder.
    * @param folderTypePropertyName
    *    An optional Boolean folder type property name. If omitted, a type-specific predicate is not added.
    * @return
    *    The newly created {@link Filter}.
    * <p>
    * Preconditions:
    * {@code (non-null)}
    * {@code ($rootFolderId.getType() == "Folder")}
    * {@code ($isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * {@code $creates.specification.logicalOperator == "AND"}
    * {@code $creates.specification.propertyPredicates.length == ($folderTypePropertyName != null ? 3 : 2)}
    * {@code $creates.specification.propertyPredicates[0].propertyName = "@instanceUuid"}
    * {@code $creates.specification.propertyPredicates[0].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[0].value = $rootFolderId.getServerGuid()}
    * {@code $creates.specification.propertyPredicates[1].propertyName = "isSystemFolder"}
    * {@code $creates.specification.propertyPredicates[1].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[1].value = false}
    * {@code if ($folderTypePropertyName != null):}
    * {@code $creates.specification.propertyPredicates[2].propertyName = $folderTypePropertyName}
    * {@code $creates.specification.propertyPredicates[2].operator = "EQUAL"}
    * {@code $creates.specification.propertyPredicates[2].value = true}
    * <p>
    * Throws:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   private Filter createStandardFolderFilter(final String rootFolderId, final String folderTypePropertyName) {
      ManagedObjectReference rootFolderRef = getRootFolderMoRef(rootFolderId);

      // A capacity of 3 is the most predicates this method adds: server, system-folder flag and
      // the optional type flag. A growable list is used because the count is 2 or 3, unlike the
      // fixed-size lists in the single-purpose filters.
      List<PropertyPredicate> criteria = new ArrayList<PropertyPredicate>(3);

      PropertyPredicate serverGuidPredicate = new PropertyPredicate(
         "@instanceUuid",PropertyPredicate.ComparisonOperator.EQUAL,
         rootFolderRef.getServerGuid());
      criteria.add(serverGuidPredicate);

      // Every filter built here excludes system folders, including the one without a type flag.
      PropertyPredicate isSystemFolderPredicate = new PropertyPredicate(
         IS_SYSTEM_FOLDER_PROPERTY, PropertyPredicate.ComparisonOperator.EQUAL, false);
      criteria.add(isSystemFolderPredicate);

      // A null property name adds no type predicate, which leaves two predicates. Any non-system
      // folder on that server then matches.
      if (folderTypePropertyName != null) {
         PropertyPredicate folderTypePredicate = new PropertyPredicate(
            folderTypePropertyName, PropertyPredicate.ComparisonOperator.EQUAL, true);
         criteria.add(folderTypePredicate);
      }
      // Predicates are combined with AND in insertion order: server, isSystemFolder false, then
      // the optional type flag. Every one must hold for an object to match.
      return new Filter(criteria, LogicalOperator.AND);
   }

   /**
    * Retrieve a {@link ManagedObjectReference} by ID.
    *
    * @param rootFolderId
    *    The ID of the root folder to resolve.
    * @return
    *    The Managed Object reference corresponding to that ID.
    * <p>
    * Preconditions:
    * {@code ($rootFolderId != null && $rootFolderId.getType() == "Folder" && $isRootFolder($rootFolderId) == true)}
    * <p>
    * Postconditions:
    * {@code (non-null)}
    * <p>
    * Exceptions:
    * {@link IllegalArgumentException if $rootFolderId is not a reference of a {@link ManagedObjectReference} object.}
    * {@link IllegalArgumentException if $rootFolderId does not represent the root folder for this VC instance.}
    */
   private ManagedObjectReference getRootFolderMoRef(final String rootFolderId) {
      // Every filter resolves its ID through here. An invalid ID therefore throws before any
      // predicate is built, and no filter is ever returned for it.
      Object objectRef = this._objectReferenceService.getReference(rootFolderId, true);
      // The instanceof test runs first, so the cast inside isRootFolder is only reached for a
      // ManagedObjectReference. A null result from getReference also fails that test. A
      // non-reference and a non-root folder both end in the same exception, which quotes the ID.
      if (!(objectRef instanceof ManagedObjectReference) ||
         !ManagedObjectUtil.isRootFolder(((ManagedObjectReference) objectRef))) {
         throw new IllegalArgumentException(
            String.format("rootFolderId: \"%s\" is not a valid root folder object ID.", rootFolderId));
      }
      // This cast cannot fail, because the check above rejected everything that is not a
      // ManagedObjectReference.
      return (ManagedObjectReference) objectRef;
   }
}
