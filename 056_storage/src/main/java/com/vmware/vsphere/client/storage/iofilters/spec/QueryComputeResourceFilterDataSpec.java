package com.vmware.vsphere.client.storage.iofilters.spec;

/**
 * Specification for describing query over HostFilterData vso objects
 */
public class QueryComputeResourceFilterDataSpec {
   /**
    * IO Filter id passed to queryIssue and queryDisksUsingFilter.
    */
   public String filterId;
}
