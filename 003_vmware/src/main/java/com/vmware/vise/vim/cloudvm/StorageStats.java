package com.vmware.vise.vim.cloudvm;

/**
 * The use of a disk partition of the appliance; -1 when unknown.
 */
public class StorageStats {
   public String name;
   public long totalKBytes;
   public long usedKBytes;
}
