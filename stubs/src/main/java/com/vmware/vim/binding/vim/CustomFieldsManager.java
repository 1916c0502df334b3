// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

public interface CustomFieldsManager extends ManagedObject {
   FieldDef[] getField();
   FieldDef addFieldDefinition(String name, TypeName moType, PrivilegePolicyDef fieldDefPolicy, PrivilegePolicyDef fieldPolicy);
   void renameFieldDefinition(int key, String name);
   void removeFieldDefinition(int key);
   void setField(ManagedObjectReference entity, int key, String value);
   public static class FieldDef extends DataObject {
      public TypeName type;
      public int key;
      public String name;
      public TypeName managedObjectType;
      public int getKey() {
         return key;
      }
      public String getName() {
         return name;
      }
   }
   public static class Value extends DataObject {
      public int key;
   }
   /**
    * Empty in this stub, unlike the vSphere API, where it names the privileges for creating,
    * reading, updating and deleting fields.
    */
   public static class PrivilegePolicyDef extends DataObject {
   }
}
