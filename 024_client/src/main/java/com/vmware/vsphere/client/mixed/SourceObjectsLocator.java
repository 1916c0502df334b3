/*
 * Finds, for one entity, the object that hosts it and its VM folder, reading properties through
 * the data service on every call. The hosted object comes from a recursive upward walk: a VM
 * starts from its resource pool, cluster or host, a compute resource from its host, and anything
 * else from its parent. The walk goes on through folders, pools and compute resources until it
 * reaches a root folder, a vApp or a stopping point.
 */
package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class SourceObjectsLocator {

   private static String VM_FOLDER_PROP = "vmFolder";
   private static String DC_PROP = "dc";
   private static String PARENT_PROP = "parent";
   private static String RP_PROP = "resourcePool";
   private static String HOST_PROP = "host";
   private static String CLUSTER_PROP = "cluster";
   private DataService _dataService;
   private ManagedObjectReference _entity;

   public SourceObjectsLocator(ManagedObjectReference entity, DataService dataService) {
      _entity = entity;
      _dataService = dataService;
   }

   /**
    * Returns SourceObjectsInfo containing hostedObject and hostedVMFolder.
    *
    * @throws Exception
    */
   public SourceObjectsInfo getSourceObjectInfo() throws Exception {
      SourceObjectsInfo objectInfo = new SourceObjectsInfo();
      objectInfo.hostedObject = getHostedObject();
      objectInfo.vmFolder = getHostedVMFolder();
      return objectInfo;
   }

   /**
    * Only VMs and vApps get an answer; other types return null. If vmFolder is absent the result
    * is null. If it holds one element, the datacenter reference is returned instead. Otherwise the
    * first element is returned.
    */
   public ManagedObjectReference getHostedVMFolder() throws Exception {
      if (!ManagedObjectUtil.isOfType(_entity, VirtualMachine.class)
         && !ManagedObjectUtil.isOfType(_entity, VirtualApp.class)) {
         return null;
      }
      PropertyValue[] propVal = QueryUtil.getProperties(_dataService, _entity,
         new String[] {VM_FOLDER_PROP, DC_PROP});
      ManagedObjectReference dcMor = null;
      Object[] vmFolders = null;
      for (int i = 0; i < propVal.length; i++) {
         if (DC_PROP.equals(propVal[i].propertyName)) {
            dcMor = (ManagedObjectReference) propVal[i].value;
         } else if (VM_FOLDER_PROP.equals(propVal[i].propertyName)){
            vmFolders = (Object[])propVal[i].value;
         }
      }


      if (vmFolders == null) {
         return null;
      }
      if (vmFolders.length == 1) {
         return dcMor; // Root folder
      }
      return (ManagedObjectReference) vmFolders[0];
   }

   /**
    * Returns a managed object that is associated moved objects. This variable may be null indicating
    * that associated entities have been deleted or have never been added before
    *
    * @throws Exception
    */
   public ManagedObjectReference getHostedObject() throws Exception {
      return retrieveHostedObject(_entity, null);
   }

   /**
    * The ancestor is null on the first call. On recursion it is either the folder or pool being
    * climbed, or the entity that led to a compute resource. It is returned when the parent is a
    * vApp, or when the parent is the root folder.
    */
   private ManagedObjectReference retrieveHostedObject(ManagedObjectReference entity, ManagedObjectReference ancestor) throws Exception {
      List<String> paths = new ArrayList<String>();

      if (ManagedObjectUtil.isOfType(entity, VirtualMachine.class)) {
         paths.add(RP_PROP);
         paths.add(HOST_PROP);
         paths.add(CLUSTER_PROP);
      } else if (ManagedObjectUtil.isOfType(entity, ComputeResource.class)) {
         paths.add(HOST_PROP);
      } else {
         paths.add(PARENT_PROP);
      }
      PropertyValue[] props = QueryUtil.getProperties(_dataService, entity, paths.toArray(new String[0]));

      if (props == null || props.length == 0) {
         return null;
      }

      ManagedObjectReference parent;
      if (ManagedObjectUtil.isOfType(entity, VirtualMachine.class)) {
         parent = getVmHostedObject(props);
      } else {
         // Non-VM entities query a single property, so the first value is the one asked for; an
         // array value yields its first element.
         parent = getManagedObjectReference(props[0].value);
      }

      boolean isFolder = ManagedObjectUtil.isOfType(parent, Folder.class);
      boolean isRP = ManagedObjectUtil.isOfType(parent, ResourcePool.class);

      /**
       * Unwrap VirtualApp
       */
      if (ManagedObjectUtil.isOfType(parent, VirtualApp.class) && ancestor != null) {
         return ancestor;
      }

      if (isFolder || isRP) {
         if (ManagedObjectUtil.isRootFolder(parent)) {
            return ancestor != null ? ancestor : parent;
         }
         // Example: for pool A whose parent is pool B, the call with A as both entity and ancestor
         // sees B match A's type and returns A, so nested pools stop at the innermost pool
         // reached.
         if (ancestor != null && ManagedObjectUtil.isOfType(ancestor, parent.getType())) {
            parent = entity; //Stopper
         } else {
            // Passing the folder or pool as its own ancestor lets the next level compare types,
            // and lets a root folder or vApp above it end the walk at this object.
            parent = retrieveHostedObject(parent, parent);
         }
      } else if (ManagedObjectUtil.isOfType(parent, ComputeResource.class)) {
         // A compute resource is resolved through its host property, with the current entity
         // carried along as the ancestor.
         parent = retrieveHostedObject(parent, entity);
      }

      return parent;
   }

   private ManagedObjectReference getVmHostedObject(PropertyValue[] props) {
      ManagedObjectReference rpRef = null, hostRef = null, cluster = null;
      for (PropertyValue prop : props) {
         if (RP_PROP.equals(prop.propertyName)) {
            rpRef = (ManagedObjectReference)prop.value;
         } else if (HOST_PROP.equals(prop.propertyName)) {
            hostRef = (ManagedObjectReference)prop.value;
         } else if (CLUSTER_PROP.equals(prop.propertyName)) {
            cluster = (ManagedObjectReference)prop.value;
         }
      }

      // Preference order is resource pool, then cluster, then host; null when none came back.
      if (rpRef != null) {
         return rpRef;
      } else if (cluster != null) {
         return  cluster;
      } else if (hostRef != null) {
         return hostRef;
      }

      return null;
   }

   /**
    * Used to cast the value object to ManagedObjectReference.
    */
   private ManagedObjectReference getManagedObjectReference(Object value) {
      if (value == null) {
         return null;
      }
      // Multi-valued properties arrive as arrays. Only the first element is used, and an empty
      // array gives null.
      if (value.getClass().isArray()) {
         Object[] values = (Object[])value;
         return values.length > 0 ? (ManagedObjectReference) values[0] : null;
      } else {
         return ((ManagedObjectReference)value);
      }
   }
}
