package com.vmware.vise.vim.cloudvm;

/**
 * The memory of the appliance, in bytes.
 */
public class MemStats {
   public long total;
   public long free;
}
