package com.vmware.vsphere.client.vm.config.impl;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.VirtualNuma;

public class CpuSpecBuilder {

   static CpuSpec buildSpec(ConfigInfo config) {
      CpuSpec result = new CpuSpec();
      // The CPU count is copied as is.
      result.numCpu = config.hardware.numCPU;

      int coresPerSocket =
         config.hardware.numCoresPerSocket != null ? config.hardware.numCoresPerSocket : 0;
      boolean autoCoresPerSocket = Boolean.TRUE.equals(config.hardware.autoCoresPerSocket);
      // Auto mode is written as 0; a missing count also becomes 0.
      result.numCoresPerSocket = autoCoresPerSocket ? 0 : coresPerSocket;
      result.simultaneousThreads = config.hardware.simultaneousThreads;

      // virtualNuma stays null when the config has no NUMA info.
      if (config.numaInfo != null) {
         result.virtualNuma = new VirtualNuma();
         int coresPerNumaNode =
            config.numaInfo.coresPerNumaNode != null ? config.numaInfo.coresPerNumaNode : 0;
         boolean autoCoresPerNumaNode = Boolean.TRUE.equals(config.numaInfo.autoCoresPerNumaNode);
         result.virtualNuma.coresPerNumaNode =  autoCoresPerNumaNode ? 0 : coresPerNumaNode;
      }

      return result;
   }

   /**
    * Builds the minimal cpu, cores, hyper threading and NUMA change between the two ConfigInfo
    *
    * @param originalConfig The original ConfigInfo
    * @param desiredConfig The desired ConfigInfo
    * @return CpuSpec with the minimal setup
    */
   static CpuSpec buildSpec(ConfigInfo originalConfig, ConfigInfo desiredConfig) {
      // Each value stays null when unchanged, so only differences are sent.
      CpuSpec result = new CpuSpec();

      result.numCpu = originalConfig.hardware.numCPU != desiredConfig.hardware.numCPU
         ? new Integer(desiredConfig.hardware.numCPU)
         : null;

      result.numCoresPerSocket = calcCoresPerSocket(originalConfig, desiredConfig);

      result.simultaneousThreads =
         originalConfig.hardware.simultaneousThreads != desiredConfig.hardware.simultaneousThreads
            ? new Integer(desiredConfig.hardware.simultaneousThreads)
            : null;

      result.virtualNuma = calcVirtualNuma(originalConfig, desiredConfig);

      return result;
   }

   private static Integer calcCoresPerSocket(ConfigInfo originalConfig, ConfigInfo desiredConfig) {
      Integer coresPerSocket = null;

      Integer origCoresPerSocket = originalConfig.hardware.numCoresPerSocket;
      Boolean origAutoCoresPerSocket = originalConfig.hardware.autoCoresPerSocket;
      Integer desiredCoresPerSocket = desiredConfig.hardware.numCoresPerSocket;
      Boolean desiredAutoCoresPerSocket = desiredConfig.hardware.autoCoresPerSocket;

      // Auto flag not given: an explicit count is sent only if auto was not already on and the
      // count actually changed.
      if (desiredAutoCoresPerSocket == null) {
         boolean needChange = !Boolean.TRUE.equals(origAutoCoresPerSocket)
            && desiredCoresPerSocket != null
            && !desiredCoresPerSocket.equals(origCoresPerSocket);

         coresPerSocket = needChange ? desiredCoresPerSocket : null;

      } else if (desiredAutoCoresPerSocket != origAutoCoresPerSocket) {
         // Auto flag toggled: turning it on sends 0, turning it off sends the desired count, which
         // may be null.
         coresPerSocket = desiredAutoCoresPerSocket
            ? new Integer(0)
            : desiredCoresPerSocket;

      } else if (!desiredAutoCoresPerSocket) {
         // the numCoresPerSocket should be adjusted only if autoCoresPerSocket
         // wasn't changed and it is still false
         coresPerSocket = desiredCoresPerSocket != null
            && !desiredCoresPerSocket.equals(origCoresPerSocket)
            ? desiredCoresPerSocket
            : null;
      }

      // Null when auto stays on, or when the count did not change.
      return coresPerSocket;
   }

   /**
    * For setting the coresPerNumaNode in the returned virtualNuma object
    * we follow these rules:
    * 1) If the autoCoresPerNumaNode in the desiredConfig numaInfo is null,
    * the original autoCoresPerNumaNode is not true and the desired coresPerNumaNode
    * has a value that differs from the original one, we send the desired value
    * 2) If the autoCoresPerNumaNode has been changed, we send 0 when it is now true
    * and the desired coresPerNumaNode otherwise
    * 3) If the autoCoresPerNumaNode wasn't changed and is still false, we send the
    * desired coresPerNumaNode when it has a value that differs from the original one
    *
    * @param originalConfig The original ConfigInfo
    * @param desiredConfig The desired ConfigInfo
    * @return VirtualNuma instance with the reconfigureable coresPerNumaNode value,
    *         or null when the desiredConfig has no numaInfo
    */
   private static VirtualNuma calcVirtualNuma(ConfigInfo originalConfig, ConfigInfo desiredConfig) {
      VirtualNuma vNuma = null;

      if (desiredConfig.numaInfo != null) {
         // Missing original NUMA info is read as no auto flag and no count.
         Integer origCoresPerNumaNode = originalConfig.numaInfo != null ?
               originalConfig.numaInfo.coresPerNumaNode : null;
         Boolean origAutoCoresPerNumaNode = originalConfig.numaInfo != null ?
                  originalConfig.numaInfo.autoCoresPerNumaNode : null;
         Integer desiredCoresPerNumaNode = desiredConfig.numaInfo.coresPerNumaNode;
         Boolean desiredAutoCoresPerNumaNode = desiredConfig.numaInfo.autoCoresPerNumaNode;

         // A VirtualNuma is created whenever the desired config has NUMA info, even if
         // coresPerNumaNode ends up null.
         vNuma = new VirtualNuma();
         if (desiredAutoCoresPerNumaNode == null) {
            boolean needChange = !Boolean.TRUE.equals(origAutoCoresPerNumaNode)
               && desiredCoresPerNumaNode != null
               && !desiredCoresPerNumaNode.equals(origCoresPerNumaNode);

            vNuma.coresPerNumaNode = needChange ? desiredCoresPerNumaNode : null;

         } else if (desiredAutoCoresPerNumaNode != origAutoCoresPerNumaNode) {
            // Auto flag toggled: on sends 0, off sends the desired count.
            vNuma.coresPerNumaNode = desiredAutoCoresPerNumaNode
               ? new Integer(0)
               : desiredCoresPerNumaNode;

         } else if (!desiredAutoCoresPerNumaNode) {
            vNuma.coresPerNumaNode = desiredCoresPerNumaNode != null
               && !desiredCoresPerNumaNode.equals(origCoresPerNumaNode)
               ? desiredCoresPerNumaNode
               : null;
         }
      }

      return vNuma;
   }

}
