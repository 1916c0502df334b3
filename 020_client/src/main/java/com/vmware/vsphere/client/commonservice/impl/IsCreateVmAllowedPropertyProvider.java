package com.vmware.vsphere.client.commonservice.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.commonservice.util.Util;

/**
 * Computes isCreateVmAllowed for datacenters and clusters. Each check reads properties of a
 * related object, not of the target itself.
 */
public class IsCreateVmAllowedPropertyProvider implements PropertyProviderBean {
   private static final String RELATION_RESOURCE_POOL = "resourcePool";

   private static final String RELATION_VM_FOLDER = "vmFolder";

   private static final String PRIVILEGE_VM_INVENTORY_CREATE = "VirtualMachine.Inventory.Create";

   private static final String PRIVILEGE_ASSIGN_VM_TO_POOL = "Resource.AssignVMToPool";

   private static final String PROPERTY_GRANTED_PRIVILEGES = "grantedPrivileges";

   private static final String PROPERTY_DISABLED_METHODS = "disabledMethod";

   private static final String CREATE_VM_METHOD = "CreateVM_Task";

   private QueryExecutor _queryExecutor;

   public void setQueryExecutor(QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }

   @type("Datacenter,ClusterComputeResource")
   public boolean getIsCreateVmAllowed(ManagedObjectReference moRef) throws Exception {
      // The type is matched by exact simple class name. Any other type throws instead of returning
      // false.
      String type = moRef.getType();
      if (Datacenter.class.getSimpleName().equals(type)) {
         boolean createOnDcAvailable = isCreateVmOnDcAvailable(moRef);

         return createOnDcAvailable;
      } else if (ClusterComputeResource.class.getSimpleName().equals(type)) {
         boolean createOnClusterAvailable = isCreateOnClusterAvailable(moRef);

         return createOnClusterAvailable;
      } else {
         throw new IllegalArgumentException("Unexpected managed object type: " + type);
      }
   }

   /**
    * Checks whether 'Create Vm' action for a datacenter is available.
    * 'Create Vm' is available on a datacenter if a user has
    * VirtualMachine.Inventory.Create on the vmFolder of the dc
    * @param dcRef - managed object reference to the dc
    * @return true if the privilege is granted on the vmFolder
    * @throws Exception
    */
   private boolean isCreateVmOnDcAvailable(ManagedObjectReference dcRef) throws Exception {
      // On a datacenter, only VirtualMachine.Inventory.Create is checked, and it is checked on the
      // vmFolder. Disabled methods are not consulted on this path.
      PropertyValue[] pvs = _queryExecutor.getPropertyForRelatedObjects(dcRef,
               RELATION_VM_FOLDER,
               com.vmware.vim.binding.vim.Folder.class.getSimpleName(),
               PROPERTY_GRANTED_PRIVILEGES);

      String[] grantedPrivileges = (String[]) Util.getProperty(pvs, PROPERTY_GRANTED_PRIVILEGES);

      boolean privGranted = AuthorizationUtil.isPrivilegeGranted(
               new String[] { PRIVILEGE_VM_INVENTORY_CREATE }, grantedPrivileges);

      return privGranted;
   }

   /**
    * Checks whether 'Create Vm' context action is available
    * on the specified cluster
    *
    * @param clusterRef - managed object reference to the cluster
    * @return true if the operation is allowed and the privilege is granted
    *         on the cluster's root resource pool
    * @throws Exception
    */
   private boolean isCreateOnClusterAvailable(ManagedObjectReference clusterRef) throws Exception {
      // Both properties come from the cluster's resourcePool relation in a single call.
      PropertyValue[] pvs = _queryExecutor.getPropertiesForRelatedObjects(clusterRef,
               RELATION_RESOURCE_POOL,
               com.vmware.vim.binding.vim.ResourcePool.class.getSimpleName(),
               new String[] { PROPERTY_DISABLED_METHODS, PROPERTY_GRANTED_PRIVILEGES });

      String[] disabledMethods = (String[]) Util.getProperty(pvs, PROPERTY_DISABLED_METHODS);
      String[] grantedPrivileges = (String[]) Util.getProperty(pvs, PROPERTY_GRANTED_PRIVILEGES);

      boolean operationAllowed = AuthorizationUtil.isOperationAllowed(
               new String[] { CREATE_VM_METHOD }, disabledMethods);

      boolean privGranted = AuthorizationUtil.isPrivilegeGranted(
               new String[] { PRIVILEGE_ASSIGN_VM_TO_POOL }, grantedPrivileges);

      // Both conditions must hold: CreateVM_Task is not disabled on the pool, and
      // Resource.AssignVMToPool is granted. VirtualMachine.Inventory.Create is not checked on this
      // path.
      return operationAllowed && privGranted;
   }
}
