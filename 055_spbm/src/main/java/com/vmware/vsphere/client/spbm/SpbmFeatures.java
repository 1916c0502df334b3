/*
 * Feature names checked against a PBM service's supported features before feature-dependent calls.
 */
package com.vmware.vsphere.client.spbm;

/**
 * Represents the interested pbmService features
 */
public class SpbmFeatures {
   public static final String DATA_SERVICE = "dataService";
   public static final String TAG_NEGATION = "tagNegation";
   public static final String QUERY_PROFILE_DETAILS = "queryProfileDetails";
   /**
    * When supported, one association query covers virtual machines and their disks together.
    */
   public static final String QUERY_ASSOCIATED_ENTITY_WITH_VIRTUAL_MACHINE_AND_DISKS = "queryAssociatedEntityWithVirtualMachineAndDisks";
}
