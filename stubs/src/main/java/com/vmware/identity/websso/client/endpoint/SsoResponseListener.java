// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client.endpoint;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.vmware.identity.websso.client.AuthnData;
import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.LogonProcessor;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.ValidationResult;

/**
 * Receives the identity provider's answers to login requests (parameters {@code SAMLResponse}, base64,
 * and {@code RelayState}). An answer whose issuer is not the entity id of the identity provider's
 * metadata (substatus "Issuer not trusted: "), that did not succeed, or that cannot be read is reported
 * to the logon processor as an authentication error (400); a successful one as a success with the
 * user of its assertion, its session index and the token its assertion carries as advice. The response
 * is not checked for a signature: the token is checked by whoever reads it.
 */
public class SsoResponseListener {
   private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
   private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
   private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
   private static final String REQUESTER = "urn:oasis:names:tc:SAML:2.0:status:Requester";

   private final MetadataSettings metadataSettings;
   private final LogonProcessor logonProcessor;

   public SsoResponseListener(MetadataSettings metadataSettings, LogonProcessor logonProcessor) {
      this.metadataSettings = metadataSettings;
      this.logonProcessor = logonProcessor;
   }

   /** @param alias the identity provider's */
   public void consumeResponse(String alias, HttpServletRequest request, HttpServletResponse response) {
      String relayState = request.getParameter("RelayState");
      Element answer;
      DocumentBuilder builder;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         builder = factory.newDocumentBuilder();
         answer = builder.parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(
               String.valueOf(request.getParameter("SAMLResponse"))))).getDocumentElement();
      } catch (Exception e) {
         error(alias, relayState, REQUESTER, "The SAML response cannot be read: " + e.getMessage(), request,
               response);
         return;
      }
      String issuer = text(answer, SAML, "Issuer");
      IDPConfiguration idp = metadataSettings.getIDPConfiguration(alias);
      if (idp == null || !idp.getEntityID().equals(issuer)) {
         error(alias, relayState, REQUESTER, "Issuer not trusted: ", request, response);
         return;
      }
      Element status = first(answer, SAMLP, "StatusCode");
      String statusCode = status == null ? null : status.getAttribute("Value");
      Element advice = first(answer, SAML, "Advice");
      Element token = advice == null ? null : first(advice, "*", "*");
      if (!SUCCESS.equals(statusCode) || token == null) {
         error(alias, relayState, statusCode, "The identity provider gave no user's token", request, response);
         return;
      }
      Document tokenDocument = builder.newDocument();
      tokenDocument.appendChild(tokenDocument.importNode(token, true));
      Element authn = first(answer, SAML, "AuthnStatement");
      logonProcessor.authenticationSuccess(new Message(answer.getAttribute("ID"), "response", issuer,
            request.getRequestURL().toString(), Date.from(Instant.parse(answer.getAttribute("IssueInstant"))),
            statusCode, null, relayState, authn == null ? null : authn.getAttribute("SessionIndex"),
            new AuthnData(new AuthnData.SubjectData(text(answer, SAML, "NameID")), tokenDocument),
            new ValidationResult(HttpServletResponse.SC_OK, statusCode, null)), request, response);
   }

   private void error(String alias, String relayState, String status, String substatus, HttpServletRequest request,
         HttpServletResponse response) {
      ValidationResult result = new ValidationResult(HttpServletResponse.SC_BAD_REQUEST, status, substatus);
      logonProcessor.authenticationError(new Message(null, "response", null, alias, new Date(), status, substatus,
            relayState, null, null, result), request, response);
   }

   private static Element first(Element parent, String namespace, String name) {
      return (Element) parent.getElementsByTagNameNS(namespace, name).item(0);
   }

   private static String text(Element parent, String namespace, String name) {
      Element element = first(parent, namespace, name);
      return element == null ? null : element.getTextContent().trim();
   }
}
