// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Nests a config holder and two enums; entityType is an unchecked String.
 */
public class EntityBackup extends DataObject {
   public static class Config extends DataObject {
      public String entityType;
      public Binary configBlob;
      public String key;
      public String name;
      public ManagedObjectReference container;
      public String configVersion;
   }
   public enum EntityType {
      distributedVirtualPortgroup, distributedVirtualSwitch;
   }
   public enum ImportType {
      applyToEntitySpecified, createEntityWithNewIdentifier, createEntityWithOriginalIdentifier;
   }
}
