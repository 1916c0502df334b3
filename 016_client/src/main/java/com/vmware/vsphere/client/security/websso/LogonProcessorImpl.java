/*
 * Handles the outcome of a WebSSO (SAML) login for the web client. On error it drops the pending
 * request tied to the relay state, builds a localized message from the validation result and sends
 * an HTTP error. On success it sets session cookies and requires the relay state to match a cached
 * request. It then validates the SAML token against the local domain's STS certificates, stores it
 * in the session, applies the break-glass restriction and forwards to the security check. The
 * three-argument callbacks delegate to the five-argument ones with a null locale and distribution
 * id, and most failure paths end in handleError.
 */
package com.vmware.vsphere.client.security.websso;

import com.vmware.identity.websso.client.AuthnData;
import com.vmware.identity.websso.client.LogonProcessorEx;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.ValidationResult;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vsphere.client.security.oauth2.subscription.BreakGlassLoginFilter;
import com.vmware.vsphere.client.security.util.Util;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;

/**
 * Implement LogonProcessor to customize callbacks as needed
 */
public class LogonProcessorImpl implements LogonProcessorEx {
   private final static Log _logger = LogFactory.getLog(LogonProcessorImpl.class);
   /**
    * Supplies the clock tolerance and STS issuer certificates for the local SSO domain, and
    * refreshes those certificates when token validation fails.
    */
   private final SsoService _ssoService;
   private final MetadataGenerator _metadataGenerator;
   /**
    * Keyed by relay state; popValidRequest is called on both the error and the success path, and
    * on success a false result is treated as no matching request.
    */
   private final RequestCache _requestCache;
   /**
    * Consulted only after the token is validated, to decide whether this user may log in at all.
    */
   private final BreakGlassLoginFilter _breakGlassLoginFilter;
   
   
   @Autowired
   public LogonProcessorImpl(final SsoService ssoService,
      final MetadataGenerator metadataGenerator,
      final RequestCache requestCache,
      final BreakGlassLoginFilter breakGlassLoginFilter) {
      _ssoService = ssoService;
      _metadataGenerator = metadataGenerator;
      _requestCache = requestCache;
      _breakGlassLoginFilter = breakGlassLoginFilter;
   }

   @Override
   public void authenticationError(Message message,
         HttpServletRequest request, HttpServletResponse response) {
      // The locale and distribution id are not read by the five-argument version, so passing null
      // changes nothing.
      authenticationError(message, null, null, request, response);
   }

   @Override
   public void authenticationError(Message message,
         Locale locale, String distributionId,
         HttpServletRequest request, HttpServletResponse response) {
      // Without a validation result there is no response code to inspect, so only a generic
      // localized message is sent, with status 400.
      if (message == null || message.getValidationResult() == null) {
         // unknown error case
         String exceptionMessage = Util.getLocalizedString("websso.unknownError");
         handleError(response, exceptionMessage);
         return;
      }

      // remove the outstanding request from cache when error received
      String relayState = message.getRelayState();
      if (relayState != null) {
         // The return value is ignored here; the entry is discarded whether or not it was still
         // valid.
         _requestCache.popValidRequest(relayState);
      }
      
      // extract and log the details around the message
      WebssoUtil.logMessageDetails(message, "authenticationError");

      // handle some special error cases
      if (message.getValidationResult().getResponseCode() ==  HttpServletResponse.SC_BAD_REQUEST
            && ("No authentication request found matching InResponseTo attribute of SAML Response from IDP.").equals(
                  message.getValidationResult().getSubstatus())) {

         // Status 400 with this exact substatus means the IdP answered a request that is no longer
         // cached. The Refresh header is set before sendError so that it is still part of the
         // response, and its delay of 0 sends the browser straight to the logout page.
         String exceptionMessage = 
               Util.getLocalizedString("websso.inResponseToError");
         // reset the page to the logout page
         response.setHeader("Refresh", "0; URL=/ui/logout");
         handleError(response,exceptionMessage);
         return;
      }

      String exceptionMessage = "";
      // when the underlying server side throws an uncaught exception, 
      // the validation result code in the message will be 200 (OK), which is the webserver level status code
      ValidationResult result = message.getValidationResult();
      // In this case the text is built from the message's own status and substatus rather than the
      // result's.
      if (result.getResponseCode() ==  HttpServletResponse.SC_OK) {
         exceptionMessage = String.format(
               Util.getLocalizedString("websso.messageServerError"), message.getStatus(), message.getSubstatus());
      } else {
         // A true result means WebssoUtil has dealt with the case itself, so nothing is logged and
         // no error is sent here.
         boolean handledSpecialCase = WebssoUtil.handleSpecialValidationCases(result,request, _logger);
         if (handledSpecialCase) {
            return;
         }
         exceptionMessage = String.format(
                 Util.getLocalizedString("websso.messageDetail")
                 , result.getResponseCode(), result.getStatus(), result.getSubstatus());
      }

      // by default, report the error on the page for the web client
      _logger.error(exceptionMessage);
      handleError(response,exceptionMessage);
   }                                                    

   @Override
   public void authenticationSuccess(Message sessionData,
         HttpServletRequest request, HttpServletResponse response) {
      authenticationSuccess(sessionData, null, null, request, response);   
   }

   @Override
   public void authenticationSuccess(Message sessionData,
		Locale locale, String distributionId,
        HttpServletRequest request, HttpServletResponse response) {

      try {
         _logger.info("Websso authentication successful.");
         // The cast assumes a success message carries AuthnData; if it does not, the
         // ClassCastException reaches the outer catch and is reported as a 400 error.
         AuthnData authnData = (AuthnData) sessionData.getMessageData();

         // set session cookies
         String sessionIndex = sessionData.getSessionIndex();
         String userIdentity = authnData.getSubjectData().getSubject();
         // The cookies are written before the relay state check, so they are set even when the
         // login is refused right after.
         WebssoUtil.setSessionCookies(response, userIdentity, sessionIndex);
         WebssoUtil.setSessionIndex(request, sessionIndex);

         String relayState = sessionData.getRelayState();

         // A null relay state and an unknown or already popped one are both treated as no matching
         // request.
         if (relayState == null || !_requestCache.popValidRequest(relayState)) {
            _logger.warn("Invalid relay state found, bailing out of login.");
            handleError(response, Util.getLocalizedString("websso.noMatchingRequestError"));
            return;
         }

         SsoDomain localDomain = SsoDomainHelper.getLocal();
         // get the clock tolerance from the underlying SSO server
         long clockToleranceInSeconds = _ssoService.getClockToleranceSecs(localDomain);

         _logger.info("Parsing the XML token");
         Document tokenDoc = authnData.getToken();
         SamlToken token = null;
         // Validation is tried first with the certificates the service already has; only an
         // InvalidTokenException triggers one refresh and one retry.
         try {
            token = DefaultTokenFactory.createTokenFromDom(
               tokenDoc.getDocumentElement()
               , _ssoService.getStsIssuersCertificates(localDomain)
               , clockToleranceInSeconds);
         } catch (InvalidTokenException e) {
            _logger.warn("WebSSO token validation failed. Refreshing STS certificates and retrying.");
            X509Certificate[] refreshedIssuersCerts = _ssoService.refreshStsIssuersCertificates(localDomain);
            // If the retry also fails, its exception leaves this block and is reported by the
            // outer catch.
            token = DefaultTokenFactory.createTokenFromDom(
                  tokenDoc.getDocumentElement()
                  , refreshedIssuersCerts
                  , clockToleranceInSeconds);
            // If certificates refresh was required, metadata refresh was most likely also required
            _logger.info("WebSSO token successfully validated after STS certificates refresh."
                  + " Refreshing WebSSO metadata.");
            // Clearing comes first so that processMetadata rebuilds the metadata from this request
            // instead of keeping the old data.
            _metadataGenerator.clearMetadata();
            _metadataGenerator.processMetadata(request);
         }

         // save the token in the session so we can later forward the request
         // with this user's identity
         request.getSession().setAttribute("webSsoToken", token);
         // add attribute to session to track where the user is logging from (Local IDP or external IDP)
         request.getSession().setAttribute("idp.local", Boolean.TRUE.toString());

         // Filter for some restriction, such as
         // login as an admin user who is not emergency login user during Break Glass mode
         BreakGlassLoginFilter.LoginRestrictReason restrictReason = _breakGlassLoginFilter.restrictLogin(token);
         // Any reason other than none refuses the login. The message key is "LoginRestrictReason."
         // followed by the enum name, and the user identity is passed as its argument.
         if (!BreakGlassLoginFilter.LoginRestrictReason.none.equals(restrictReason)) {
            handleError(response,
                  Util.getLocalizedString("LoginRestrictReason." + restrictReason.name(), userIdentity));
            return;
         }
         
         // forward the request along to the restricted aspect of the application
         String targetUrl = "/ngc_spring_security_check";
         RequestDispatcher reqDisp = request.getRequestDispatcher(targetUrl);
         if (reqDisp != null) {
            _logger.info("Websso handshake done, forwarding to "+targetUrl);
            reqDisp.forward(request, response);
         } else {
            String ssoUri = _metadataGenerator.getSsoUri();
            String redirectUrl = sessionData.getTarget().replace(ssoUri, targetUrl);
            _logger.info("Websso handshake done, redirecting to "+redirectUrl);
            response.sendRedirect(redirectUrl);
         }
      } catch (Exception ex) {
         _logger.error("Error when processing the success websso authn message", ex);
         // The unwrapped root cause is used so that the page shows its message rather than a
         // wrapper's.
         Throwable t = ExceptionUtil.unwrap(ex);
         handleError(response, t.getMessage());
      }
   }

   @Override
   public void internalError(Exception ex,
        HttpServletRequest request, HttpServletResponse response) {
      internalError(ex, null, null, request, response);
   }
   
   @Override
   public void internalError(Exception ex,
		   Locale locale, String distributionId,
         HttpServletRequest request, HttpServletResponse response) {
      _logger.error("An internal error occurred when processing response for websso login.", ex);
      // Internal errors are the only path that sends 500; every other call uses the two-argument
      // overload and sends 400.
      handleError(response, ex.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
   }

   private void handleError(final HttpServletResponse response, String exceptionMessage) {
      handleError(response, exceptionMessage, HttpServletResponse.SC_BAD_REQUEST);
   }
   
   private void handleError(final HttpServletResponse response, String exceptionMessage, int errorCode) {
      try {
         // The caller's text is inserted into the localized websso.assertionError template, so all
         // error pages share that wording.
         String errorMessage = String.format(
               Util.getLocalizedString("websso.assertionError"), exceptionMessage);
         response.sendError(errorCode, errorMessage);
      } catch (IOException exception) {
         // allow the server to handle it
      }
   }
   
}
