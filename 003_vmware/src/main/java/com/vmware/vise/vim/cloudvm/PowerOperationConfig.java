package com.vmware.vise.vim.cloudvm;

/**
 * When (delay in minutes; -1 for none given) and why the appliance is restarted.
 */
public class PowerOperationConfig {
   public int delay;
   public String reason;
}
