/*
 * Spring MVC controller under "/psc" that turns JSON or plain-text HTTP requests into calls on
 * seven SSO admin service objects, with the mapper classes converting request specs into service
 * types and service results back into response specs. Every handler follows the same shape: log
 * the request, call one or more services inside a try block, and on any exception return a map
 * holding only the exception message, almost always with status 500. Writes to the client
 * certificate settings read the whole AuthnPolicy, change one part of it and write the whole
 * policy back. Several write handlers end by calling a read handler, so the response shows the
 * stored state rather than the request. The only mutable state is the system domain name, cached
 * lazily by a synchronized lookup and used to fill in a missing domain when users or groups are
 * created.
 */
package com.vmware.vsphere.client.h5.pscui.controller;

import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vim.binding.sso.admin.ActiveDirectoryJoinInfo;
import com.vmware.vim.binding.sso.admin.AuthnPolicy;
import com.vmware.vim.binding.sso.admin.ClientCertPolicy;
import com.vmware.vim.binding.sso.admin.Group;
import com.vmware.vim.binding.sso.admin.LockoutPolicy;
import com.vmware.vim.binding.sso.admin.PasswordPolicy;
import com.vmware.vim.binding.sso.admin.PersonUser;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.security.certificates.X509Spec;
import com.vmware.vsphere.client.h5.pscui.converter.CacMapper;
import com.vmware.vsphere.client.h5.pscui.converter.IdentitySourceMapper;
import com.vmware.vsphere.client.h5.pscui.converter.LockoutPolicyMapper;
import com.vmware.vsphere.client.h5.pscui.converter.PasswordPolicyMapper;
import com.vmware.vsphere.client.h5.pscui.converter.TokenPolicyMapper;
import com.vmware.vsphere.client.h5.pscui.converter.UserOrGroupSpecMapper;
import com.vmware.vsphere.client.h5.pscui.model.ActiveDirectoryDomainSpec;
import com.vmware.vsphere.client.h5.pscui.model.AuthenticationPolicySpec;
import com.vmware.vsphere.client.h5.pscui.model.CertificateSpec;
import com.vmware.vsphere.client.h5.pscui.model.ClientCertPolicySpec;
import com.vmware.vsphere.client.h5.pscui.model.DefaultProviderSpec;
import com.vmware.vsphere.client.h5.pscui.model.GroupCreateOrUpdateSpec;
import com.vmware.vsphere.client.h5.pscui.model.LdapIdentitySourceSpec;
import com.vmware.vsphere.client.h5.pscui.model.LogonBannerSpec;
import com.vmware.vsphere.client.h5.pscui.model.MemberSearchType;
import com.vmware.vsphere.client.h5.pscui.model.PersonUserSpec;
import com.vmware.vsphere.client.h5.pscui.model.TenantConfigSpec;
import com.vmware.vsphere.client.sso.admin.ConfigurationManagementService;
import com.vmware.vsphere.client.sso.admin.DomainManagementService;
import com.vmware.vsphere.client.sso.admin.LockoutPolicyService;
import com.vmware.vsphere.client.sso.admin.PasswordPolicyService;
import com.vmware.vsphere.client.sso.admin.PrincipalManagementService;
import com.vmware.vsphere.client.sso.admin.SystemManagementService;
import com.vmware.vsphere.client.sso.admin.TokenPolicyService;
import com.vmware.vsphere.client.sso.admin.model.DomainSpec;
import com.vmware.vsphere.client.sso.admin.model.ExternalDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.NativeAdDomainSpec;
import com.vmware.vsphere.client.sso.admin.model.TokenPolicySpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Entry point of HTML5 PSC plugin. Delegates all SSO-related requests from the plugin's UI
 *
 */
@Controller
@RequestMapping("/psc")
public class PscController {
   /**
    * Source and sink of the AuthnPolicy; the cac handlers read it, change the certificate flags,
    * trusted CAs, revocation settings or oids, and write it back through this service.
    */
   private final ConfigurationManagementService configurationManagementService;
   /**
    * Serves identity sources, domains, the default domain list and the logon banner settings, and
    * is also the source for the cached system domain.
    */
   private final DomainManagementService domainManagementService;
   /**
    * Used for every user and group operation: lookup, creation, edits, deletion, membership
    * changes and searches.
    */
   private final PrincipalManagementService principalManagementService;
   /**
    * Password, token and lockout policies each have their own service. Every one is read and
    * written as a whole policy object.
    */
   private final PasswordPolicyService passwordPolicyService;
   private final TokenPolicyService tokenPolicyService;
   private final LockoutPolicyService lockoutPolicyService;
   /**
    * Gives the native domain name and joins or leaves Active Directory.
    */
   private final SystemManagementService systemManagementService;

   /**
    * Null until getSystemDomain finds an identity source whose class is exactly DomainSpec. Once
    * set it is never cleared for the life of this controller, so a later change of the system
    * domain is not picked up.
    */
   private String systemDomain;

   /**
    * The three type strings are compared with LdapIdentitySourceSpec.getType() using equals on the
    * constant, so a null type matches none of them and falls into the native AD branch.
    */
   private static final String AD_OVER_LDAP = "IDENTITY_STORE_TYPE_LDAP_WITH_AD_MAPPING";
   private static final String OPEN_STORE = "IDENTITY_STORE_TYPE_LDAP";
   private static final String LOCALOS = "IDENTITY_STORE_LOCALOS";
   /**
    * Shared by all handlers; most debug calls are wrapped in isDebugEnabled so the message strings
    * are built only when debug logging is on.
    */
   private static final Log _logger = LogFactory.getLog(PscController.class);

   /**
    * No argument is checked for null. A null service shows up only when an endpoint uses it, and
    * the resulting exception is then turned into a 500 response like any other failure.
    */
   public PscController(
            DomainManagementService domainManagementService,
            PrincipalManagementService principalManagementService,
            PasswordPolicyService passwordPolicyService,
            TokenPolicyService tokenPolicyService,
            LockoutPolicyService lockoutPolicyService,
            SystemManagementService systemManagementService,
            ConfigurationManagementService configurationManagementService) {
      this.domainManagementService = domainManagementService;
      this.principalManagementService = principalManagementService;
      this.passwordPolicyService = passwordPolicyService;
      this.tokenPolicyService = tokenPolicyService;
      this.lockoutPolicyService = lockoutPolicyService;
      this.systemManagementService = systemManagementService;
      this.configurationManagementService = configurationManagementService;

   }

   /**
    * Get all the providers registered successfully
    *
    * @return List of providers
    */
   @ResponseBody
   @RequestMapping(
            value = "/providers",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getAllProviders() {
      // Only the service call is inside the try block. The mapping of the result happens
      // afterwards, so an exception thrown by IdentitySourceMapper.map is not turned into the
      // error map and goes on to Spring's own exception handling.
      _logger.debug("GET /pscui/ctrl/psc/providers");
      List<DomainSpec> identitySources;
      try {
         // The false argument matches the one getSystemDomain passes, so both see the same list of
         // identity sources.
         identitySources = domainManagementService.getIdentitySources(false);
      } catch (Exception ex) {
         // The stack trace is logged, but the client gets only ex.getMessage(). For an exception
         // that has no message, the body is {"message": null}.
         _logger.error("Error while getting the providers " + ex.getMessage(), ex); // No I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(IdentitySourceMapper
               .map(identitySources),
               HttpStatus.OK);
   }

   /**
    * Get all domains registered
    *
    * @return List of domains
    */
   @ResponseBody
   @RequestMapping(
            value = "/domains",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getAllDomains() {
      // Same read-and-map pattern as getAllProviders, but the list comes from getDomains instead
      // of getIdentitySources, and both lists go through the same mapper.
      _logger.debug("GET /pscui/ctrl/psc/domains");
      List<DomainSpec> allDomains;
      try {
         allDomains = domainManagementService.getDomains();
      } catch (Exception ex) {
         _logger.error("Error while getting all domains " + ex.getMessage(), ex); // No I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(IdentitySourceMapper.map(allDomains),
               HttpStatus.OK);
   }

   /**
    * Create new Identity source/Provider
    *
    * @param identitySourceSpec LdapIdentitySourceSpec object json string
    * @return 200 OK if successful/500 if unsuccessful
    */
   @RequestMapping(
            value = "/providers",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> createProvider(
            @RequestBody LdapIdentitySourceSpec identitySourceSpec) {
      // Dereferences the request body to read the friendly name, so with debug logging on, a body
      // that deserializes to null fails here, before the try block.
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("POST /psc/providers for", //NOI18N
               identitySourceSpec.getFriendlyName()));
      }

      // The type string picks the registration call. "IDENTITY_STORE_TYPE_LDAP" and
      // "IDENTITY_STORE_TYPE_LDAP_WITH_AD_MAPPING" become an ExternalDomainSpec for
      // registerLdapDomain. "IDENTITY_STORE_LOCALOS" registers a local OS domain. Every other
      // value, including null, is mapped to a NativeAdDomainSpec.
      try {
         // Register provider
         if (AD_OVER_LDAP.equals(identitySourceSpec.getType()) ||
               OPEN_STORE.equals(identitySourceSpec.getType())) {
            ExternalDomainSpec domainSpec = IdentitySourceMapper.map(identitySourceSpec);
            domainManagementService.registerLdapDomain(domainSpec);
         } else if (LOCALOS.equals(identitySourceSpec.getType())) {
            // Only the friendly name is passed, so any other field in the request, such as
            // certificates or password, has no effect for a local OS source.
            domainManagementService.registerLocalOSDomain(identitySourceSpec.getFriendlyName());
         } else {
            // Catch-all branch. Any unrecognized or missing type string is handed to mapNativeAd
            // rather than rejected with a 400.
            NativeAdDomainSpec nativeAdDomainSpec = IdentitySourceMapper.mapNativeAd(
                  identitySourceSpec);
            domainManagementService.registerNativeAd(nativeAdDomainSpec);
         }
      } catch (Exception ex) {
         // The exception is appended with its toString() and the stack trace is not logged, unlike
         // most other handlers in this class.
         _logger.error("Error while adding new Identity Source : " + //NOI18N
                  identitySourceSpec.getName() + ex);
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Happy Case
      identitySourceSpec.setCertificates(null);
      // The certificates are nulled and the password blanked on the request object itself before
      // it is echoed back, so the credentials and certificate data sent in the request do not
      // appear in the 200 response.
      identitySourceSpec.setPassword("");

      // The response is the scrubbed request spec, not a re-read of the registered provider, so
      // values the service may have changed or defaulted are not shown.
      return new ResponseEntity<LdapIdentitySourceSpec>(identitySourceSpec, HttpStatus.OK);
   }

   /**
    * This operation handles the update of the provider
    *
    * @param identitySourceSpec provider to update
    * @return the updated spec without certificates and password
    */
   @RequestMapping(
            value = "/providers/update",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.PUT)
   public ResponseEntity<?> updateProvider(
            @RequestBody LdapIdentitySourceSpec identitySourceSpec) {
      // Same logging, scrubbing and echo pattern as createProvider. Only the update calls differ.
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("PUT /psc/providers/update for", //NOI18N
               identitySourceSpec.getFriendlyName()));
      }

      try {
         // Only the two LDAP type strings go to updateExternalDomain. "IDENTITY_STORE_LOCALOS",
         // null and every other type go to updateActiveDirectoryDomain, because this method has no
         // separate local OS branch.
         if (AD_OVER_LDAP.equals(identitySourceSpec.getType()) ||
               OPEN_STORE.equals(identitySourceSpec.getType())) {
            ExternalDomainSpec domainSpec = IdentitySourceMapper.map(identitySourceSpec);
            domainManagementService.updateExternalDomain(domainSpec);
         } else {
            NativeAdDomainSpec nativeAdDomainSpec = IdentitySourceMapper.mapNativeAd(
                  identitySourceSpec);
            domainManagementService.updateActiveDirectoryDomain(nativeAdDomainSpec);
         }
      } catch (Exception ex) {
         _logger.error("Error while updating the provider : " + //NOI18N
                  identitySourceSpec.getFriendlyName() + ex.getMessage(), ex);
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Happy case
      identitySourceSpec.setCertificates(null);
      // As in createProvider, certificates and password are stripped from the echoed spec before
      // it is returned.
      identitySourceSpec.setPassword("");

      return new ResponseEntity<LdapIdentitySourceSpec>(identitySourceSpec, HttpStatus.OK);
   }

   /**
    * Delete providers
    *
    * @param providerName
    * @return 200 OK if successful/500 on failure
    */
   @RequestMapping(
            value = "/providers",
            method = RequestMethod.DELETE)
   public ResponseEntity<?> deleteProvider(
            @RequestParam(value = "provider", required = true) String
                     providerName) {
      // Spring rejects a request without the "provider" parameter before this method runs, because
      // the parameter is required, so providerName is non-null here.
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("DELETE /psc/providers/?provider=", //NOI18N
               providerName));
      }

      try {
         // The provider is removed by the same name the client sent. No lookup or existence check
         // is made here, so an unknown name is reported only through whatever exception
         // removeDomain throws.
         domainManagementService.removeDomain(providerName);
      } catch (Exception ex) {
         _logger
                  .error("Error while deleting the provider " + providerName + ex.getMessage(), ex); // NO
                                                                                                     // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Success returns 200 with an empty body.
      return new ResponseEntity<Object>(HttpStatus.OK);
   }

   /**
    * Get the provider which is set as default
    *
    * @return DefaultProviderSpec object containing default Identity source
    */
   @RequestMapping(
            value = "/defaultprovider",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getDefaultProvider() {
      _logger.debug("GET /pscui/ctrl/psc/defaultprovider");

      List<String> defaultProviders;
      try {
         // The service returns a list of names, which may hold more than one entry even though the
         // setter below always writes exactly one.
         defaultProviders = domainManagementService.getDefaultDomains();
      } catch (Exception ex) {
         _logger.error("Error while getting the default providers " + ex); // No I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Mapping is outside the try block. defaultIdentityMap shapes the name list into the
      // response object for the UI.
      return new ResponseEntity<>(IdentitySourceMapper.defaultIdentityMap(defaultProviders),
               HttpStatus.OK);
   }

   /**
    * Set the provider as default
    *
    * @param defaultProvider object with default Identity source name
    * @return 200 OK if successful/500 on failure
    */
   @RequestMapping(
            value = "/defaultprovider",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.PUT)
   public ResponseEntity<?> setDefaultProvider(
            @RequestBody DefaultProviderSpec defaultProvider) {
      try {
         // The single name is wrapped in a one-element array, so the call replaces the whole
         // default list. For example, stored ["a", "b"] and a request for "c" leave ["c"]. A
         // missing field sends an array holding one null.
         domainManagementService.setDefaultDomains(new String[] { defaultProvider
                  .getDefaultProvider() });
      } catch (Exception ex) {
         _logger.error("Error while setting default provider : " + ex); // No I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // The 200 response has no body, so the client has to call GET /defaultprovider again to see
      // the stored value.
      return new ResponseEntity<>(HttpStatus.OK);
   }

   /**
    * Get the Native domain set
    *
    * @return name of the native domain
    */
   @RequestMapping(
            value = "/nativedomain",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getNativeAD() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /pscui/ctrl/psc/nativedomain");
      }

      String nativeDomain;
      try {
         // The plain domain name string becomes the whole response body.
         nativeDomain = systemManagementService.getDomainName();
      } catch (Exception ex) {
         _logger.error("Error while getting the native domain " + ex); // No I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(nativeDomain, HttpStatus.OK);
   }

   /**
    * Join Active Directory
    *
    * @param activeDirectoryDomainSpec
    * @return 200 OK if successful/500 on failure
    */
   @RequestMapping(
            value = "/ad/join",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> joinActiveDirectory(
            @RequestBody ActiveDirectoryDomainSpec activeDirectoryDomainSpec) {
      // Logs only the AD domain name; the username and password in the spec are never logged.
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("POST /pscui/ctrl/psc/ad/join: ", //NOI18N
               activeDirectoryDomainSpec.getAdDomain()));
      }

      try {
         // Arguments go in the order domain, organizational unit, username, password, taken field
         // by field from the request.
         systemManagementService.joinActiveDirectory(activeDirectoryDomainSpec.getAdDomain(),
                  activeDirectoryDomainSpec.getOuUnit(),
                  activeDirectoryDomainSpec.getUsername(),
                  activeDirectoryDomainSpec.getPassword());
      } catch (Exception ex) {
         _logger.error("Error while Joining Active Directory : " + ex); // No I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // The response is built from the request spec by the mapper, not from a fresh status read. A
      // client that needs the join state as stored should call GET /activedirectory.
      return new ResponseEntity<>(IdentitySourceMapper
               .map(activeDirectoryDomainSpec), HttpStatus.OK);
   }

   /**
    * Leave Active Directory
    *
    * @param activeDirectoryDomainSpec
    * @return 200 OK if successful/500 on failure
    */
   @RequestMapping(
            value = "/ad/leave",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> leaveActiveDirectory(
            @RequestBody ActiveDirectoryDomainSpec activeDirectoryDomainSpec) {
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("POST /pscui/ctrl/ad/leave: ", //NOI18N
               activeDirectoryDomainSpec.getAdDomain()));
      }

      try {
         // Only the credentials are passed. The domain in the request body appears only in the
         // debug log line above.
         systemManagementService.leaveActiveDirectory(activeDirectoryDomainSpec.getUsername(),
                  activeDirectoryDomainSpec.getPassword());
      } catch (Exception ex) {
         _logger.error("Error while leaving Active Directory : " + ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(HttpStatus.OK);
   }

   /**
    * Get active directory status
    *
    * @return ActiveDirectorySpec object
    */
   @ResponseBody
   @RequestMapping(
            value = "/activedirectory",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getActiveDirectoryInfo() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /pscui/ctrl/psc/activedirectory");
      }

      ActiveDirectoryJoinInfo activeDirectoryJoinInfo;
      try {
         // The join information comes back as a binding type and is converted by
         // IdentitySourceMapper.map after the try block.
         activeDirectoryJoinInfo = systemManagementService.getActiveDirectoryInfo();
      } catch (Exception ex) {
         _logger.error("Error while Fetching the Active Directory Status " + ex.getMessage(), ex); // No
                                                                                                   // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
      return new ResponseEntity<>(IdentitySourceMapper.map(activeDirectoryJoinInfo),
               HttpStatus.OK);
   }

   /**
    * Update Password Policy
    *
    * @param tenantConfigSpec object holding the password policy
    * @return 200 - OK if successful/500 if unsuccesful
    */
   @RequestMapping(
            value = "/passwordpolicy",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.PUT)
   public ResponseEntity<?> updatePasswordPolicy(@RequestBody
      TenantConfigSpec tenantConfigSpec) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("PUT /pscui/ctrl/psc/passwordpolicy"); // NO I18N
      }

      try {
         // Both mapping and update are inside the try block, so a mapping failure, such as a body
         // without a password policy, also yields the 500 message map.
         PasswordPolicy passwordPolicy = PasswordPolicyMapper
                  .map(tenantConfigSpec.getPasswordPolicy());
         passwordPolicyService.updatePasswordPolicy(passwordPolicy);
      } catch (Exception ex) {
         _logger.error("Error while updating the PasswordPolicy " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Echoes the request body as sent, not the policy as stored after the update.
      return new ResponseEntity<>(tenantConfigSpec, HttpStatus.OK);
   }

   /**
    * Get Password Policy
    *
    * @return PasswordPolicySpec object
    */
   @ResponseBody
   @RequestMapping(
            value = "/passwordpolicy",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getPasswordPolicy() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /pscui/ctrl/psc/passwordpolicy"); // NO I18N
      }

      PasswordPolicy passwordPolicy;
      try {
         // The policy is read as the service type and mapped for the UI after the try block, so
         // mapping errors are not caught here.
         passwordPolicy = passwordPolicyService.getPasswordPolicy();
      } catch (Exception ex) {
         _logger.error("Error while getting the password policy information " + ex.getMessage(),
                  ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
      return new ResponseEntity<>(PasswordPolicyMapper.map(passwordPolicy), HttpStatus.OK);
   }

   /**
    * Get token policy
    *
    * @return TokenPolicySpec object
    */
   @ResponseBody
   @RequestMapping(
            value = "/tokenpolicy",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getTokenPolicy() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /pscui/ctrl/psc/tokenpolicy"); // NO I18N
      }

      TokenPolicySpec tokenPolicySpec;
      try {
         // Unlike the password and lockout services, the token service already returns a
         // TokenPolicySpec, which TokenPolicyMapper then converts for the response.
         tokenPolicySpec = tokenPolicyService.getTokenPolicy();
      } catch (Exception ex) {
         _logger.error("Error while getting the token policy information " + ex.getMessage(),
                  ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
      return new ResponseEntity<>(TokenPolicyMapper.map(tokenPolicySpec),
               HttpStatus.OK);
   }

   /**
    * Update Token Policy
    *
    * @param tenantConfigSpec object holding the token policy
    * @return 200 - OK if successful/500 if unsuccesful
    */
   @RequestMapping(
            value = "/tokenpolicy",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.PUT)
   public ResponseEntity<?> updateTokenPolicy(
            @RequestBody TenantConfigSpec tenantConfigSpec) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("PUT /pscui/ctrl/psc/tokenpolicy"); // NO I18N
      }

      try {
         // TokenPolicyMapper is used in the other direction here, from the UI's token policy to
         // the service's TokenPolicySpec.
         TokenPolicySpec tokenPolicy = TokenPolicyMapper.map(tenantConfigSpec.getTokenPolicy());
         tokenPolicyService.updateTokenPolicy(tokenPolicy);
      } catch (Exception ex) {
         _logger.error("Error while updating the TokenPolicy " + ex.getMessage(), ex); // NO
                                                                                         // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // As with the other policy updates, the response repeats the request rather than re-reading
      // the stored policy.
      return new ResponseEntity<>(tenantConfigSpec, HttpStatus.OK);
   }

   /**
    * Get LockOut Policy
    *
    * @return LockOutPolicySpec object
    */
   @ResponseBody
   @RequestMapping(
            value = "/lockoutpolicy",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getLockOutPolicy() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /pscui/ctrl/psc/lockoutpolicy"); // NO I18N
      }

      LockoutPolicy lockoutPolicySpec;
      try {
         // Read first, then mapped outside the try block, the same as getPasswordPolicy.
         lockoutPolicySpec = lockoutPolicyService.getLockoutPolicy();
      } catch (Exception ex) {
         _logger.error("Error while getting the lockout policy information " + ex.getMessage(),
                  ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
      return new ResponseEntity<>(LockoutPolicyMapper.map(lockoutPolicySpec), HttpStatus.OK);
   }

   /**
    * Update LockOut Policy
    *
    * @param tenantConfigSpec object holding the lockout policy
    * @return 200 - OK if successful/500 if unsuccesful
    */
   @RequestMapping(
            value = "/lockoutpolicy",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.PUT)
   public ResponseEntity<?> updateLockoutPolicy(
            @RequestBody TenantConfigSpec tenantConfigSpec) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("PUT /pscui/ctrl/psc/lockoutpolicy"); // NO I18N
      }

      try {
         // The lockout part of the shared TenantConfigSpec is mapped and sent to the service. Any
         // other policies in the same body are ignored by this endpoint.
         LockoutPolicy lockoutPolicy = LockoutPolicyMapper
                  .map(tenantConfigSpec.getLockoutPolicy());
         lockoutPolicyService.updateLockoutPolicy(lockoutPolicy);
      } catch (Exception ex) {
         _logger.error("Error while updating the TokenPolicy " + ex.getMessage(), ex); // NO
                                                                                         // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Echoes the whole TenantConfigSpec, including any sections this handler did not apply.
      return new ResponseEntity<>(tenantConfigSpec, HttpStatus.OK);
   }

   /**
    * Get the logon banner status, title and content.
    *
    * @return LogonBannerSpec
    */
   @RequestMapping(
            value = "/logonbanner",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getLogonBannerData() {
      _logger.debug("GET /pscui/ctrl/psc/logonbanner"); // NO I18N

      // The spec is built from four separate service reads. If any read fails, the partly filled
      // spec is discarded and only the error map is returned.
      LogonBannerSpec logonBannerSpec = new LogonBannerSpec();
      try {
         logonBannerSpec.setLogonBannerStatus(domainManagementService.getLogonBannerStatus());
         logonBannerSpec.setLogonBannerCheckboxFlag(domainManagementService
                  .getLogonBannerCheckboxFlag());
         logonBannerSpec.setLogonBannerTitle(domainManagementService.getLogonBannerTitle());
         logonBannerSpec.setLogonBannerContent(domainManagementService.getLogonBannerContent());
      } catch (Exception ex) {
         _logger.error("Error while getting logon banner data " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(logonBannerSpec, HttpStatus.OK);
   }

   /**
    * Set the logon banner data
    *
    * @param logonBannerSpec object
    * @return the current logon banner data if successful/500 if unsuccesful
    */
   @RequestMapping(
            value = "/logonbanner",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> setLogonBannerData(
            @RequestBody LogonBannerSpec logonBannerSpec) {
      // The request body is not logged; only the endpoint is.
      _logger.debug("POST /pscui/ctrl/psc/logonbanner"); // NO I18N

      try {
         // A false status calls only disableLogonBanner, and the checkbox flag, title and content
         // in the request are ignored. A true status writes those three values and makes no
         // separate enable call here.
         if (!logonBannerSpec.getLogonBannerStatus()) {
            domainManagementService.disableLogonBanner();
         } else {
            // The three setters run in order: checkbox, title, content. A failure in a later one
            // leaves the earlier ones already applied, and the client still gets a 500.
            domainManagementService.setLogonBannerCheckboxFlag(logonBannerSpec
                     .getLogonBannerCheckboxFlag());
            domainManagementService.setLogonBannerTitle(logonBannerSpec.getLogonBannerTitle());
            domainManagementService.setLogonBannerContent(logonBannerSpec.getLogonBannerContent());
         }
      } catch (Exception ex) {
         _logger.error("Error while getting logon banner data " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Re-reads all four banner values so the response shows stored state. Its status comes from
      // that read, so a failed re-read returns 500 even though the write succeeded.
      return this.getLogonBannerData();
   }

   // CAC related endpoints

   /**
    * Get the Authentication policy status - enabled or disabled
    *
    * @return AuthenticationPolicySpec
    */
   @RequestMapping(
            value = "/cac/status",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getAuthenticationStatus() {
      _logger.debug("GET /pscui/ctrl/psc/cac/status"); // NO I18N

      // Each flag comes from its own getAuthnPolicy call, three reads in total, so the flags are
      // not taken from one snapshot of the policy.
      AuthenticationPolicySpec authenticationPolicySpec = new AuthenticationPolicySpec();

      try {
         authenticationPolicySpec.setCertAuthEnabled(configurationManagementService.getAuthnPolicy()
                  .isCertAuthEnabled());
         authenticationPolicySpec.setPasswordAuthnEnabled(configurationManagementService
                  .getAuthnPolicy().isPasswordAuthnEnabled());
         authenticationPolicySpec.setWindowsAuthEnabled(configurationManagementService
                  .getAuthnPolicy().isWindowsAuthEnabled());
      } catch (Exception ex) {
         _logger.error("Error getting Authentication policy status " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(authenticationPolicySpec, HttpStatus.OK);
   }

   /**
    * Set the Authorization status - Enabled or disabled
    *
    * @return AuthenticationPolicySpec
    */
   @RequestMapping(
            value = "/cac/status",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> setAuthenticationStatus(@RequestBody
      AuthenticationPolicySpec authenticationPolicySpec) {
      _logger.debug("POST /pscui/ctrl/psc/cac/status"); // NO I18N

      try {
         // Read-modify-write. The current policy is fetched, its three authentication flags are
         // overwritten from the request, and the whole object is written back, so its other parts,
         // such as the client certificate policy, are kept as they were read.
         AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
         authnPolicy.setCertAuthEnabled(authenticationPolicySpec.getCertAuthEnabled());
         authnPolicy.setPasswordAuthnEnabled(authenticationPolicySpec.getPasswordAuthnEnabled());
         authnPolicy.setWindowsAuthEnabled(authenticationPolicySpec.getWindowsAuthEnabled());
         configurationManagementService.setAuthnPolicy(authnPolicy);
      } catch (Exception ex) {
         _logger.error("Error setting Authentication policy status " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // The response repeats the request spec, not a re-read of the stored flags.
      return new ResponseEntity<>(authenticationPolicySpec, HttpStatus.OK);
   }

   /**
    * Get the trusted CA certs in certificate format for display in the UI
    *
    * @return X509Spec[]
    */
   @RequestMapping(
            value = "/cac/cacerts",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getTrustedCacCerts() {
      _logger.debug("GET /pscui/ctrl/psc/cac/cacerts"); // NO I18N

      X509Spec[] cas;

      try {
         // getTrustedCas logs and swallows its own failures and returns null, so a failed read
         // reaches CacMapper as null rather than landing in this catch block.
         cas = CacMapper.getTrustedCasInCertificateFormat(getTrustedCas());
      } catch (Exception ex) {
         _logger.error("Error getting trusted ca certs " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(cas, HttpStatus.OK);
   }

   /**
    * Add a new Trusted CA
    *
    * @param certSpec certificate to add
    * @return the trusted CA certs after the addition
    */
   @RequestMapping(
            value = "/cac/cacerts",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> addTrustedCa(@RequestBody
      CertificateSpec certSpec) {
      // The certificate text is taken as sent and is not parsed or checked here; any check happens
      // only in the service when the policy is written.
      _logger.debug("POST /pscui/ctrl/psc/cac/cacerts"); // NO I18N

      String trustedCa = certSpec.getCertificate();
      // The stored CAs are read inside the try block, so a failed read is reported as an error
      // rather than taken as an empty list.
      String[] trustedCas;

      try {
         // Reads the current list from a fresh policy. A null or empty array is treated as "no CAs
         // yet" below.
         trustedCas = configurationManagementService.getAuthnPolicy().getClientCertPolicy()
                  .getTrustedCAs();
         List<String> trustedCaList = null;
         // Appends the new certificate without checking for duplicates. For example, stored [A, B]
         // plus C gives [A, B, C], stored null or [] plus C gives [C], and stored [A, B] plus A
         // gives [A, B, A].
         if (trustedCas == null || trustedCas.length == 0) {
            trustedCas = new String[] {trustedCa};
         } else {
            trustedCaList = new ArrayList<>(Arrays.asList(trustedCas));
            trustedCaList.add(trustedCa);
            trustedCas = trustedCaList.toArray(new String[trustedCaList.size()]);
         }

         // The policy is fetched a second time for the write. The array computed from the first
         // read is set on this second copy's client certificate policy, and the whole policy is
         // written back.
         AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
         ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
         clientCertPolicy.setTrustedCAs(trustedCas);
         authnPolicy.setClientCertPolicy(clientCertPolicy);
         configurationManagementService.setAuthnPolicy(authnPolicy);
      } catch (Exception ex) {
         // When the exception wraps another, the inner exception's message is logged and returned,
         // so a service error wrapped in another exception reaches the UI with its own text. The
         // full exception with stack trace is logged either way.
         if (ex.getCause() != null) {
            _logger.error("Error adding trusted ca certs " + ex.getCause().getMessage(), ex); // NO
                                                                                              // I18N
            return createErrorResponseEntity(ex.getCause().getMessage(),
                     HttpStatus.INTERNAL_SERVER_ERROR);
         } else {
            _logger.error("Error adding trusted ca certs " + ex.getMessage(), ex); // NO I18N
            return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
         }
      }

      // Returns the list as now stored, in certificate form, through the GET handler. Its status
      // decides the final response.
      return getTrustedCacCerts();
   }

   /**
    * Delete a trusted CA
    *
    * @param certSpec certificate to remove
    * @return the trusted CA certs after the removal
    */
   @RequestMapping(
            value = "/cac/cacerts",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.DELETE)
   public ResponseEntity<?> deleteTrustedCa(@RequestBody
      CertificateSpec certSpec) {
      _logger.debug("DELETE /pscui/ctrl/psc/cac/cacerts"); // NO I18N

      try {
         // Because getTrustedCas returns null on a read failure, a failed read and an empty list
         // both end in the IllegalArgumentException below.
         String[] trustedCas = getTrustedCas();
         String cacert = certSpec.getCertificate();

         // Rejected when nothing is stored or the request has no certificate text. The thrown
         // exception is caught just below, so the client gets a 500 with this message, not a 400.
         if (trustedCas == null || trustedCas.length == 0 || cacert == null) {
            throw new IllegalArgumentException(
                     "Either no trusted CAs exist or provided arguments are not valid");
         }

         // The updated array returned by the mapper replaces the stored list in the write below.
         trustedCas = CacMapper.removeCertificate(trustedCas, cacert);

         // Same write sequence as addTrustedCa: fetch the policy again, set the new array on its
         // client certificate policy, and write the whole policy back.
         AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
         ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
         clientCertPolicy.setTrustedCAs(trustedCas);
         authnPolicy.setClientCertPolicy(clientCertPolicy);
         configurationManagementService.setAuthnPolicy(authnPolicy);
      } catch (Exception ex) {
         _logger.error("Error deleting trusted ca certs " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Responds with the refreshed certificate list through the GET handler.
      return getTrustedCacCerts();
   }

   /**
    * Get a status of Revocation enabled
    *
    * @return ClientCertPolicySpec
    */
   @RequestMapping(
            value = "/cac/revocationstatus",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getRevocationStatus() {
      _logger.debug("GET /pscui/ctrl/psc/cac/revocationstatus"); // NO I18N

      ClientCertPolicySpec clientCertPolicySpec;
      try {
         // Only the client certificate part of the policy is read, and it is converted into the UI
         // spec inside the try block.
         ClientCertPolicy clientCertPolicy = configurationManagementService
                  .getAuthnPolicy().getClientCertPolicy();
         clientCertPolicySpec = CacMapper.map(clientCertPolicy);
      } catch (Exception ex) {
         _logger.error("Error getting cac revocation status " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(clientCertPolicySpec, HttpStatus.OK);
   }

   /**
    * Set revocation status enabled
    *
    * @param clientCertPolicySpec
    * @return ClientCertPolicySpec
    */
   @RequestMapping(
            value = "/cac/revocationstatus",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> setRevocationStatus(
            @RequestBody ClientCertPolicySpec clientCertPolicySpec) {
      _logger.debug("POST /pscui/ctrl/psc/cac/revocationstatus"); // NO I18N

      try {
         // The client certificate policy object is taken from the fetched AuthnPolicy and kept
         // referenced by it.
         AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
         ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
         // Any return value is ignored, so the new revocation settings reach setAuthnPolicy only
         // through the clientCertPolicy object that authnPolicy already holds.
         CacMapper.map(clientCertPolicySpec, clientCertPolicy);
         configurationManagementService.setAuthnPolicy(authnPolicy);
      } catch (Exception ex) {
         _logger.error("Error setting cac revocation status " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Echoes the request spec rather than re-reading the stored revocation settings.
      return new ResponseEntity<>(clientCertPolicySpec, HttpStatus.OK);
   }

   /**
    * Get certificate policy oids
    *
    * @return String[]
    */
   @RequestMapping(
            value = "/cac/oid",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getCertPolicyOid() {
      _logger.debug("GET /pscui/ctrl/psc/cac/oid"); // NO I18N

      String[] oids = null;
      try {
         ClientCertPolicy clientCertPolicy = configurationManagementService
                  .getAuthnPolicy().getClientCertPolicy();
         // A null oid array is replaced by an empty one, so the JSON body is always an array,
         // never null.
         oids = clientCertPolicy.getOids();
         oids = oids == null ? new String[] {} : oids;
      } catch (Exception ex) {
         _logger.error("Error getting cac ceritificate policy oids " + ex.getMessage(), ex); // NO I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      return new ResponseEntity<>(oids, HttpStatus.OK);
   }

   /**
    * Add a certificate policy oid
    *
    * @param oid
    * @return String[]
    */
   @RequestMapping(
            value = "/cac/oid",
            consumes = MediaType.TEXT_PLAIN_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> setCertPolicyOid(@RequestBody String oid) {
      // The oid is the raw text/plain request body, taken as sent with no trimming or format
      // check.
      _logger.debug("POST /pscui/ctrl/psc/cac/oid"); // NO I18N

      String[] oids = null;

      try {
         AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
         ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
         oids = clientCertPolicy.getOids();

         List<String> oidList = null;

         // No duplicate check. For example, stored ["1.2"] plus "1.3" gives ["1.2", "1.3"], stored
         // null or [] gives ["1.3"], and adding "1.2" again gives ["1.2", "1.2"].
         if (oids == null || oids.length == 0) {
            oids = new String[1];
            oids[0] = oid;
         } else {
            oidList = new ArrayList<>(Arrays.asList(oids));
            oidList.add(oid);
            oids = oidList.toArray(new String[oidList.size()]);
         }

         // Setting the same client certificate policy object back on authnPolicy before the write
         // keeps the change attached even if the getter returned a detached copy.
         clientCertPolicy.setOids(oids);
         authnPolicy.setClientCertPolicy(clientCertPolicy);
         configurationManagementService.setAuthnPolicy(authnPolicy);
      } catch (Exception ex) {
         _logger.error("Error adding cac ceritificate policy oids " + ex.getMessage(), ex); // NO
                                                                                             // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Returns the locally built array, not a re-read of the stored policy.
      return new ResponseEntity<>(oids, HttpStatus.OK);
   }

   /**
    * Delete certificate policy oid
    *
    * @param oid
    * @return String[]
    */
   @RequestMapping(
            value = "/cac/oid",
            consumes = MediaType.TEXT_PLAIN_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.DELETE)
   public ResponseEntity<?> deleteCertPolicyOid(@RequestBody String oid) {
      // Like the add handler, the oid to remove is the raw text/plain body.
      if (_logger.isDebugEnabled()) {
         _logger.debug("DELETE /pscui/ctrl/psc/cac/oid");
      }

      String[] oids = null;

      try {
         AuthnPolicy authnPolicy = configurationManagementService.getAuthnPolicy();
         ClientCertPolicy clientCertPolicy = authnPolicy.getClientCertPolicy();
         oids = clientCertPolicy.getOids();
         // A null array is treated as empty, so removing from a policy without oids writes back an
         // empty array instead of failing.
         oids = oids == null ? new String[] {} : oids;

         // Removal matches the request text as sent, or else its trimmed form, and, as
         // List.remove(Object) does, drops only the first equal entry. Later duplicates stay in
         // the list.
         List<String> oidsList = new ArrayList<>(Arrays.asList(oids));
         if (!oidsList.remove(oid)) {
            oidsList.remove(oid.trim());
         }
         // When no entry matches, the array is unchanged but is still written back through
         // setAuthnPolicy below.
         oids = oidsList.toArray(new String[oidsList.size()]);

         clientCertPolicy.setOids(oids);
         authnPolicy.setClientCertPolicy(clientCertPolicy);
         configurationManagementService.setAuthnPolicy(authnPolicy);
      } catch (Exception ex) {
         _logger.error("Error deleting cac ceritificate policy oids " + ex.getMessage(), ex); // NO
                                                                                               // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Returns the array as written, which the UI can use as the new list without another GET.
      return new ResponseEntity<>(oids, HttpStatus.OK);
   }

   /**
    * Get one User
    *
    * @param userName User Name
    * @return PersonUserSpec object
    */
   @RequestMapping(
            value = "/tenant/user",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getUserByName(
            @RequestParam(value = "username", required = true) String userName) {

      // The username comes from a required query parameter, so Spring answers a missing parameter
      // with 400 before this runs.
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("GET /psc/user?username=", userName)); //NOI18N
      }

      try {
         PersonUser user = principalManagementService.findUserAccount(userName);
         // A null result is treated as "not found" and answered with 400 and "User not found", not
         // 404.
         if (user == null) {
            return createErrorResponseEntity("User not found", HttpStatus.BAD_REQUEST); // NO
                                                                                         // I18N
         }
         // Only a found user reaches the mapper, so the response spec always describes an existing
         // account.
         return new ResponseEntity<>(UserOrGroupSpecMapper.map(user), HttpStatus.OK);
      } catch (Exception ex) {
         _logger.error("Error while getting the details of user:" + userName, ex); // NO
                                                                                   // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Add new User
    *
    * @param userSpec
    * @return the created user
    */
   @RequestMapping(
            value = "/tenant/user",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> addUser(@RequestBody PersonUserSpec userSpec) {
      // The debug line reads the name from the body, so it runs before any of the checks in the
      // try block.
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("POST /psc/tenant/user for", //NOI18N
               userSpec.getName()));
      }

      try {
         // A request without a domain gets the cached system domain. If that lookup has failed,
         // getSystemDomain returns null and the domain stays null.
         if (userSpec.getDomain() == null) {
            userSpec.setDomain(this.getSystemDomain());
         }

         // The password is optional. It stays null when the request has no password details.
         String password = null;
         if (userSpec.getPasswordDetails() != null) {
            password = userSpec.getPasswordDetails().getPassword();
         }

         // Only the details part of the mapped PersonUser is passed to createUser. The name is
         // taken straight from the spec.
         PersonUser user = UserOrGroupSpecMapper.map(userSpec);
         principalManagementService.createUser(userSpec.getName(), user.getDetails(),
                  password);
         // The created account is read back by the name the mapper builds from the mapped user's
         // id, so the response shows the stored user rather than the request.
         user = principalManagementService.findUserAccount(UserOrGroupSpecMapper.map(user
                  .getId()));
         return new ResponseEntity<>(UserOrGroupSpecMapper.map(user), HttpStatus.OK);
      } catch (Exception ex) {
         _logger.error("Error while creating the user: " + userSpec.getName(), ex); // NO
                                                                                   // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Update an existing user
    *
    * @param userName
    * @param userSpec
    * @param tenant
    *           - current logged in tenant/domain
    * @return Updated PersonUserSpec object
    */
   @RequestMapping(
            value = "/tenant/user/{username:.+}",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.PUT)
   public ResponseEntity<?> updateUser(
            @PathVariable("username") String userName,
            @RequestBody PersonUserSpec userSpec,
            @RequestParam(value = "tenant", required = false) String tenant) {
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("PUT /psc/tenant/user/username=", userName)); //NOI18N
      }

      try {
         // The new password is read the same way on both paths below and stays null when the
         // request has no password details.
         String newPassword = null;

         if (userSpec.getPasswordDetails() != null) {
            newPassword = userSpec.getPasswordDetails().getPassword();
         }

         // Self-edit path. It uses the name inside the request body, not the path variable, and
         // needs the old password as well as the new one. It returns without reaching the admin
         // update below.
         if (userSpec.isEditOwnDetails()) {
            String oldPassword = null;
            if (userSpec.getPasswordDetails() != null) {
               oldPassword = userSpec.getPasswordDetails().getOldPassword();
            }

            principalManagementService.editUserOwnDetails(
                     UserOrGroupSpecMapper.map(userSpec.getDetails()), newPassword,
                     userSpec.getName(), oldPassword);

            // Do not send the password details back
            userSpec.setPasswordDetails(null);

            return new ResponseEntity<PersonUserSpec>(userSpec, HttpStatus.OK);
         }

         // Admin path. The account is looked up by the name in the URL, and a missing account is
         // answered with 400.
         PersonUser existingUser = principalManagementService.findUserAccount(userName);
         if (existingUser == null) {
            return createErrorResponseEntity("User not found", HttpStatus.BAD_REQUEST); // NO
                                                                                         // I18N
         }
         PersonUser updatedUser = UserOrGroupSpecMapper.map(userSpec);
         // The tenant query parameter is optional and goes to editUser as is, so it may be null.
         // newPassword is null when no password change was requested.
         principalManagementService
                  .editUser(tenant, existingUser.getId().getName(), updatedUser
                           .getDetails(), newPassword);
         // The enabled state is changed only when it differs. For example, existing disabled=true
         // and requested disabled=false gives enableUser(id, true), and equal flags make no call.
         if (existingUser.isDisabled() != updatedUser.isDisabled()) {
            principalManagementService.enableUser(existingUser.getId(), !updatedUser
                     .isDisabled());
         }
         // Only the locked-to-unlocked change makes a call. A request that sets locked=true on an
         // unlocked user is not applied by this method.
         if (existingUser.isLocked() && !updatedUser.isLocked()) {
            principalManagementService.unlockUser(existingUser.getId());
         }

         // Re-reads the account after all the changes so the response shows the stored state.
         updatedUser = principalManagementService.findUserAccount(userName);

         return new ResponseEntity<>(UserOrGroupSpecMapper.map(updatedUser), HttpStatus.OK);
      } catch (Exception ex) {
         _logger.error("Error while updating the user: " + userSpec.getName(), ex); // NO
                                                                                   // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Delete User
    *
    * @param deleteUserSpec
    * @return 200 OK If successful/500
    */
   @RequestMapping(
            value = "/tenant/user",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.DELETE)
   public ResponseEntity<?> deleteUser(@RequestBody PersonUserSpec deleteUserSpec) {
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("DELETE /psc/tenant/user:",
                  deleteUserSpec.getName()));
      }

      try {
         // Only the name field of the body is used. It is mapped to a PrincipalId, and
         // deletePrincipal is the same call deleteGroup uses.
         PrincipalId userid = UserOrGroupSpecMapper.map(deleteUserSpec.getName());
         principalManagementService.deletePrincipal(userid);
      } catch (Exception ex) {
         _logger.error("Error while deleting the user:" + deleteUserSpec.getName(), ex); // NO
                                                                                         // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Success returns 200 with an empty body.
      return new ResponseEntity<Object>(HttpStatus.OK);
   }

   /**
    * Get one group
    *
    * @param groupName
    * @return GroupSpec object
    */
   @RequestMapping(
            value = "/tenant/group/{groupname:.+}",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getGroupByName(
            @PathVariable("groupname") String groupName) {

      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("GET /psc/group/") + groupName); //NOI18N
      }

      try {
         // A null result is turned into 400 "Group not found". This method is also the final step
         // of addGroup and updateGroup, so those endpoints share this 400 case.
         Group group = principalManagementService.findGroupAccount(groupName);

         if (group == null) {
            return createErrorResponseEntity("Group not found", HttpStatus.BAD_REQUEST); // NO
                                                                                         // I18N
         }

         return new ResponseEntity<>(UserOrGroupSpecMapper.map(group), HttpStatus.OK);
      } catch (Exception ex) {
         _logger.error("Error while getting details of group:" + groupName, ex); // NO
                                                                                 // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Create a new group and add the provided user and groups to that
    *
    * @param groupCreateOrUpdateSpec
    * @return the newly created group
    */
   @RequestMapping(
            value = "/tenant/group",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.POST)
   public ResponseEntity<?> addGroup(
            @RequestBody GroupCreateOrUpdateSpec groupCreateOrUpdateSpec) {
      // This and the domain defaulting and mapping below run outside any try block, so a body
      // without a group makes the exception escape to Spring's default handling instead of
      // producing the message map.
      String groupName = groupCreateOrUpdateSpec.getGroup().getName();

      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("POST /psc/tenant/group for ", //NOI18n
               groupName));
      }

      // A group without a domain gets the cached system domain, which is null if that lookup
      // failed.
      if (groupCreateOrUpdateSpec.getGroup().getDomain() == null) {
         groupCreateOrUpdateSpec.getGroup().setDomain(this.getSystemDomain());
      }

      // Maps the group before creation; its details are sent to createGroup and its id is used at
      // the end to read the group back.
      Group group = UserOrGroupSpecMapper.map(groupCreateOrUpdateSpec.getGroup());
      try {
         // Create the specified group
         principalManagementService.createGroup(groupName, group.getDetails());
      } catch (Exception ex) {
         // Failed to create group
         _logger.error("Error while creating the group:" + groupName, ex); // NO
                                                                           // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // Reached only after the group was created, since the catch above returns on failure.
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("Group", groupName, //NOI18N
               " has been created , adding the members to it")); //NOI18N
      }

      // A new group has no members to remove, so only the newGroups and newUsers lists of the
      // request are applied.
      groupCreateOrUpdateSpec.setRemovedGroups(null);
      groupCreateOrUpdateSpec.setRemovedUsers(null);
      try {
         // If adding members fails, the group already exists but the client gets a 500, and no
         // undo is attempted.
         updateGroupMembers(groupCreateOrUpdateSpec);
      } catch (Exception ex) {
         _logger.error("Error while adding the members to the group:" + groupName, ex); // NO
                                                                                         // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }

      // The final response, including a 400 if the group cannot be found, comes from
      // getGroupByName using the name built from the mapped id.
      return getGroupByName(UserOrGroupSpecMapper.map(group.getId()));
   }

   /**
    * Update a group's details and its members
    *
    * @param groupName
    * @param groupCreateOrUpdateSpec
    * @return Updated GroupSpec object
    */
   @RequestMapping(
            value = "/tenant/group/{groupname:.+}",
            method = RequestMethod.PUT)
   public ResponseEntity<?> updateGroup(@PathVariable("groupname") String groupName,
            @RequestBody GroupCreateOrUpdateSpec groupCreateOrUpdateSpec) {
      // Unlike the other group writes, this mapping declares no consumes or produces types.
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("PUT /psc/tenant/group/groupname=", groupName)); //NOI18N
      }

      try {
         // Get PrincipalId of group and use that to update the group
         PrincipalId id = UserOrGroupSpecMapper.map(groupName);
         Group group = UserOrGroupSpecMapper.map(groupCreateOrUpdateSpec.getGroup());
         // Details are updated before membership. If the member update fails, the new details stay
         // applied and the client gets a 500.
         principalManagementService.updateGroup(id.getName(), group.getDetails());

         // Add or remove members of the group, if necessary
         updateGroupMembers(groupCreateOrUpdateSpec);

         // The response comes from re-reading the group by its URL name.
         return getGroupByName(groupName);
      } catch (Exception ex) {
         _logger.error("Error while updating group:" + groupName, ex); // No I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Delete one group
    *
    * @param groupName
    * @return 200 OK if successful/500 on failure
    */
   @RequestMapping(
            value = "/tenant/group/{groupname:.+}",
            method = RequestMethod.DELETE)
   public ResponseEntity<?> deleteGroup(@PathVariable("groupname") String groupName) {
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("DELETE /psc/tenant/group/", //NOI18N
               groupName));
      }

      try {
         // Get PrincipalId of Group and use that to delete
         PrincipalId id = UserOrGroupSpecMapper.map(groupName);
         principalManagementService.deletePrincipal(id);
         return new ResponseEntity<>(HttpStatus.OK);
      } catch (Exception ex) {
         _logger.error("Error while deleting the group:" + groupName, ex); // NO
                                                                           // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Searches users and groups together with one query. The domain is optional and is passed on as
    * null when absent, and the result holds both kinds of member.
    */
   @RequestMapping(value = "/tenant/search",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
    public ResponseEntity<?> searchMembers(
         @RequestParam(value = "domain", required = false) String domain,
         @RequestParam(value = "query", required = true) String query) {

      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /psc/tenant/groups?query=" + domain); //NOI18N
      }
      // A null query becomes "". Since the parameter is required, this mainly means an empty
      // "query=" is sent as an empty string.
      String normalizedQuery = StringUtils.defaultString(query);
      if (_logger.isDebugEnabled()) {
         _logger.debug(String.format("Seaching for members of domain: %s using query: %s.",//NOI18N
               domain, normalizedQuery));
      }

      try {
          // One find call returns both arrays, which are taken from the result's public fields.
          PrincipalDiscoveryService.SearchResult usersAndGroups =
                principalManagementService.find(domain, normalizedQuery);
          Group[] groups = usersAndGroups.groups;
          PersonUser[] users = usersAndGroups.personUsers;

         if (_logger.isDebugEnabled()) {
            // ArrayUtils.getLength counts a null array as 0, so a result without users or groups
            // still logs.
            _logger.debug(StringUtil.appendStrings("Found : ",
                  ArrayUtils.getLength(users), " users ",
                  ArrayUtils.getLength(groups), "groups in the domain ", domain));
         }
         // Both arrays, possibly null, go to the same mapper used by the other member listings.
         return new ResponseEntity<>(
               UserOrGroupSpecMapper.map(users, groups),
               HttpStatus.OK);
      } catch (Exception ex){
         _logger.error("Error while fetching the users and/or groups", ex); // No I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
    }


   /**
    * Get all groups from a domain
    *
    * @return List of available groups
    */
   @RequestMapping(
            value = "/tenant/groups",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getAllGroups() {
      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /psc/tenant/groups"); //NOI18N
      }

      // Passes a null domain, so which groups are listed is left to the service's handling of a
      // null domain.
      return findUsersOrGroups(null, MemberSearchType.GROUP);
   }

   /**
    * Get all users from a domain
    *
    * @return List of users
    */
   @RequestMapping(
            value = "/tenant/users",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getAllUsers(
            @RequestParam(value = "domain", required = true) String domain) {

      if (_logger.isDebugEnabled()) {
         _logger.debug("GET /psc/tenant/users?domain=" + domain); //NOI18N
      }

      // The domain parameter is required here, so Spring rejects a request without it with 400.
      return findUsersOrGroups(domain, MemberSearchType.USER);
   }

   /**
    * Get all users/groups that are part of a specific group
    *
    * @param groupName
    * @param typeString
    * @return List of users/Groups that are part of a specific group
    */
   @RequestMapping(
            value = "/tenant/groupmembers/{groupname:.+}/{type}",
            produces = MediaType.APPLICATION_JSON_VALUE,
            method = RequestMethod.GET)
   public ResponseEntity<?> getGroupMembersByType(@PathVariable("groupname") String groupName,
            @PathVariable("type") String typeString) {
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("GET /psc/tenant/groupmembers/groupname/", //NOI18N
               groupName, "/type/", typeString));
      }

      MemberSearchType searchType = null;
      try {
         // The type is upper-cased before valueOf, so "user", "User" and "USER" all match. Any
         // other value makes valueOf throw, which is answered with 400.
         searchType = MemberSearchType.valueOf(typeString.toUpperCase());
      } catch (Exception ex) {
         return createErrorResponseEntity("Type must be USER,GROUP or ALL", HttpStatus.BAD_REQUEST); // NO
                                                                                                      // I18N
      }

      // ALL sets both flags, GROUP only includeGroups and USER only includeUsers. For example,
      // type "group" fetches groups and leaves users null.
      boolean includeGroups = (searchType == MemberSearchType.ALL) || (searchType == MemberSearchType.GROUP);
      boolean includeUsers = (searchType == MemberSearchType.ALL) || (searchType == MemberSearchType.USER);

      try {

         // The group name from the URL is mapped to a PrincipalId that both member lookups use.
         PrincipalId groupId = UserOrGroupSpecMapper.map(groupName);

         Group[] groups = null;
         if (includeGroups) {
            // The empty second argument matches the one used in findUsersOrGroups.
            groups = principalManagementService.findGroupsInGroup(groupId, "");
            if (_logger.isDebugEnabled()) {
               _logger.debug(StringUtil.appendStrings("Found : ", ArrayUtils.getLength(groups),
                        " groups in group ", groupName));
            }
         }

         PersonUser[] users = null;
         if (includeUsers) {
            users = principalManagementService.findUsersInGroup(groupId, "");
            if (_logger.isDebugEnabled()) {
               _logger.debug(StringUtil.appendStrings("Found : ", ArrayUtils.getLength(users),
                        " users in group ", groupName));
            }
         }

         // A kind that was not requested stays null when passed to the mapper, the same shape
         // findUsersOrGroups and searchMembers produce.
         return new ResponseEntity<>(UserOrGroupSpecMapper
                  .map(users, groups),
                  HttpStatus.OK);
      } catch (Exception ex) {
         _logger.error("Error while fetching the users and/or groups for group " + groupName, ex); // NO
                                                                                                   // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   // **********Helper Methods ****************

   /**
    * Helper method which updates the members in the group by adding the new groups/users and
    * removing the mentioned groups/users
    *
    * @param groupCreateOrUpdateSpec
    * @throws Exception
    */
   private void updateGroupMembers(GroupCreateOrUpdateSpec groupCreateOrUpdateSpec) throws Exception {
      // The parent is the group name inside the spec, not any name from a URL.
      String parentGroupName = groupCreateOrUpdateSpec.getGroup().getName();

      // Get/Create a list of added and removed groups and users
      List<PrincipalId> addedMemberGroups = new ArrayList<PrincipalId>();
      List<PrincipalId> addedMemberUsers = new ArrayList<PrincipalId>();
      List<PrincipalId> removedMembers = new ArrayList<PrincipalId>();

      // ArrayUtils.getLength treats a null array as length 0, so missing lists are skipped without
      // a null check.
      if (ArrayUtils.getLength(groupCreateOrUpdateSpec.getNewGroups()) > 0) {
         for (String childGroupName : groupCreateOrUpdateSpec.getNewGroups()) {
            PrincipalId id = UserOrGroupSpecMapper.map(childGroupName);
            addedMemberGroups.add(id);
         }
      }

      if (ArrayUtils.getLength(groupCreateOrUpdateSpec.getNewUsers()) > 0) {
         for (String userName : groupCreateOrUpdateSpec.getNewUsers()) {
            PrincipalId id = UserOrGroupSpecMapper.map(userName);
            addedMemberUsers.add(id);
         }
      }

      // Removed groups and removed users go into one list, because removeFromGroup takes a single
      // array of principals.
      if (ArrayUtils.getLength(groupCreateOrUpdateSpec.getRemovedGroups()) > 0) {
         for (String childGroupName : groupCreateOrUpdateSpec.getRemovedGroups()) {
            PrincipalId id = UserOrGroupSpecMapper.map(childGroupName);
            removedMembers.add(id);
         }
      }

      if (ArrayUtils.getLength(groupCreateOrUpdateSpec.getRemovedUsers()) > 0) {
         for (String userName : groupCreateOrUpdateSpec.getRemovedUsers()) {
            PrincipalId id = UserOrGroupSpecMapper.map(userName);
            removedMembers.add(id);
         }
      }

      // One addToGroup call carries both arrays, and either may be empty. For example, newUsers
      // ["u1"] and no newGroups gives addToGroup([id of u1], [], parent).
      if (!addedMemberGroups.isEmpty() || !addedMemberUsers.isEmpty()) {
         principalManagementService.addToGroup(addedMemberUsers
                  .toArray(new PrincipalId[0]),
                  addedMemberGroups.toArray(new PrincipalId[0]), parentGroupName);
      }

      // Remove any mentioned Members from the group
      if (!removedMembers.isEmpty()) {
         // Removal runs after addition, so a name in both the new and removed lists ends up
         // removed. If addToGroup throws, no removals happen.
         principalManagementService.removeFromGroup(removedMembers
                  .toArray(new PrincipalId[0]), parentGroupName);
      }
   }

   /**
    * Find User and/or Groups in the specified domain of a specific type
    *
    * @param domain
    * @param searchType
    * @return MemberSpec object containing the list of users and/or groups
    */
   private ResponseEntity<?> findUsersOrGroups(String domain, MemberSearchType searchType) {
      if (_logger.isDebugEnabled()) {
         _logger.debug(StringUtil.appendStrings("Seaching for members of domain: ", domain,
                  ",searchType", searchType));
      }

      // Only GROUP or USER set a flag. ALL would set neither, and the callers in this class pass
      // only GROUP or USER.
      boolean includeGroups = (searchType == MemberSearchType.GROUP);
      boolean includeUsers = (searchType == MemberSearchType.USER);
      try {
         Group[] groups = null;
         if (includeGroups) {
            // The empty second argument is the same one getGroupMembersByType uses for its member
            // lookups.
            groups = principalManagementService.findGroups(domain, "");
            if (_logger.isDebugEnabled()) {
               _logger.debug(StringUtil.appendStrings("Found : ", ArrayUtils.getLength(groups),
                        " groups in the domain ", domain));
            }
         }

         PersonUser[] users = null;
         if (includeUsers) {
            users = principalManagementService.findUsers(domain, "");
            if (_logger.isDebugEnabled()) {
               _logger.debug(StringUtil.appendStrings("Found : ", ArrayUtils.getLength(users),
                        " users in the domain ", domain));
            }
         }

         // The kind not requested is passed to the mapper as null.
         return new ResponseEntity<>(UserOrGroupSpecMapper.map(users, groups),
                  HttpStatus.OK);
      } catch (Exception ex) {
         _logger.error("Error while fetching the users and/or groups", ex); // NO
                                                                            // I18N
         return createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Synchronized so that concurrent requests see one cached value and do not both write the field
    * at once.
    */
   private synchronized String getSystemDomain() {
      if (systemDomain != null) {
         return systemDomain;
      }

      try {
         // Uses the same getIdentitySources(false) call as getAllProviders.
         List<DomainSpec> identitySources = domainManagementService.getIdentitySources(false);
         // The system domain is the one whose spec is exactly DomainSpec, not a subclass
         for (DomainSpec domainSpec : identitySources) {
            if (DomainSpec.class.equals(domainSpec.getClass())) {
               // The first exact match is cached and returned, and any later match is ignored.
               systemDomain = domainSpec.domainName;
               return systemDomain;
            }
         }
      } catch (Exception ex) {
         // The failure is logged but not rethrown. Nothing is cached, so the next call tries the
         // lookup again.
         _logger.error("Error while getting System domain ", ex); // NO I18N
      }

      // Reached when no exact DomainSpec was found or the lookup failed, and returns null in both
      // cases, which callers then store as the domain.
      return systemDomain;
   }

   /**
    * Returns null both when the policy has no CAs and when reading it fails, so callers cannot
    * tell the two apart.
    */
   private String[] getTrustedCas() {
      String[] trustedCas = null;

      try {
         ClientCertPolicy clientCertPolicy = configurationManagementService
                  .getAuthnPolicy().getClientCertPolicy();
         trustedCas = clientCertPolicy.getTrustedCAs();
      } catch (Exception ex) {
         _logger.error("Error in getting Trusted CAs", ex); // NO I18N
      }

      return trustedCas;
   }

   /**
    * Create an error response entity from error data
    *
    * @param errorMessage
    * @param status
    * @return response holding the error message under the "message" key
    */
   private static ResponseEntity<?> createErrorResponseEntity(String errorMessage, HttpStatus status) {
      // The body is always a one-key map {"message": errorMessage}. HashMap accepts a null value,
      // so an exception without a message gives {"message": null}.
      Map<String, String> exceptionData = new HashMap<String, String>();
      exceptionData.put("message", errorMessage); // NO I18N
      return new ResponseEntity<Object>(exceptionData, status);
   }
}
