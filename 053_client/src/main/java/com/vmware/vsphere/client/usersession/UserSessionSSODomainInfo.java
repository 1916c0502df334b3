/*
 * Groups, system domains and user name returned by the SSO-domain lookup.
 */
package com.vmware.vsphere.client.usersession;

public class UserSessionSSODomainInfo {

   public String[] groups;

   public String[] systemDomains;

   public String userName;
}
