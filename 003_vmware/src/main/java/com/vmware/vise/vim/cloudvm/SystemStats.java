package com.vmware.vise.vim.cloudvm;

/**
 * How long the appliance has been running, in seconds.
 */
public class SystemStats {
   public double uptime;
}
