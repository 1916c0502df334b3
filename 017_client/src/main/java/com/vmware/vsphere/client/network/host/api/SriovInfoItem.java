/*
 * Holds SR-IOV flags and virtual function counts for an adapter; the int counts default to zero
 * when unset.
 */
package com.vmware.vsphere.client.network.host.api;

public class SriovInfoItem {
   public boolean sriovCapable;
   public boolean sriovEnabled;
   public int numVirtualFunction;
   public int numVirtualFunctionsRequested;
   public boolean sriovActive;
   public int maxVirtualFunctionSupported;
}
