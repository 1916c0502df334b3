/*
 * One create-cost input: an array of long sizes, a policy string and a profile id.
 */
package com.vmware.vsphere.client.vsancommon.spec;

public class VsanCalculateCreateCostSpec {
   public long[] size;
   public String policy;
   public String profileId;
}
