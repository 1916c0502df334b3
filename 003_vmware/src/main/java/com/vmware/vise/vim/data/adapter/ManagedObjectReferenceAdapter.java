package com.vmware.vise.vim.data.adapter;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * The references of the manager servers' managed objects for the data service: a
 * {@link ManagedObjectReference} is known by the uid {@code urn:vmomi:Type:value:serverGuid},
 * its type is the reference's type.
 */
public class ManagedObjectReferenceAdapter implements ResourceObjectReferenceAdapter {

   @Override
   public String getUid(Object reference) {
      return reference instanceof ManagedObjectReference
            ? ManagedObjectUtil.morefToString((ManagedObjectReference) reference) : null;
   }

   @Override
   public String getResourceType(Object reference) {
      return reference instanceof ManagedObjectReference
            ? ((ManagedObjectReference) reference).getType() : null;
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
