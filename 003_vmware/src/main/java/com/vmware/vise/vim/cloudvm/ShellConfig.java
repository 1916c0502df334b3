package com.vmware.vise.vim.cloudvm;

/**
 * Whether the appliance's shell is enabled, and for how long (seconds).
 */
public class ShellConfig {
   public boolean enabled;
   public int timeout;
}
