package com.vmware.vsphere.client.h5.host.vmdp;

public class VmdpDeviceNode extends VmdpDeviceInfo {

   /**
    * The transient fields are excluded from Java serialization. Only the public fields carry node
    * data.
    */
   transient String parentDeviceId; // This is the deviceId of the parent (in the tree) -- not
   // always the same as the peer devices deviceId
   transient int hasChildren = 0; // corresponds to deviceClass when a node exists only for a
   // higher level device

   public Integer nodeId;

   public Integer parentId;

   public String dependentDevice;

   public Boolean sriovEnabled;

   public Boolean sriovCapable;

   public Integer numVirtualFunction;

   public Integer  maxVirtualFunctionSupported;

   public int[] supportedNumVFsValues;

}
