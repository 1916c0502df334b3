/*
 * Static helpers for the power actions service that keep no mutable state. They read strings from
 * one resource bundle, find the PowerCLI execution host endpoint through the lookup service, and
 * exchange the session's SAML token for a bearer token. They also split colon-separated VAPI URIs,
 * fill a VC login request from the user session, and map PowerCLI type names to argument-script
 * template ids. Error messages are built by turning an error code into a bundle key, with a
 * fallback to the raw message when the bundle has no entry.
 */
package com.vmware.vsphere.client.h5.poweractions.utils;

import com.vmware.ses.model.VCLoginScriptExecutionRequest;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.SsoService;
import com.vmware.vcenter.apigw.api.sso.TokenProperties;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vise.vim.security.sso.SsoConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PowerActionsUtil {
   private static final Log _logger =
         LogFactory.getLog(PowerActionsUtil.class);

   private static final String RESOURCE_BUNDLE_NAME = "h5poweractionsservice";

   /**
    * Passed to every ResourceUtil lookup so the bundle is resolved through this class's loader.
    */
   private static final ClassLoader CLASS_LOADER = PowerActionsUtil.class
         .getClassLoader();

   /**
    * Product id and service type together form the lookup filter that identifies execution host
    * registrations.
    */
   private static final String PS_EXEC_HOST_SERVICE_TYPE = "psexecutionhost";
   private static final String PS_EXEC_HOST_PRODUCT_ID = "com.vmware.psexecutionhost";
   /**
    * These two types get fixed template prefixes instead of one derived from the last segment of
    * the type name.
    */
   private static final String VM_PCLI_TYPE = "VMware.VimAutomation.ViCore.Types.V1.Inventory.VirtualMachine";
   private static final String OPAQUE_NETWORK_PCLI_TYPE = "VMware.VimAutomation.ViCore.Types.V1.Network.OpaqueNetwork";

   private static final String URI_PARTS_SEPARATOR = ":";
   /**
    * Appended to every derived prefix, so the VM type yields "vm-by-id-server-instance-uuid".
    */
   private static final String TEMPLATE_ID = "-by-id-server-instance-uuid";
   private static final String DATE_TEMPLATE_ID = "date-by-string";
   private static final String VM_PREFIX = "vm";
   private static final String NETWORK_PREFIX = "network";

   private static final String CODE_FIELD_NAME = "code";

   public static String getLocalizedString(String localizationKey) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
            localizationKey, CLASS_LOADER);
   }

   /**
    * The attributes are handed to ResourceUtil together with the key, to fill in the localized
    * text.
    */
   public static String getLocalizedString(String localizationKey,
      String... attributes) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
            localizationKey, attributes, CLASS_LOADER);
   }

   /**
    * Get execution Host endpoint
    * @param lookupService
    * @return
    */
   public static ServiceRegistration.Endpoint getPowerCliExecutionHostEndpoint(LookupService lookupService) {
      // A missing lookup service is logged and reported as null rather than thrown, so callers
      // must handle a null endpoint.
      if (lookupService == null) {
         _logger.warn(
               getLocalizedString(
                  "executionHost.error.lookupService"));
         return null;
      }
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.serviceType =
            new ServiceRegistration.ServiceType(PS_EXEC_HOST_PRODUCT_ID, PS_EXEC_HOST_SERVICE_TYPE);
      // Without this flag, registrations made in other SSO domains would not be found.
      filter.searchAllSsoDomains = true;

      ServiceRegistration.Info[] searchResult =
            lookupService.getServiceRegistrationInfos(filter);

      // When several hosts are registered, the first entry in the returned order wins; an empty
      // result yields null.
      if (searchResult.length > 0) {
         // Use the first registration found
         ServiceRegistration.Info psExecutionHostInfo = searchResult[0];
         return LookupUtil
               .getEndpoint(psExecutionHostInfo, PS_EXEC_HOST_PRODUCT_ID);
      }
      return null;
   }

   /**
    * Get a bearer token for the currently logged-in User
    * @param ssoService
    * @param userSession
    * @return
    * @throws Exception
    */
   public static SamlToken getUserBearerToken(SsoService ssoService, UserSession userSession)
         throws Exception {

      // The local domain serves as both source and target domain for the token exchange below.
      SsoDomain localDomain = SsoDomainHelper.getLocal();

      // Build user token
      SamlToken userSamlToken =
            ssoService.buildToken(localDomain, userSession.samlTokenXml);

      // Build required properties for a Bearer token
      TokenProperties tokenProps = new TokenProperties(SsoConstants.DEFAULT_SSO_TOKEN_LIFETIME_SECS,
            userSamlToken.isDelegable(),
            userSamlToken.isRenewable());

      // Retrieve Bearer token
      SamlToken bearerToken =  ssoService.acquireBearerTokenFromToken(localDomain,
            localDomain, userSamlToken, tokenProps).getToken();

      // The token properties use the default SSO lifetime and copy the delegable and renewable
      // flags from the user's own token.
      return bearerToken;
   }

   /**
    * Get the VAPI object Id from a VAPI object URI
    * Example URI: urn:vapi:com.vmware.vcenter.inventory.vm:our-vc-guid:vm-26
    * @param objectUri VAPI object URI
    * @return
    */
   public static String getVapiUriObjectId(String objectUri) {
      // Returns the fourth colon-separated part (index 3); input that is null, empty or has fewer
      // than four parts gives null.
      String[] urlParts = getVapiUriParts(objectUri);
      if (urlParts != null && urlParts.length >= 4) {
         return urlParts[3];
      }
      return null;
   }

   /**
    * Get the VAPI object node Id from a VAPI object URI
    * @param objectUri VAPI object URI
    * @return
    */
   public static String getVapiUriNodeId(String objectUri) {
      String[] urlParts = getVapiUriParts(objectUri);
      // Requires exactly five parts and returns the fifth; with six parts this gives null,
      // although the object id lookup still succeeds.
      if (urlParts != null && urlParts.length == 5) {
         return urlParts[4];
      }
      return null;
   }

   private static String[] getVapiUriParts(String objectUri) {
      if (objectUri == null || objectUri.isEmpty()) {
         return null;
      }
      // String.split drops trailing empty strings, so "a:b:c:d:" yields four parts, not five.
      return objectUri.split(URI_PARTS_SEPARATOR);
   }

   public static VCLoginScriptExecutionRequest populateServerConnectionInfo(
         VCLoginScriptExecutionRequest loginSpec, UserSessionService userSessionService) {
      // The same spec object is modified and returned; with no session or no server list it comes
      // back unchanged.
      if (loginSpec == null) {
         return null;
      }
      UserSession userSession = userSessionService.getUserSession();
      if (userSession != null) {
         ServerInfo[] serverInfos = userSession.serversInfo;
         if (serverInfos != null) {
            // More than one server in the session marks the login as covering all linked servers.
            loginSpec.setAllLinked(serverInfos.length > 1);
            // Get first server that has session cookie
            for (ServerInfo info : serverInfos) {
               // Only a server with both a session cookie and a service GUID is chosen; if none
               // qualifies, the server is left unset.
               if (info.sessionCookie != null && info.serviceGuid != null) {
                  loginSpec.setServer(info.name);
                  break;
               }
            }
         }
      }
      return loginSpec;
   }

   /**
    * Get the template Id for given PowerCLI object type
    * @param powerCliObjectType
    * @return
    */
   public static String getArgumentScriptTemplateIdByType(String powerCliObjectType) {
      String prefix = "";
      // An empty or null type yields an empty string, not null.
      if (StringUtils.isEmpty(powerCliObjectType)) {
         return prefix;
      }
      // Date types are checked first and return their template id with no suffix appended.
      if (ScriptParser.isDateParameter(powerCliObjectType)) {
         return DATE_TEMPLATE_ID;
      } else if (VM_PCLI_TYPE.equals(powerCliObjectType)) {
         prefix = VM_PREFIX;
      } else if (OPAQUE_NETWORK_PCLI_TYPE.equals(powerCliObjectType)) {
         prefix = NETWORK_PREFIX;
      } else {
         // For other types the last dotted segment is lowercased, so
         // "VMware.VimAutomation.ViCore.Types.V1.Inventory.VMHost" becomes
         // "vmhost-by-id-server-instance-uuid"; a type with no dot yields "".
         int lastDotIndex = powerCliObjectType.lastIndexOf('.');
         if (lastDotIndex == -1) {
            return prefix;
         }
         prefix = powerCliObjectType.substring(lastDotIndex + 1).toLowerCase();
      }
      return prefix + TEMPLATE_ID;
   }

   /**
    * Returns the localized string for the error code present in InternalServerError data.
    * @param error
    * @return
    */
   public static String getLocalizedErrorMessageByCode(InternalServerError error) {
      // Missing error data yields an empty string rather than null.
      if (error == null || error.getData() == null
            || error.getData()._getDataValue() == null) {
         return "";
      }

      DataValue errorCodeValue = error.getData()._getDataValue().getField(CODE_FIELD_NAME);
      if (errorCodeValue != null) {
         // The code value's toString form becomes the key, giving
         // "executionHost.error.code.<code>".
         String errorKey = String.format("executionHost.error.code.%s", errorCodeValue.toString());
         String errorMessage = PowerActionsUtil.getLocalizedString(errorKey);
         // Check if localization was successful.
         if (!errorMessage.equals(errorKey)) {
            return errorMessage;
         }
      }
      return error.getMessage();
   }

   /**
    * Returns the {@link com.vmware.content.library.item.ContentVersion} part of a content library items URI
    * @param contentVersionUri - Content library item URI
    * @return {@link com.vmware.content.library.item.ContentVersion} part as string
    */
   public static String getLibraryItemContentVersion(String contentVersionUri) {
      // Delegates to getVapiUriObjectId, so the result is the URI's fourth colon-separated part,
      // or null.
      return getVapiUriObjectId(contentVersionUri);
   }
}
