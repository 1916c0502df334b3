package com.vmware.vsphere.client.hostprofile.impl;

/**
 * Contains string constants for host profile property names
 */
public class HostProfilePropertiesConstants {
   
   /**
    * Host profile compliance status
    */
   public static final String HOST_PROFILE_COMPLIANCE_PROPERTY = "hostProfileCompliance"; //$NON-NLS-1$
   
   /**
    * Cluster profile compliance status
    */
   public static final String CLUSTER_PROFILE_COMPLIANCE_PROPERTY = "clusterProfileCompliance"; //$NON-NLS-1$
   
   /**
    * Returns the number of hosts that are associated with the current host profile
    * Returns integer value
    */
   public static final String ASSOCIATED_HOST_COUNT_PROPERTY = "associatedHostCount"; //$NON-NLS-1$
   
   /**
    * Returns the number of hosts that are compliant with the current profile 
    * Returns integer value
    */
   public static final String COMPLIANT_HOST_COUNT_PROPERTY = "compliantHostCount"; //$NON-NLS-1$
   
   /**
    * Returns the number of hosts that are not compliant with the current profile 
    * Returns integer value
    */
   public static final String NONCOMPLIANT_HOST_COUNT_PROPERTY = "nonCompliantHostCount"; //$NON-NLS-1$
   
   /**
    * Returns the number of hosts with unknown compliance status
    * Returns integer value
    */
   public static final String UNKNOWN_HOST_COUNT_PROPERTY = "unknownCompliantHostCount"; //$NON-NLS-1$
   
   /**
    * The host profile associated with the host
    */
   public static final String ASSOCIATED_HOST_PROFILE_PROPERTY = "associatedHostProfile"; //$NON-NLS-1$
   
   /**
    * The name of the profile associated with the host
    */
   public static final String ASSOCIATED_HOST_PROFILE_NAME = "associatedHostProfileName"; //$NON-NLS-1$

   /**
    * Summary of the profile associated with the host
    */
   public static final String ASSOCIATED_HOST_PROFILE_SUMMARY = "associatedHostProfileSummary"; //$NON-NLS-1$
   
   /**
    * The profile associated with the cluster
    */
   public static final String ASSOCIATED_CLUSTER_PROFILE_PROPERTY = "associatedClusterProfile"; //$NON-NLS-1$
   
   /**
    * Compliance summary of a host
    */
   public static final String HOST_COMPLIANCE_SUMMARY_PROPERTY = "hostComplianceSummary"; //$NON-NLS-1$
   
   /**
    * The customizations status of a specific host
    */
   public static final String HOST_CUSTOMIZATIONS_STATUS_PROPERTY = "hostCustomizationsStatus"; //$NON-NLS-1$
}
