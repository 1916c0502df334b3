package com.vmware.vise.vim.data.adapter;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * The references of the manager servers' managed objects for the data service: a
 * {@link ManagedObjectReference} is known by the uid {@code urn:vmomi:Type:value:serverGuid},
 * its type is the reference's type (in the data service's namespace {@value #RBD_NAMESPACE} for the
 * managed types of the auto deploy service's binding, in "inventoryservice:" for tag categories and
 * tags, {@link TagDataAdapter}).
 */
public class ManagedObjectReferenceAdapter implements ResourceObjectReferenceAdapter {
   private static final String RBD_PACKAGE = "com.vmware.vim.binding.rbd";
   private static final String RBD_NAMESPACE = "rbd1:";

   @Override
   public String getUid(Object reference) {
      return reference instanceof ManagedObjectReference
            ? ManagedObjectUtil.morefToString((ManagedObjectReference) reference) : null;
   }

   @Override
   public String getResourceType(Object reference) {
      if (!(reference instanceof ManagedObjectReference)) {
         return null;
      }
      String type = ((ManagedObjectReference) reference).getType();
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap().getVmodlType(type);
      if (type.equals("InventoryServiceCategory") || type.equals("InventoryServiceTag")) {
         return "inventoryservice:" + type;
      }
      return vmodlType != null && vmodlType.getTypeClass().getPackage().getName().equals(RBD_PACKAGE)
            ? RBD_NAMESPACE + type : type;
   }

   @Override
   public String getServerGuid(Object reference) {
      return reference instanceof ManagedObjectReference
            ? ((ManagedObjectReference) reference).getServerGuid() : null;
   }

   @Override
   public Object getReference(String uid) {
      return ManagedObjectUtil.stringToMoref(uid);
   }
}
