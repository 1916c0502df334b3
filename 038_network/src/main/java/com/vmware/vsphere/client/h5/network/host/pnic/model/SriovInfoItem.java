/*
 * Plain holder of a physical adapter's SR-IOV capability, state and virtual function counts.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

public class SriovInfoItem {

   public boolean sriovCapable;
   public boolean sriovEnabled;
   public int numVirtualFunction;
   public int  numVirtualFunctionsRequested;
   public boolean sriovActive;
   public int  maxVirtualFunctionSupported;

}
