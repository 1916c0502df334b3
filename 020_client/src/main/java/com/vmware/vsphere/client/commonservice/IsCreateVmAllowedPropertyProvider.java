/*
 * Answers whether the current user may create a virtual machine under a datacenter or a cluster,
 * exposed as a property through the data query layer. getIsCreateVmAllowed dispatches on the
 * reference's type name. For a datacenter it reads the privileges granted on its vmFolder and
 * requires VM creation. For a cluster it reads the disabled methods and granted privileges of its
 * resource pool and requires both that CreateVM_Task is not disabled and that assigning VMs to the
 * pool is granted. setQueryExecutor must be called before any lookup, since both checks query
 * through it.
 */
package com.vmware.vsphere.client.commonservice;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.Util;

/**
 * Provides an "isCreateVmAllowed" property for the given DataCenter or Cluster
 */
public class IsCreateVmAllowedPropertyProvider implements PropertyProviderBean {
   private static final String RELATION_RESOURCE_POOL = "resourcePool";
   private static final String RELATION_VM_FOLDER = "vmFolder";

   private static final String PRIVILEGE_VM_INVENTORY_CREATE =
      "VirtualMachine.Inventory.Create";
   private static final String PRIVILEGE_ASSIGN_VM_TO_POOL =
      "Resource.AssignVMToPool";
   private static final String PROPERTY_GRANTED_PRIVILEGES =
      "grantedPrivileges";
   private static final String PROPERTY_DISABLED_METHODS = "disabledMethod";
   private static final String CREATE_VM_METHOD = "CreateVM_Task";

   private QueryExecutor _queryExecutor;

   public void setQueryExecutor(QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }

   /**
    * Any type other than Datacenter or ClusterComputeResource raises IllegalArgumentException
    * instead of returning false.
    */
   @type("Datacenter,ClusterComputeResource")
   public boolean getIsCreateVmAllowed(ManagedObjectReference moRef)
      throws Exception {
      String type = moRef.getType();

      if (Datacenter.class.getSimpleName().equals(type)) {
         return isCreateVmOnDcAvailable(moRef);
      } else if (ClusterComputeResource.class.getSimpleName().equals(type)) {
         return isCreateOnClusterAvailable(moRef);
      }
      throw new IllegalArgumentException("Unexpected managed object type: "
         + type);
   }

   private boolean isCreateVmOnDcAvailable(ManagedObjectReference dcRef)
      throws Exception {
      // Check if user has create VM privilege on this datacenter's vmFolder
      PropertyValue[] pvs =
         _queryExecutor.getPropertyForRelatedObjects(dcRef,
            RELATION_VM_FOLDER, Folder.class.getSimpleName(),
            PROPERTY_GRANTED_PRIVILEGES);
      // The related-object query returns property values, and the granted privileges are picked
      // out by name and cast to a string array.
      String[] grantedPrivileges =
         (String[]) Util.getProperty(pvs, PROPERTY_GRANTED_PRIVILEGES);

      boolean privGranted =
         AuthorizationUtil.isPrivilegeGranted(
            new String[]{PRIVILEGE_VM_INVENTORY_CREATE}, grantedPrivileges);

      return privGranted;
   }

   private boolean isCreateOnClusterAvailable(
      ManagedObjectReference clusterRef) throws Exception {
      // The user have to be able to move the created vm to the cluster
      PropertyValue[] pvs =
         _queryExecutor.getPropertiesForRelatedObjects(clusterRef,
            RELATION_RESOURCE_POOL, ResourcePool.class.getSimpleName(),
            new String[]{PROPERTY_DISABLED_METHODS,
               PROPERTY_GRANTED_PRIVILEGES});

      String[] disabledMethods =
         (String[]) Util.getProperty(pvs, PROPERTY_DISABLED_METHODS);
      String[] grantedPrivileges =
         (String[]) Util.getProperty(pvs, PROPERTY_GRANTED_PRIVILEGES);

      // Both results must hold, so a disabled CreateVM_Task on the pool blocks creation even when
      // the assign privilege is granted, and the reverse.
      boolean operationAllowed =
         AuthorizationUtil.isOperationAllowed(new String[]{CREATE_VM_METHOD},
            disabledMethods);
      boolean privGranted =
         AuthorizationUtil.isPrivilegeGranted(
            new String[]{PRIVILEGE_ASSIGN_VM_TO_POOL}, grantedPrivileges);

      return operationAllowed && privGranted;
   }
}
