package com.vmware.vsphere.client.sso.admin.model;

/**
 * Property bag containing the common information of a domain identity source
 * in vCenter SSO.
 */
public class DomainSpec {
   /** domain name */
   public String domainName;

   /** marks domain as default, default value is false */
   public Boolean isDefault = false;
}
