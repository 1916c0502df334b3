/*
 * DomainSpec subclass holding an external directory domain's settings: server type, names, user
 * and group base DNs, primary and failover URLs, a search timeout, authentication, and two flags.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.vim.security.certificates.X509Spec;

import java.util.List;

public class ExternalDomainSpec extends DomainSpec {

   public String serverType;

   public String domainAlias;

   public String friendlyName;

   public String userBaseDn;

   public String groupBaseDn;

   public String primaryUrl;

   public String failoverUrl;

   /**
    * As an int it reads 0 when never set.
    */
   public int searchTimeoutSeconds;

   public AuthenticationSpec authenticationSpec;

   public boolean useMachineAccount;

   public boolean siteAffinityEnabled;

   /**
    * The certificates of an LDAPS server.
    */
   public List<X509Spec> certificates;
}
