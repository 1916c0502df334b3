package com.vmware.vise.vim.cloudvm;

/**
 * The processor use of the appliance over an interval.
 */
public class CpuStats {
   /** The interval, in minutes. */
   public int timeIntervalMins;
   public double used;
   public double total;
}
