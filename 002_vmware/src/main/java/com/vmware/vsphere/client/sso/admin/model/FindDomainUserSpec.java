package com.vmware.vsphere.client.sso.admin.model;

/**
 * POJO containing information relevant to searching for a domain user.
 */
public class FindDomainUserSpec {
   public String domainName;
   /**
    * Search criteria applied to users of the domain given in domainName.
    */
   public String criteria;
}
