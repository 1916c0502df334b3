/*
 * Holds one custom field definition together with a server GUID string, so the pair can be
 * returned and compared as a data model object.
 */
package com.vmware.vsphere.client.attribute;

import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

@data(base = "Object")
public class CustomAttributeData {
   public String serverGuid;
   public CustomFieldsManager.FieldDef fieldDef;

   public boolean equals(Object o) {
      return ObjectUtil.objectsEqual(this, o);
   }

   public int hashCode() {
      // Null fields add nothing, so a pair with both fields null hashes to 0; serverGuid is
      // weighted by 31 and fieldDef by 961.
      int h = 0;
      if (serverGuid != null) {
         h += serverGuid.hashCode() * 31;
      }
      if (fieldDef != null) {
         h += fieldDef.hashCode() * 31 * 31;
      }
      return h;
   }
}
