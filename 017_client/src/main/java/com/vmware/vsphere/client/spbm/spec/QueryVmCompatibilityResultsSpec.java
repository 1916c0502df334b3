/*
 * Holds an array of placement specs, each naming an object ID, a storage reference and a profile
 * ID.
 */
package com.vmware.vsphere.client.spbm.spec;

public class QueryVmCompatibilityResultsSpec {
   public VmObjectPlacementSpec[] vmPlacements;
}
