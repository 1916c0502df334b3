/*
 * Plain holder for three VM counts by power state, set once through the constructor.
 */
package com.vmware.vsphere.client.folder;

class VmCountData {
   public int poweredOnCount;
   public int poweredOffCount;
   public int suspendedCount;

   public VmCountData(int poweredOn, int poweredOff, int suspended) {
      poweredOnCount = poweredOn;
      poweredOffCount = poweredOff;
      suspendedCount = suspended;
   }
}
