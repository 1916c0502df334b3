package com.vmware.vsphere.client.provisioning.storage;

import java.util.List;

/**
 * This class is for passing parameters for (un)assignStoragePolicy.
 */
public class StoragePolicyNameParam {
  
   /**
    * For standard storage policies only the policy name is needed.
    */
   public List<String> profileNames;
  
   /**
    * For VM storage policies, the 'storage' is needed to be passed.
    */
   public Object storage;
}
