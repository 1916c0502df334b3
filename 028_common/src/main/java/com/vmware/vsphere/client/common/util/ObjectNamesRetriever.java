package com.vmware.vsphere.client.common.util;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;

/**
 * This class is used to return the names of all objects of a given type
 * that are within the datacenter or VC of a given context object.
 * It uses data service queries in order to get the data.
 *
 */
public class ObjectNamesRetriever {

   /**
    * Type names are simple binding class names, so they compare directly with
    * ManagedObjectReference.getType().
    */
   private static final String DATACENTER_TYPE = Datacenter.class.getSimpleName();
   private static final String DATASTORE_TYPE = Datastore.class.getSimpleName();
   private static final String DS_CLUSTER_TYPE = StoragePod.class.getSimpleName();
   private static final String CLUSTER_TYPE = ClusterComputeResource.class.getSimpleName();
   private static final String VM_TYPE = VirtualMachine.class.getSimpleName();
   private static final String VAPP_TYPE = VirtualApp.class.getSimpleName();
   private static final String RESOURCEPOOL_TYPE = ResourcePool.class.getSimpleName();
   /**
    * Relation names must match those the data service defines. A typo gives an empty or failing
    * query rather than a compile error.
    */
   private static final String FOLDER_TYPE = "Folder";
   // Relations for every type of objects
   private static final String UNIVERSAL_DC_RELATION = "dc";
   // Container Relations
   private static final String UNIVERSAL_VC_RELATION = "rootFolder";
   // Datacenter Relations
   private static final String ALL_DATACENTERS_IN_VC_RELATION = "childrenDCs";
   /**
    * Relations from a datacenter to all its objects of one type. Only these six types are accepted
    * by getObjectToDcRelation.
    */
   private static final String ALL_DATASTORES_OF_DC_RELATION = "datastore";
   private static final String ALL_DS_CLUSTERS_OF_DC_RELATION = "storagePod";
   private static final String ALL_CLUSTERS_OF_DC_RELATION = "cluster";
   private static final String ALL_RESOURCE_POOLS_OF_DC_RELATION = "rp";
   private static final String ALL_VAPPS_OF_DC_RELATION = "vApp";
   private static final String ALL_VMS_OF_DC_RELATION = "vm";
   // All Objects' Properties
   private static final String NAME_PROPERTY = "name";

   /**
    * Gets all the names of the objects from the targeted type that are within
    * a given Datacenter.
    *
    * @param context
    * @param targetType
    *           type of the objects to be retrieved
    * @param defaultName
    *           not used
    */
   public static ArrayList<String> getNamesOfAllObjectsWithinDatacenter(
        DataService _dataService, ManagedObjectReference context, String targetType,
        String defaultName) throws Exception {
      final ArrayList<String> names = new ArrayList<>();
      // Initial Constraint of the context object
      final ObjectIdentityConstraint contextConstraint = QueryUtil
                  .createObjectIdentityConstraint(context);
      RelationalConstraint allObjectsConstraint = null;
      // The relation is resolved before any constraint is built, so an unsupported target type
      // throws IllegalArgumentException without running a query.
      final String requestedObjectsToDcRelation = getObjectToDcRelation(targetType);

      // Traversing directly to all objects of the the requested type that are
      // within the Given DC object
      if (DATACENTER_TYPE.equals(context.getType())) {
         // A datacenter context needs only one hop: datacenter to objects of the target type.
         allObjectsConstraint = QueryUtil.createRelationalConstraint(
               requestedObjectsToDcRelation, contextConstraint, true, targetType);
      } else {
         // Traversing first to the datacenter where the given object is
         final RelationalConstraint originToRootFolderConstraint = 
            QueryUtil.createRelationalConstraint(
                  UNIVERSAL_DC_RELATION, contextConstraint,
                  true, DATACENTER_TYPE);

         // Traversing from the datacenter to all objects
         // of the the requested type
         allObjectsConstraint = QueryUtil.createRelationalConstraint(
               requestedObjectsToDcRelation, originToRootFolderConstraint, true,
               targetType);
      }

      // Execute the query to get all the object names
      final QuerySpec query = QueryUtil.buildQuerySpec(allObjectsConstraint,
                  new String[]{NAME_PROPERTY});
      final ResultSet rs = QueryUtil.getData(_dataService, query);
      // Only the name property was requested, so properties[0] is the name. Names keep the data
      // service order, and duplicates are not removed.
      for (final ResultItem item : rs.items) {
         names.add((String) item.properties[0].value);
      }

      return names;
   }

   /**
    * Datacenter and Folder are not accepted here. Any type besides the six listed throws
    * IllegalArgumentException.
    */
   private static String getObjectToDcRelation(String targetType) {
      if (DATASTORE_TYPE.equals(targetType)) {
         return ALL_DATASTORES_OF_DC_RELATION;
      }
      if (DS_CLUSTER_TYPE.equals(targetType)) {
         return ALL_DS_CLUSTERS_OF_DC_RELATION;
      }
      if (CLUSTER_TYPE.equals(targetType)) {
         return ALL_CLUSTERS_OF_DC_RELATION;
      }
      if (VM_TYPE.equals(targetType)) {
         return ALL_VMS_OF_DC_RELATION;
      }
      if (VAPP_TYPE.equals(targetType)) {
         return ALL_VAPPS_OF_DC_RELATION;
      }
      if (RESOURCEPOOL_TYPE.equals(targetType)) {
         return ALL_RESOURCE_POOLS_OF_DC_RELATION;
      }

      throw new IllegalArgumentException(
                  "Datacenters has no relation to the targeted type - " + targetType);
   }


   /**
    * Gets all the names of the objects from the targeted type that are within
    * the VC.
    *
    * @param context
    * @param targetType
    *           type of the objects to be retrieved
    * @param defaultName
    *           not used
    */
    public static ArrayList<String> getNamesOfAllObjectsWithinVC(
        DataService _dataService, ManagedObjectReference context, String targetType, String defaultName) throws Exception {

      final ArrayList<String> names = new ArrayList<>();

      // Initial Constraint of the object
      final ObjectIdentityConstraint contextConstraint = QueryUtil
                  .createObjectIdentityConstraint(context);

      RelationalConstraint allObjectsConstraint = null;
      // Only Datacenter is a valid target type for the VC-wide lookup.
      final String requestedObjectsToDcRelation = getObjectToVCRelation(targetType);

      // In case target object is Root Folder
      if (ManagedObjectUtil.isRootFolder(context)) {
         // Traversing directly the sub-objects that are in this Root Folder
         allObjectsConstraint = QueryUtil.createRelationalConstraint(
               requestedObjectsToDcRelation, contextConstraint, true, targetType);
      }
      // If target object is a datacenter folder or a Datacenter
      else if (ManagedObjectUtil.isDatacenterFolder(context) || DATACENTER_TYPE.equals(context.getType())) {
         // Traversing first to the Root Folder of the VC where the object
         // is
         final RelationalConstraint originToRootFolderConstraint = 
            QueryUtil.createRelationalConstraint(
                  UNIVERSAL_VC_RELATION, contextConstraint,
                  true, FOLDER_TYPE);

         // Traversing from the Root Folder to all objects of the the requested type
         allObjectsConstraint = QueryUtil.createRelationalConstraint(
               requestedObjectsToDcRelation, originToRootFolderConstraint, true,
               targetType);
      }
      // Any other target object
      else {
         // Traversing first to the datacenter where the given object is
         final RelationalConstraint originToDcConstraint = QueryUtil
                     .createRelationalConstraint(UNIVERSAL_DC_RELATION, contextConstraint,
                           true,
                           DATACENTER_TYPE);

         // Traversing from the datacenter to its root folder
         final RelationalConstraint dcToRootFolderConstraint = QueryUtil
                     .createRelationalConstraint(UNIVERSAL_VC_RELATION, originToDcConstraint,
                           true,
                           FOLDER_TYPE);

         // Traversing from the Root Folder to all objects of the the requested type
         allObjectsConstraint = QueryUtil.createRelationalConstraint(
               requestedObjectsToDcRelation, dcToRootFolderConstraint, true,
               targetType);
      }
      // Execute the query to get all the object names
      final QuerySpec query = QueryUtil.buildQuerySpec(allObjectsConstraint,
                  new String[]{NAME_PROPERTY});
      final ResultSet rs = QueryUtil.getData(_dataService, query);
      // As above, properties[0] holds the name because it is the only requested property.
      for (final ResultItem item : rs.items) {
         names.add((String) item.properties[0].value);
      }

      return names;
   }

   private static String getObjectToVCRelation(String targetType) {
      if (DATACENTER_TYPE.equals(targetType)) {
         return ALL_DATACENTERS_IN_VC_RELATION;
      }

      throw new IllegalArgumentException("VC has no relation to the targeted type - " + targetType);
   }
}
