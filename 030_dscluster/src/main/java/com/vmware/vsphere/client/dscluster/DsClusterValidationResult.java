package com.vmware.vsphere.client.dscluster;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side class representing the result of executing
 * the vm affinity rules conflict check.
 */
public class DsClusterValidationResult {
   
   /**
    * Both lists start empty rather than null, so callers can add or iterate without a null check.
    */
   public List<String> conflictingVmAARules = new ArrayList<String>();
   public List<String> conflictingVmdkAARules = new ArrayList<String>();
   
   /**
    * Default constructor.
    */
   public DsClusterValidationResult() {
      
   }
}
