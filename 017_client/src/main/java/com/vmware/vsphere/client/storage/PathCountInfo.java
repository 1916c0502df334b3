package com.vmware.vsphere.client.storage;

// This is a wrapper class which contains counters for LUN paths
// Broken and disabled are sub-counters of total, i.e. they represent
// the number of broken or disabled paths which are also part of total
public class PathCountInfo {
   /**
    * Neither sub-counter exceeds total, e.g. total 4, broken 1, disabled 2.
    */
   public int totalNumberOfPaths;
   public int brokenNumberOfPaths;
   public int disabledNumberOfPaths;
}
