/*
 * Validates and carries out the linking of this instance to another SDDC instance, and its
 * unlinking, through the community service. First, validate with a token-validation spec resolves
 * the remote hostname and acquires an STS token with the supplied credentials and thumbprints. The
 * later validate and add calls acquire a token again, wrap it in an AddSpec, and either run the
 * preflight checks or start the add task. remove starts an unlink task by hostname. Each call
 * builds its own invocation config from the local SSO domain, so the class keeps no state between
 * calls.
 */
package com.vmware.vsphere.client.admin.sddc.link;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.hlm.Community;
import com.vmware.vcenter.hlm.CommunityTypes;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.admin.sddc.link.spec.SddcLinkSpec;
import com.vmware.vsphere.client.admin.sddc.link.spec.SddcLinkTokenValidationResult;
import com.vmware.vsphere.client.admin.sddc.link.spec.SddcLinkTokenValidationSpec;
import com.vmware.vsphere.client.admin.sddc.link.spec.SddcUnlinkSpec;
import com.vmware.vsphere.client.commonservice.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the actions that are used to link and unlink SDDC instances.
 */
public class SddcLinkMutationProvider implements MutationProvider {

   private static final Log      _logger = LogFactory.getLog(SddcLinkMutationProvider.class);
   /**
    * Every AddSpec is sent with this port, passed as a string.
    */
   private static final String   DEFAULT_SSL_PORT = "443";

   private final SddcLinkStsTokenProvider _tokenProvider;
   private final Community       _hlmCommunityService;

   public SddcLinkMutationProvider(SddcLinkStsTokenProvider tokenProvider, Community hlmCommunityService) {
      _tokenProvider = tokenProvider;
      _hlmCommunityService = hlmCommunityService;
   }

   public ValidationResult validate(SddcLinkTokenValidationSpec spec)
         throws InvalidTokenException, IOException, TokenRequestRejectedException,
         URISyntaxException, NoSuchAlgorithmException, KeyManagementException,
         CertificateException , KeyStoreException {
      // The password is copied before the spec field is overwritten with the mask, so the real
      // value still reaches acquireToken while the logged spec shows only "***". The caller's spec
      // no longer holds the password after this call.
      char[] password = spec.password != null ? spec.password.toCharArray() : null;

      // mask the password before logging
      spec.password = "***";
      _logger.info(String.format("validate, spec = %s",
         ObjectUtil.prettyPrint(spec)));

      ValidationResult result = new ValidationResult();
      try {
         String fqdnHostname = getFQDNHostname(spec.hostname);
         _logger.info(String.format("validate, resolved hostname = %s to fqdn = %s",
            spec.hostname, fqdnHostname));

         SddcLinkTokenValidationResult tokenValidationResult = new SddcLinkTokenValidationResult();
         String newToken = _tokenProvider.acquireToken(fqdnHostname,
                 spec.username, password, spec.trustedThumbprint, spec.tsTrustedThumbprint);
         tokenValidationResult.token = newToken;
         // If no thumbprint was supplied, the token provider is asked for the resolved host's
         // thumbprint, so the result always carries one for the next step.
         tokenValidationResult.trustedThumbprint = spec.trustedThumbprint != null
                 ? spec.trustedThumbprint : _tokenProvider.getThumbprint(fqdnHostname);
         result.result = tokenValidationResult;

      } catch (OperationNotFound e) {
         // OperationNotFound is turned into a localized error naming the hostname the user typed,
         // not the resolved FQDN.
         result.error = new Exception(Util.getLocalizedString("sddc.noncloudvc.error", spec.hostname));
      } catch (java.net.UnknownHostException e) {
          result.error = new Exception(Util.getLocalizedString("sddc.unknownHost.error", spec.hostname));
      } catch (CertificateValidationException e) {

         // only log the exception and its message, not the stacktrace
         _logger.info(String.format("validate, expected CertificateValidationException encountered, message = %s",
            e.getMessage()));

         // The certificate exception itself is returned as the error. Exceptions not caught here
         // propagate to the caller as declared.
         result.error = e;
      }

      return result;
   }

   /**
    * Runs the community service's preflight checks for the add without starting it; with checkAll
    * set, every check is requested. Any failure, including token acquisition, is logged and
    * returned in the error field.
    */
   public ValidationResult validate(SddcLinkSpec spec) {
      ValidationResult result = new ValidationResult();

      try {
         String authToken = getAuthToken(spec);
         CommunityTypes.AddSpec addSpec = getAddSpec(spec, authToken);
         CommunityTypes.AddCheckSpec addCheckSpec = new CommunityTypes.AddCheckSpec();

         addCheckSpec.setAddSpec(addSpec);
         addCheckSpec.setCheckAll(true);
         result.result = _hlmCommunityService.check(addCheckSpec, getInvocationConfig());

      } catch (Exception e) {
         _logger.error("Add SDDC preflight checks failed", e);
         result.error = e;
      }

      return result;
   }

   public OperationResult add(SddcLinkSpec spec) {
      OperationResult result = new OperationResult();
      try {
         String authToken = getAuthToken(spec);
         CommunityTypes.AddSpec addSpec = getAddSpec(spec, authToken);
         // Only the task id is returned; the add itself proceeds in the task, so success here
         // means only that the task started.
         String taskId = _hlmCommunityService.add_Task(addSpec, getInvocationConfig());
         result.taskUid = taskId;

         // The logged spec shows the masked password, because getAuthToken has already overwritten
         // it.
         _logger.info(String.format("Add SDDC initiated, spec = %s, result = %s",
            ObjectUtil.prettyPrint(spec),
            ObjectUtil.prettyPrint(result)));
      } catch (Exception e) {
         _logger.error("Add SDDC failed", e);
         result.error = e;
      }
      return result;
   }

   /**
    * Unlike add, nothing is caught here, so a failing remove_Task call propagates to the caller
    * instead of being returned in the result.
    */
   public OperationResult remove(URI resourceUri, SddcUnlinkSpec unlinkSpec) {
      String taskId = _hlmCommunityService.remove_Task(unlinkSpec.hostname, getInvocationConfig());
      OperationResult result = new OperationResult();
      result.taskUid = taskId;

      _logger.info(String.format("Remove SDDC initiated, spec = %s, result = %s",
         ObjectUtil.prettyPrint(unlinkSpec),
         ObjectUtil.prettyPrint(result)));

      return result;
   }

   private CommunityTypes.AddSpec getAddSpec(SddcLinkSpec spec, String authToken) {

      CommunityTypes.AddSpec addSpec = new CommunityTypes.AddSpec();
      addSpec.setHostname(spec.hostname);
      addSpec.setPort(DEFAULT_SSL_PORT);
      // The service expects the token with a "sign=" prefix; for example, the token "abc" is sent
      // as "sign=abc".
      addSpec.setToken("sign=" + authToken);
      addSpec.setSslThumbprint(spec.trustedThumbprint);

      // always verify communication between instances
      addSpec.setSslVerify(true);

      return addSpec;
   }

   private InvocationConfig getInvocationConfig() {
      SsoDomain localDomain = SsoDomainHelper.getLocal();
      return VapiUtil.newInvocationConfig(localDomain);
   }

   private String getFQDNHostname(String hostname) throws UnknownHostException {
      // The name is resolved through InetAddress, which throws UnknownHostException when it cannot
      // be resolved; validate reports that as a localized unknown-host error.
      return InetAddress.getByName(hostname).getHostName();
   }

   private String getAuthToken(SddcLinkSpec spec)
         throws IOException, CertificateException, NoSuchAlgorithmException,
         URISyntaxException, InvalidTokenException, CertificateValidationException,
         KeyManagementException, KeyStoreException, TokenRequestRejectedException {
      char[] password = spec.password != null ? spec.password.toCharArray() : null;

      // mask the password before logging
      spec.password = "***";


      // The spec's trustedThumbprint is passed in both thumbprint positions, whereas the
      // token-validation path passes tsTrustedThumbprint separately.
      return _tokenProvider.acquireToken(getFQDNHostname(spec.hostname), spec.username, password,
              spec.trustedThumbprint, spec.trustedThumbprint );
   }
}
