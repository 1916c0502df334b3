/*
 * Pairs a DomainSpec with a type string; the four constants are domain kind names, one more than
 * IdentitySourceType has, namely SYSTEM_DOMAIN.
 */
package com.vmware.vsphere.client.sso.admin.model;

/**
 *
 * A map for domain types and domainSpec types
 */

public class DomainSpecData {
   
   public static final String LOCAL_OS = "LOCAL_OS";
   public static final String NATIVE_ACTIVE_DIRECTORY = "NATIVE_ACTIVE_DIRECTORY";
   public static final String LDAP = "LDAP";
   public static final String SYSTEM_DOMAIN = "SYSTEM_DOMAIN";
   
   public DomainSpec domainSpec;
   public String domainSpecType;
}
