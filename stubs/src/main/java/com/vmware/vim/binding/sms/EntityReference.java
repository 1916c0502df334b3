// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vmodl.DataObject;

public class EntityReference extends DataObject {
   public static class EntityType extends DataObject {
   }
}
