/*
 * Holds the CPU count, cores per socket, threads and NUMA values that CpuSpecBuilder computes and
 * ConfigSpecBuilder copies into a ConfigSpec.
 */
package com.vmware.vsphere.client.vm.config.impl;

import com.vmware.vim.binding.vim.vm.VirtualNuma;

public class CpuSpec {

   public Integer numCpu;
   /**
    * Zero marks automatic cores per socket; in a two-config diff, null means unchanged.
    */
   public Integer numCoresPerSocket;
   public Integer simultaneousThreads;
   public VirtualNuma virtualNuma;

}
