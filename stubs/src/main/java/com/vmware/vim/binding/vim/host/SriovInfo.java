// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class SriovInfo extends PciPassthruInfo {
   private static final long serialVersionUID = 1L;

   public boolean sriovEnabled;
   public boolean sriovCapable;
   public boolean sriovActive;
   public int numVirtualFunctionRequested;
   public int numVirtualFunction;
   public int maxVirtualFunctionSupported;
   public int[] supportedNumVFsValues;
}
