// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ManagedEntity extends ManagedObject {
   String getName();
   ManagedEntity.Status getOverallStatus();
   ManagedObjectReference getParent();
   void getParent(Future<ManagedObjectReference> result);
   String[] getDisabledMethod();
   CustomFieldsManager.Value[] getCustomValue();
   com.vmware.vim.binding.vim.event.Event[] getConfigIssue();
   ManagedObjectReference destroy();
   ManagedObjectReference rename(String newName);
   void setCustomValue(String key, String value);
   public enum Status {
      gray, green, yellow, red;
   }
}
