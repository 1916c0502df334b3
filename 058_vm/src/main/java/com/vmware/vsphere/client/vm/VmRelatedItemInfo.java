package com.vmware.vsphere.client.vm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.commons.MixedUtil;

/**
 * A data item with details for a related item - name and moref
 */
@data
public class VmRelatedItemInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference moRef;
   public String name;

   /**
    * Unescapes the VIM entity name's special characters
    */
   public void setName(String value) {
      // The stored name is always unescaped, so passing an already unescaped value changes how it
      // is read.
      this.name = MixedUtil.unescapeVimEntityNameSpecialChars(value);
   }

   @Override
   public boolean equals(Object other) {
      // Equality uses moRef only and ignores name. An item with a null moRef equals nothing, not
      // even itself.
      return moRef != null && (other instanceof VmRelatedItemInfo) && moRef.equals(((VmRelatedItemInfo)other).moRef);
   }

   @Override
   public int hashCode() {
      return moRef != null ? moRef.hashCode() : 0;
   }
}
