/*
 * Handles the outcome of a WebSSO SAML logon. On success it sets the session cookies and session
 * index and restores a Spring saved request keyed by relay state. It then builds a SamlToken from
 * the assertion DOM, checked against the STS certificates within a clock tolerance, and stores it
 * in the session as "webSsoToken" before forwarding or redirecting to the success URL. Failures go
 * to handleError, which sends 400 for authentication errors and caught exceptions and 500 for
 * internal errors. _targetUrl and _useRedirect are mutable settings shared by every request this
 * instance handles.
 */
package com.vmware.vsphere.client.security.websso;

import com.vmware.identity.websso.client.AuthnData;
import com.vmware.identity.websso.client.LogonProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.ValidationResult;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.security.sso.SsoConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;

public class LogonProcessorImpl implements LogonProcessor
{
   private static final Log _logger = LogFactory.getLog(LogonProcessorImpl.class);

   private final SsoService _ssoService;
   private final SsoServiceManager _ssoServiceManager;
   private final RequestCache _requestCache;
   private final MetadataGenerator _metadataGenerator;
   @Nullable
   private final SsoConfigurationProvider _ssoConfigProvider;

   /**
    * Null or empty makes authenticationSuccess fall back to "/ngc_spring_security_check".
    */
   private String _targetUrl;
   /**
    * False, which the constructor sets, means a server-side forward is tried first. True always
    * sends a client redirect.
    */
   private boolean _useRedirect;

   /**
    * Constructor
    *
    * @param ssoService - object implementing vCenter SsoService
    * @param requestCache
    * @param metadataGenerator
    * @param ssoConfigProvider used to obtain the clientClockTolerance. If <code>null</code>, the
    * <code>SsoServiceManager</code> will be used to obtain the value from vSphere vCenter.
    */
   @Autowired
   public LogonProcessorImpl(
         SsoService ssoService,
         SsoServiceManager ssoServiceManager,
         RequestCache requestCache,
         MetadataGenerator metadataGenerator,
         SsoConfigurationProvider ssoConfigProvider) {
      this._ssoService = ssoService;
      this._ssoServiceManager = ssoServiceManager;
      this._requestCache = requestCache;
      this._metadataGenerator = metadataGenerator;
      this._ssoConfigProvider = ssoConfigProvider;
      this._useRedirect = false;
   }

   public String getTargetUrl() {
      return this._targetUrl;
   }

   public void setTargetUrl(String targetUrl) {
      this._targetUrl = targetUrl;
   }

   public boolean getUseRedirect() {
      return this._useRedirect;
   }

   public void setUseRedirect(boolean useRedirect) {
      this._useRedirect = useRedirect;
   }

   @Override
   public void authenticationError(Message message, HttpServletRequest request,
         HttpServletResponse response) {
      String errorMessage = null;
      // Without a message or validation result, a generic unknown-error text is sent with status
      // 400.
      if (message != null && message.getValidationResult() != null) {
         WebssoUtil.logMessageDetails(message, "authenticationError");
         ValidationResult result = message.getValidationResult();
         // A 200 validation code means the response itself validated, so the failure is described
         // by the message's own status and substatus.
         if (result.getResponseCode() == 200) {
            errorMessage = String.format(
                  Util.getLocalizedString("websso.messageServerError"),
                  message.getStatus(), message.getSubstatus());
         } else {
            // Handle any special cases that might need reporting a certain status to the UI
            if (WebssoUtil.handleSpecialValidationCases(result, request, _logger)) {
               // When WebssoUtil handles the case, no error response is sent from here.
               return;
            }

            // For other codes the text carries the validation result's code, status and substatus,
            // and is then logged and sent as 400.
            errorMessage = String.format(
                  Util.getLocalizedString("websso.messageDetail"),
                  result.getResponseCode(), result.getStatus(),
                  result.getSubstatus());
         }
         _logger.error(errorMessage);
         handleError(response, errorMessage);
      } else {
         handleError(response, Util.getLocalizedString("websso.unknownError"));
      }
   }

   @Override
   public void authenticationSuccess(Message message, HttpServletRequest request,
         HttpServletResponse response) {
      try {
         _logger.info("Websso authentication successful.");

         // The cast expects success data to be AuthnData. A failing cast or any later exception is
         // caught below and reported as 400 with the unwrapped cause's message.
         AuthnData authnData = (AuthnData) message.getMessageData();
         String sessionIndex = message.getSessionIndex();
         WebssoUtil.setSessionCookies(response, authnData.getSubjectData().getSubject(), sessionIndex);
         WebssoUtil.setSessionIndex(request, sessionIndex);

         String relayState = message.getRelayState();

         // The relay state keys a request saved in _requestCache. remove consumes it so it is
         // restored only once. If no entry exists, null is stored, which the servlet API treats as
         // removing the attribute.
         if (!StringUtil.isNullOrEmpty(relayState)) {
            /*
             * If spring saved request was saved, move the configuration over to the current request
             */
            DefaultSavedRequest test = (DefaultSavedRequest) _requestCache.getRequestMap().remove(relayState);
            request.getSession().setAttribute("SPRING_SECURITY_SAVED_REQUEST", test);
         }

         long clockToleranceInSeconds;
         // The configuration provider takes precedence; otherwise the admin service's tolerance in
         // milliseconds is converted with truncation, e.g. 2500 ms becomes 2 seconds.
         if (_ssoConfigProvider != null) {
            clockToleranceInSeconds = _ssoConfigProvider.getClockToleranceInSeconds();
         } else {
            long clockToleranceMillis = _ssoServiceManager.getAdminService(null)
                  .getConfigurationManagementService().getClockTolerance();

            clockToleranceInSeconds = TimeUnit.MILLISECONDS.toSeconds(clockToleranceMillis);
         }

         _logger.info("Parsing the XML token");
         // Parsing checks the assertion against the STS certificates using the tolerance above; a
         // rejected token throws and ends in the 400 path.
         SamlToken token = DefaultTokenFactory.createTokenFromDom(
               authnData.getToken().getDocumentElement(),
               _ssoService.getStsCertificates(),
               clockToleranceInSeconds);

         request.getSession().setAttribute("webSsoToken", token);

         String successUrl;
         if (!StringUtil.isNullOrEmpty(_targetUrl)) {
            successUrl = _targetUrl;
         } else {
            successUrl = "/ngc_spring_security_check";
         }

         RequestDispatcher dispatcher = request.getRequestDispatcher(successUrl);
         // A forward keeps the same request and response on the server and is used only when
         // redirects are off and a dispatcher is available.
         if (!_useRedirect && dispatcher != null) {
            _logger.info("Websso handshake done, forwarding to " + successUrl);
            dispatcher.forward(request, response);
         } else {
            String ssoUri = _metadataGenerator.getSsoUri();
            String targetUri = message.getTarget().replace(ssoUri, successUrl);
            _logger.info("Websso handshake done, redirecting to " + targetUri);
            response.sendRedirect(targetUri);
         }

      } catch (Exception e) {
         _logger.error("Error when processing the success websso authn message", e);
         handleError(response, ExceptionUtil.unwrap(e).getMessage());
      }
   }

   @Override
   public void internalError(Exception exception, HttpServletRequest request,
         HttpServletResponse response) {

      _logger.error("An internal error occurred when processing response for websso login.", exception);

      // Internal processing errors are reported with status 500 rather than the 400 used for
      // assertion failures.
      handleError(response, exception.getMessage(),
            HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
   }

   private void handleError(HttpServletResponse response, String errorMessage) {
      handleError(response, errorMessage, HttpServletResponse.SC_BAD_REQUEST);
   }

   /**
    * The detail is wrapped in the websso.assertionError text. An IOException from sendError is
    * swallowed, so error reporting itself never throws.
    */
   private void handleError(HttpServletResponse response, String errorMessage, int statusCode) {
      try {
         response.sendError(statusCode,
               String.format(Util.getLocalizedString("websso.assertionError"), errorMessage));
      } catch (IOException e) {
         // There is not more to do at this point
      }
   }
}
