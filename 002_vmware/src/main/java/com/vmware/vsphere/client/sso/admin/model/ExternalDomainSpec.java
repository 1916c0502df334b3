package com.vmware.vsphere.client.sso.admin.model;

public class ExternalDomainSpec extends DomainSpec {

   public String serverType;

   public String domainAlias;

   public String friendlyName;

   public String userBaseDn;

   public String groupBaseDn;

   public String primaryUrl;

   public String failoverUrl;

   /**
    * Primitive int, so an unset timeout reads as zero.
    */
   public int searchTimeoutSeconds;

   public AuthenticationSpec authenticationSpec;

   public boolean useMachineAccount;
}
