/*
 * Describes a VM-related item by reference and name, with equality and hashing based only on the
 * reference.
 */
package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.MixedUtil;

/**
 * VM related item details object.
 */
public class VmRelatedItemInfo {

   public ManagedObjectReference moRef;

   public String name;

   public void setName(String name) {
      // Unescapes special characters in the entity name; assigning the field directly skips this.
      this.name = MixedUtil.unescapeVimEntityNameSpecialChars(name);
   }

   @Override
   public boolean equals(Object object) {
      // A null moRef makes the object unequal to everything, even itself.
      boolean result = (this.moRef != null && object instanceof VmRelatedItemInfo);
      if (result) {
         result = this.moRef.equals(((VmRelatedItemInfo) object).moRef);
      }

      return result;
   }

   @Override
   public int hashCode() {
      return this.moRef == null ? 0 : this.moRef.hashCode();
   }
}
