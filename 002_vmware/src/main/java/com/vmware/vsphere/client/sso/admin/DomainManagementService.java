/*
 * Service contract for SSO identity sources and domains. It lists them, registers LDAP, local OS
 * and native Active Directory sources, updates them by spec or removes them by name, and tests
 * connectivity with credentials. It also adds external domain certificates and manages the default
 * domains and the logon banner. Every method declares Exception, so callers handle failure on each
 * call.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vise.core.model.service;
import com.vmware.vsphere.client.sso.admin.model.AuthenticationSpec;
import com.vmware.vsphere.client.sso.admin.model.DomainSpec;
import com.vmware.vsphere.client.sso.admin.model.ExternalDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.NativeAdDomainSpec;

import java.util.List;

@service
public interface DomainManagementService {
   List<DomainSpec> getIdentitySources(boolean forceRefresh) throws Exception;

   /**
    * One entry per domain (the identity sources can hold several).
    */
   List<DomainSpec> getDomains() throws Exception;

   void registerLdapDomain(ExternalDomainSpec spec) throws Exception;
   void updateExternalDomain(ExternalDomainSpec spec) throws Exception;
   void updateActiveDirectoryDomain(NativeAdDomainSpec nativeAdDomainSpec) throws Exception;
   void removeDomain(String domainName) throws Exception;
   void probeConnectivity(String domainName,
                          AuthenticationSpec authnSpec) throws Exception;
   void addExternalDomainCertificate(String certificate) throws Exception;
   List<String> getDefaultDomains() throws Exception;
   /**
    * This takes an array while getDefaultDomains returns a List, so a read-then-write round trip
    * needs a conversion.
    */
   void setDefaultDomains(String[] defaultDomains) throws Exception;
   
   void registerLocalOSDomain(String domainName) throws Exception;
   void registerNativeAd(NativeAdDomainSpec nativeAdDomainSpec) throws Exception;

   /**
    * Title, content and checkbox flag each have a setter and a getter, while disableLogonBanner
    * and getLogonBannerStatus act on the banner as a whole.
    */
   void setLogonBannerTitle(String title) throws Exception;
   String getLogonBannerTitle() throws Exception;
   void setLogonBannerContent(String content) throws Exception;
   String getLogonBannerContent() throws Exception;
   void setLogonBannerCheckboxFlag(boolean requiresAcknowledgement) throws Exception;
   boolean getLogonBannerCheckboxFlag() throws Exception;
   void disableLogonBanner() throws Exception;
   boolean getLogonBannerStatus() throws Exception;
}
