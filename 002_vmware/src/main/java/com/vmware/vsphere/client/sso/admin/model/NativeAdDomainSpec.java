package com.vmware.vsphere.client.sso.admin.model;

/**
 * Identity source spec for a native AD domain; domain name and default flag come from DomainSpec.
 */
public class NativeAdDomainSpec extends DomainSpec {

   /**
    * friendly domain name.
    */
   public String friendlyName;

   /**
    * service principal name.
    */
   public String servicePrincipalName;

   /**
    * domain alias NETBIOS name
    */
   public String domainAlias;

   /**
    * Whether the machine account is used
    */
   public boolean useMachineAccount;

   /**
    * Authentication spec for this domain
    */
   public AuthenticationSpec authenticationSpec;
}
