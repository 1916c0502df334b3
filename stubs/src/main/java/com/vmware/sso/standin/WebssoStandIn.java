// Stands in for the SSO server's WebSSO identity provider (SAML 2.0 metadata, sign-in and single logout).
package com.vmware.sso.standin;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.web.HttpRequestHandler;
import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.vmware.certificate.Request;
import com.vmware.certificate.VMCAClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

/**
 * The WebSSO endpoints of the SSO server, below a route of this server (the sign-in stand-in's tokens
 * are signed by this process). {@code <route>/SAML2/Metadata}: the identity provider's metadata, its
 * entity id that URL, its signing certificate one that the node's certificate authority issued at the
 * start, its sign-in and logout services the two below. {@code <route>/SAML2/SSO}: GET answers a
 * sign-in form that carries the login request's {@code RelayState}; the form's user name and password
 * (POST) are checked against the users file ({@link StandInSts}): a user there gets a page that posts
 * to the service provider's assertion consumer a SAML response with the user, a new session index,
 * the user's token and the relay state; a wrong password or an unknown user gets the form again (401).
 * {@code <route>/SAML2/SLO} sends the browser back to the service provider's logout service. Other
 * paths answer 404. It keeps no sessions and signs no SAML message.
 */
public class WebssoStandIn implements HttpRequestHandler {
   private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
   private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
   private static final String PERSISTENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
   private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
   private static final long TOKEN_LIFETIME_SECS = TimeUnit.HOURS.toSeconds(8);

   private final String _route;
   private final String _assertionConsumer;
   private final String _logoutService;
   private final String _certificate;

   /**
    * @param route the path the stand-in is mapped at, e.g. "/websso-standin"
    * @param assertionConsumer the service provider's assertion consumer, e.g. "/saml/websso/sso"
    * @param logoutService the service provider's logout service, e.g. "/saml/websso/slo"
    */
   public WebssoStandIn(String route, String assertionConsumer, String logoutService)
         throws GeneralSecurityException {
      _route = route;
      _assertionConsumer = assertionConsumer;
      _logoutService = logoutService;
      Request request = new Request();
      request.setName("websso-standin");
      long now = System.currentTimeMillis();
      _certificate = Base64.getEncoder().encodeToString(new VMCAClient("localhost").getCertificate(request,
            KeyPairGenerator.getInstance("RSA").generateKeyPair(), new Date(now),
            new Date(now + TimeUnit.DAYS.toMillis(365))).getEncoded());
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String url = request.getRequestURL().toString();
      String base = url.substring(0, url.indexOf(_route) + _route.length()) + "/SAML2/";
      String path = request.getRequestURI().substring(request.getContextPath().length() + _route.length());
      if ("/SAML2/Metadata".equals(path)) {
         write(response, HttpServletResponse.SC_OK, "application/samlmetadata+xml", String.format(
               "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\""
               + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"%1$sMetadata\">"
               + "<IDPSSODescriptor protocolSupportEnumeration=\"%2$s\"><KeyDescriptor use=\"signing\">"
               + "<ds:KeyInfo><ds:X509Data><ds:X509Certificate>%3$s</ds:X509Certificate></ds:X509Data>"
               + "</ds:KeyInfo></KeyDescriptor><SingleLogoutService Binding=\"%4$s\" Location=\"%1$sSLO\"/>"
               + "<NameIDFormat>%5$s</NameIDFormat><SingleSignOnService Binding=\"%4$s\" Location=\"%1$sSSO\"/>"
               + "</IDPSSODescriptor></EntityDescriptor>",
               HtmlUtils.htmlEscape(base), SAMLP, _certificate, REDIRECT, PERSISTENT));
      } else if ("/SAML2/SSO".equals(path)) {
         String relayState = request.getParameter("RelayState");
         if (!"POST".equals(request.getMethod())) {
            write(response, HttpServletResponse.SC_OK, "text/html", form(relayState, ""));
            return;
         }
         SamlToken token;
         try {
            token = StandInSts.authenticate(request.getParameter("username"), request.getParameter("password"),
                  TOKEN_LIFETIME_SECS, true, true);
         } catch (TokenRequestRejectedException e) {
            write(response, HttpServletResponse.SC_UNAUTHORIZED, "text/html", form(relayState, e.getMessage()));
            return;
         }
         write(response, HttpServletResponse.SC_OK, "text/html", "<form method=\"post\" action=\""
               + HtmlUtils.htmlEscape(_assertionConsumer) + "\">" + hidden("SAMLResponse", samlResponse(base
               + "Metadata", token)) + hidden("RelayState", relayState) + "<button>Continue</button></form>"
               + "<script>document.forms[0].submit()</script>");
      } else if ("/SAML2/SLO".equals(path)) {
         response.sendRedirect(_logoutService);
      } else {
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
   }

   private static String form(String relayState, String error) {
      return "<form method=\"post\"><p>" + HtmlUtils.htmlEscape(error) + "</p>" + hidden("RelayState", relayState)
            + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>";
   }

   private static String hidden(String name, String value) {
      return "<input type=\"hidden\" name=\"" + name + "\" value=\""
            + HtmlUtils.htmlEscape(value == null ? "" : value) + "\">";
   }

   /** The response, base64: its issuer, success, and an assertion of the user with the token as advice. */
   private static String samlResponse(String issuer, SamlToken token) {
      try {
         DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
         Document doc = builder.newDocument();
         String now = Instant.now().toString();
         Element root = add(doc, null, SAMLP, "samlp:Response", null);
         root.setAttribute("ID", "_" + UUID.randomUUID());
         root.setAttribute("IssueInstant", now);
         add(doc, root, SAML, "saml:Issuer", issuer);
         add(doc, add(doc, root, SAMLP, "samlp:Status", null), SAMLP, "samlp:StatusCode", null)
               .setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");
         Element assertion = add(doc, root, SAML, "saml:Assertion", null);
         add(doc, assertion, SAML, "saml:Issuer", issuer);
         add(doc, add(doc, assertion, SAML, "saml:Subject", null), SAML, "saml:NameID",
               token.getSubject().toString()).setAttribute("Format", PERSISTENT);
         add(doc, assertion, SAML, "saml:Advice", null).appendChild(doc.importNode(
               builder.parse(new InputSource(new StringReader(token.toXml()))).getDocumentElement(), true));
         Element authn = add(doc, assertion, SAML, "saml:AuthnStatement", null);
         authn.setAttribute("AuthnInstant", now);
         authn.setAttribute("SessionIndex", "_" + UUID.randomUUID());
         StringWriter xml = new StringWriter();
         TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
         return Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
         throw new IllegalStateException("Cannot write the SAML response", e);
      }
   }

   private static Element add(Document doc, Element parent, String namespace, String name, String text) {
      Element element = doc.createElementNS(namespace, name);
      if (text != null) {
         element.setTextContent(text);
      }
      if (parent == null) {
         doc.appendChild(element);
      } else {
         parent.appendChild(element);
      }
      return element;
   }

   private static void write(HttpServletResponse response, int status, String type, String body)
         throws IOException {
      response.setStatus(status);
      response.setContentType(type + ";charset=UTF-8");
      response.getWriter().write(body);
   }
}
