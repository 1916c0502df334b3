package com.vmware.vsphere.client.security.websso;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.vmware.identity.websso.client.AssertionConsumerService;
import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.Message;
import com.vmware.identity.websso.client.SPConfiguration;
import com.vmware.identity.websso.client.SingleLogoutService;
import com.vmware.identity.websso.client.SingleSignOnService;
import com.vmware.identity.websso.client.ValidationResult;
import com.vmware.vise.util.DocumentBuilderFactorySource;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Collection of helper methods for the Web SSO configuration.
  */
public class WebssoUtil {

   // The name of the session property containing the value of the session index
   private static final String WEBSSO_SESSION_INDEX = "WEBSSO-SESSION-INDEX";
   private static final String SESSION_USERNAME_COOKIE_NAME = "VSPHERE-USERNAME";
   private static final String SESSION_INDEX_COOKIE_NAME = "VSPHERE-CLIENT-SESSION-INDEX";
   private static final String SESSION_COOKIE_PATH = "/";
   private static final String COOKIE_ENCODING_CHARSET = Charsets.UTF_8.name();
   private static final Log _logger = LogFactory.getLog(MethodHandles.lookup()
         .lookupClass());
   /**
    * Only cookies named here are URL-decoded by getCookieValue. setSessionCookies encodes exactly
    * these two, so a cookie added to one side must be added to the other, or its stored and read
    * values will differ.
    */
   private static final Set<String> URL_ENCODED_COOKIES = ImmutableSet.of(
         SESSION_USERNAME_COOKIE_NAME, SESSION_INDEX_COOKIE_NAME);

   private static final DocumentBuilderFactorySource BUILDER_FACTORY_SOURCE =
      DocumentBuilderFactorySource.INSTANCE;

   /**
    * Method used to build the IDP configuration from the IDP metadata
    * @param idpAlias
    * @param idpMetadata
    * @return
    * @throws Exception
    */
   public static IDPConfiguration getIDPConfigurationFromMetadata(String idpAlias, String idpMetadata)
         throws Exception {
      // Convert the idp metadata into input stream
      ByteArrayInputStream metadataInputSteam = new ByteArrayInputStream(idpMetadata.getBytes());

      DocumentBuilderFactory factory = BUILDER_FACTORY_SOURCE.createDocumentBuilderFactory();
      // Namespace awareness is required because the lookups below use getElementsByTagNameNS with
      // the SAML metadata namespace. A non-aware parser would not match them.
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(metadataInputSteam);
      IDPConfiguration idpConfiguration =
         getIDPConfigurationFromMetadataDocument(document);
      // The alias is set after parsing and replaces the entityID placeholder set by
      // importIDPSSODescriptor.
      idpConfiguration.setAlias(idpAlias);
      return idpConfiguration;
   }

   /**
    * Creates complete, default SP configuration, based on
    * machine environment and server configuration parameters
    *
    * @param spAlias (in most cases it can be derived from the request, e.g.
    * request.getServerName()), but this is not mandatory
    * @param webContextPrefix, example : https://machine, http://10.20.255.35
    * @param signerCert
    * @param signerKey
    * @return
    */
   public static SPConfiguration createDefaultSPConfiguration(String spAlias,
         String webContextPrefix, X509Certificate signerCert, PrivateKey signerKey) {
      // These are the default SSO and SLO paths, which are appended to webContextPrefix.
      return createDefaultSPConfiguration(spAlias, webContextPrefix, signerCert, signerKey,
            "/saml/websso/sso","/saml/websso/slo");
   }

   /**
    * Creates complete, default SP configuration, based on
    * machine environment and server configuration parameters
    *
    * @param spAlias (in most cases it can be derived from the request, e.g.
    * <code>request.getServerName()</code>), but this is not mandatory
    * @param webContextPrefix, example : https://machine, http://10.20.255.35
    * @param signerCert
    * @param signerKey
    * @param ssoEndpoint SSO endpoint URL
    * @param sloEndpoint SLO endpoint URL
    * @return
    */
   public static SPConfiguration createDefaultSPConfiguration(String spAlias,
         String webContextPrefix, X509Certificate signerCert,
         PrivateKey signerKey, String ssoEndpoint, String sloEndpoint) {
      String entityID = webContextPrefix + "/saml/websso/metadata";

      boolean isAuthnReqSigned = true;

      List<String> nameIDFormats = new LinkedList<String>();

      nameIDFormats.add("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");

      nameIDFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");

      String ssoServicAddress = webContextPrefix + ssoEndpoint;
      List<AssertionConsumerService> assertionConsumerServices =
            new LinkedList<AssertionConsumerService>();

      // This is the only assertion consumer service: HTTP-POST, marked default, with index 0.
      assertionConsumerServices.add(new AssertionConsumerService(
            ssoServicAddress, true,
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", 0));

      String singleLogoutServiceAddress = webContextPrefix + sloEndpoint;

      List<SingleLogoutService> singleLogoutServices = new LinkedList<SingleLogoutService>();

      // Both logout bindings share one address, and only the binding differs.
      singleLogoutServices.add(new SingleLogoutService(
            singleLogoutServiceAddress,
            "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"));

      singleLogoutServices.add(new SingleLogoutService(
            singleLogoutServiceAddress,
            "urn:oasis:names:tc:SAML:2.0:bindings:SOAP"));


      return new SPConfiguration(spAlias, entityID, isAuthnReqSigned,
            signerKey, signerCert, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
            nameIDFormats, assertionConsumerServices, singleLogoutServices);
   }

   /**
    * Provides the spAlias value based on the request
    * which was sent
    * @param request - original request
    * @return - the path to use as the spAlias
    */
   public static String getSPAlias(HttpServletRequest request) {
      String spAlias = request.getServerName();
      int serverPort = request.getServerPort();
      // A non-positive port is left out. For example, port 9443 gives the server name followed by
      // ":9443".
      if (serverPort > 0) {
         spAlias = spAlias + ":" + serverPort;
      }
      return spAlias;
   }

   /**
    * Method used to create the metadata for a specific SP configuration
    * @param spConfiguration
    * @return
    * @throws Exception
    */
   public static String getMetadataFromSPConfiguration(
         SPConfiguration spConfiguration) throws Exception {
       // The SP metadata is produced as a DOM document first and then serialized to a string.
       Document document =
             getMetadataDocumentFromSPConfiguration(spConfiguration);
       String metadata = XMLUtil.xmlToString(document);
       return metadata;
   }

   /**
    * Method used to create a simple response back to the client
    * @param response
    * @param contentType
    * @param content
    * @throws IOException
    */
   public static void sendResponse(HttpServletResponse response,
         String contentType, String content) throws IOException {
      response.setContentType(contentType);
      PrintWriter writer = response.getWriter();
      writer.println(content);
      // Closing the writer commits the response, so nothing more can be written to it after this
      // call.
      writer.close();
   }

   /**
    * Sets session cookies
    *
    * @param response - response to which the cookies will be added
    * @param username - username we want saved in the cookie
    * @param sessionIndex - session index value we want saved in the cookie
    */
   public static void setSessionCookies(HttpServletResponse response,
         String username, String sessionIndex)
   throws UnsupportedEncodingException {
      // The cookie values are URL encoded

      String encodedUsername = URLEncoder.encode(username,
            COOKIE_ENCODING_CHARSET);

      // Username cookie
      Cookie usernameCookie = new Cookie(SESSION_USERNAME_COOKIE_NAME,
            encodedUsername);
      // Path "/" sends the cookie for every path on the host.
      usernameCookie.setPath(SESSION_COOKIE_PATH);

      // HttpOnly keeps the cookie out of page scripts, and Secure limits it to HTTPS requests.
      usernameCookie.setHttpOnly(true);
      usernameCookie.setSecure(true);

      response.addCookie(usernameCookie);

      // SessionIndex cookie (an OAuth2 sign-in has no session index)
      if (sessionIndex == null) {
         return;
      }
      String encodedSessionIndex = URLEncoder.encode(sessionIndex,
            COOKIE_ENCODING_CHARSET);

      Cookie sessionIndexCookie = new Cookie(SESSION_INDEX_COOKIE_NAME,
            encodedSessionIndex);
      sessionIndexCookie.setPath(SESSION_COOKIE_PATH);

      sessionIndexCookie.setHttpOnly(true);
      sessionIndexCookie.setSecure(true);

      response.addCookie(sessionIndexCookie);
   }

   /**
    * Finds the username cookie in the request and reuturns its value.
    *
    * Note: The value is URL decoded.
    *
    * @param request
    * @return
    * @throws UnsupportedEncodingException
    */
   public static String getUsernameCookieValue(HttpServletRequest request)
   throws UnsupportedEncodingException {
      return getCookieValue(request.getCookies(), SESSION_USERNAME_COOKIE_NAME,
            null);
   }

   /**
    * Finds the session index cookie in the request and reuturns its value.
    *
    * Note: The value is URL decoded.
    *
    * @param request
    * @return
    * @throws UnsupportedEncodingException
    */
   public static String getSessionIndexCookieValue(HttpServletRequest request)
   throws UnsupportedEncodingException {
      return getCookieValue(request.getCookies(),
            SESSION_INDEX_COOKIE_NAME, null);
   }

   // Finds the cookie with cookieName in the cookies collection, URL
   // decodes it if it is URL encoded and returns it.
   // If the Cookie is not found, returns defaultValue.
   private static String getCookieValue(Cookie cookies[],
         String cookieName, String defaultValue)
   throws UnsupportedEncodingException {
      if(cookies != null) {
         for (Cookie cookie : cookies) {
            // The first cookie with a matching name wins. A missing cookie array or a missing
            // cookie yields defaultValue, which is null for both public getters.
            if (cookieName.equals(cookie.getName())) {
               // We are using UTF-8 for decoding the values.
               return URL_ENCODED_COOKIES.contains(cookieName) ?
                     URLDecoder.decode(cookie.getValue(),
                           COOKIE_ENCODING_CHARSET) : cookie.getValue();
            }
         }
      }
      return defaultValue;
   }

   public static void setSessionIndex(HttpServletRequest request,
         String sessionIndex)    {
      // getSession() creates a session when none exists, so setting the index always leaves the
      // request with a session.
      request.getSession().setAttribute(WEBSSO_SESSION_INDEX, sessionIndex);
   }

   public static String getWebSsoSessionIndex(HttpServletRequest request) {
      // This returns null when no index was stored. A session is created as a side effect if none
      // exists.
      return (String)request.getSession().getAttribute(WEBSSO_SESSION_INDEX);
   }

   /**
    * Inspects the errors from a ValidationResult object to determine if there is
    * a special case that we can handle.
    *
    * @param result validation result
    * @param request Servlet request which originated the validation error
    * @param logger
    *
    * @return <code>true</code> if we can handle the special case,
    * <code>false</code> if no special case was detected
    */
   static boolean handleSpecialValidationCases(ValidationResult result,
                                               HttpServletRequest request,
                                               Log logger) {
      // The substatus must match this exact text, trailing space included. The request attribute
      // set below makes one refresh-and-retry possible. A second failure, seen through
      // REFRESHED_METADATA_AND_RETRYING, returns false, so a rejected issuer cannot cause an
      // endless retry loop.
      if ("Issuer not trusted: ".equals(result.getSubstatus())) {
         try {
            WebssoAction currentAction = WebssoAction.getFromRequest(request);
            if (currentAction == WebssoAction.REFRESHED_METADATA_AND_RETRYING) {
               logger.error("Detected an 'Issuer not trusted: ' error again. " +
                            "Will not retry anymore");
               return false;
            } else {
               logger.error("[WebssoUtil] Detected an 'Issuer not trusted: ' error. " +
                            "Sending a 'Refresh metadata & retry' signal");
               WebssoAction.REFRESH_METADATA_AND_RETRY.setInRequest(request);
               return true;
            }
         } catch(Exception exception) {
            logger.error("Failed to do custom processing of an ISSUER error. " +
                         "Falling back to standard error processing.",
                         exception);
            return false;
         }
      } else {
         // No special case detected
         return false;
      }
   }

   private static IDPConfiguration getIDPConfigurationFromMetadataDocument(
         Document idpMetadataDocument) throws Exception {
      // Only the first EntityDescriptor in the document is imported, and any others are ignored.
      Element entityDescriptor = (Element) idpMetadataDocument.getElementsByTagNameNS(
            "urn:oasis:names:tc:SAML:2.0:metadata", "EntityDescriptor").item(0);

      if (isExpired(entityDescriptor)) {
         throw(new Exception("Document has expired!"));
      }
      return importIDPEntity(entityDescriptor);
   }

   private static IDPConfiguration importIDPEntity(Element entityDescriptor)
         throws Exception {
      String entityID = entityDescriptor.getAttribute("entityID");
      NodeList idpDescriptorNodeList = entityDescriptor.getElementsByTagNameNS(
            "urn:oasis:names:tc:SAML:2.0:metadata", "IDPSSODescriptor");

      if (idpDescriptorNodeList.getLength() == 0) {
         throw(new Exception(
               "SAML medadata error: file does not have a idp or sp descriptor!"));
      }
      return importIDPSSODescriptor((Element) idpDescriptorNodeList.item(0),entityID);
   }

   private static IDPConfiguration importIDPSSODescriptor(Element idpSsoDescriptor,
         String entityID) throws Exception {
      NodeList signingKeyDescriptorList = idpSsoDescriptor.getElementsByTagNameNS(
            "urn:oasis:names:tc:SAML:2.0:metadata", "KeyDescriptor");

      if (signingKeyDescriptorList.getLength() == 0) {
         throw(new Exception("SAML metadata error: no signing key for IDP"));

      }
      Element signingKeyDescriptor = (Element) signingKeyDescriptorList.item(0);
      // Only the first KeyDescriptor is checked. If it is not marked use="signing", import fails
      // even when a later descriptor is a signing key.
      if (!signingKeyDescriptor.getAttribute("use").equals("signing")) {
         throw(new Exception("SAML metadata error: no signing key for IDP"));
      }
      // This matches the qualified name, so the certificate is found only when the metadata uses
      // the "ds" prefix for the signature namespace.
      Element keyInfo = (Element) signingKeyDescriptor.getElementsByTagName("ds:KeyInfo").item(0);
      Collection<Certificate> certificates = keyInfo == null ? null : parseCertificates(keyInfo);
      if (certificates == null) {
         throw(new Exception("SAML metadata error: no signing certificate for IDP"));
      }

      List<String> nameIDFormats = parseNameIDFormats(idpSsoDescriptor);

      List<SingleSignOnService> ssoList = parseSsoServices(idpSsoDescriptor);

      List<SingleLogoutService> sloList = parseSloServices(idpSsoDescriptor);

      // The entityID serves as both alias and entity ID here. The caller overwrites the alias
      // afterwards, and only the first parsed certificate is used.
      return new IDPConfiguration(entityID, // alias
            entityID, // entityID
            (X509Certificate) certificates.toArray()[0], nameIDFormats,
            ssoList, sloList);
   }

   private static Document getMetadataDocumentFromSPConfiguration(
         SPConfiguration spConfiguration) throws ParserConfigurationException,
         CertificateEncodingException {

      DocumentBuilder documentBuilder = BUILDER_FACTORY_SOURCE.createDocumentBuilder();
      // Creating the XML document
      Document doc = documentBuilder.newDocument();
      Element rootElement = createEntitiesDescriptor(doc, spConfiguration);
      doc.appendChild(rootElement);

      Element entityDescriptor = createSPEntityDescriptor(doc,
            spConfiguration);
      rootElement.appendChild(entityDescriptor);
      return doc;
   }

   private static Element createEntitiesDescriptor(Document document, SPConfiguration spConfiguration) {
      Element element = document.createElementNS(
            "urn:oasis:names:tc:SAML:2.0:metadata", "EntitiesDescriptor");
      // The SP alias becomes the Name of the root EntitiesDescriptor.
      element.setAttribute("Name", spConfiguration.getAlias());
      return element;
   }

   private static Element createSPEntityDescriptor(Document document,
         SPConfiguration spConfiguration) throws CertificateEncodingException {
      Element element = document.createElementNS(
            "urn:oasis:names:tc:SAML:2.0:metadata", "EntityDescriptor");
      element.setAttribute("entityID", spConfiguration.getEntityID());
      Element spSsoDescriptor = createSPSSODescriptor(document,
            spConfiguration);
      element.appendChild(spSsoDescriptor);
      return element;
   }

   private static Element createSPSSODescriptor(Document document,
         SPConfiguration spConfiguration) throws CertificateEncodingException {
      // Children are appended in the order the SAML metadata schema requires: KeyDescriptor, then
      // SingleLogoutService, then NameIDFormat, then AssertionConsumerService. Reordering these
      // blocks produces metadata that does not follow that sequence.
      Element spSsoDescriptor = document.createElement("SPSSODescriptor");

      // The boolean is written as the text "true" or "false".
      spSsoDescriptor.setAttribute("AuthnRequestsSigned",
            new Boolean(spConfiguration.isAuthnRequestsSigned()).toString());

      spSsoDescriptor.setAttribute("protocolSupportEnumeration",
            "urn:oasis:names:tc:SAML:2.0:protocol");

      Element keyDescriptor = createSPKeyDescriptor(document, spConfiguration);

      if(keyDescriptor != null) {
         spSsoDescriptor.appendChild(keyDescriptor);
      }

      for (SingleLogoutService logoutService : spConfiguration.getSingleLogoutServices()) {
         Element sloServiceElem = createSingleLogoutService(document, logoutService);
         if(sloServiceElem != null) {
            spSsoDescriptor.appendChild(sloServiceElem);
         }
      }

      for(String nameFormat : spConfiguration.getNameIDFormats()) {
         Element element = createNameIDFormat(document, nameFormat);
         if(element != null) {
            spSsoDescriptor.appendChild(element );
         }
      }

      for(AssertionConsumerService service : spConfiguration.getAssertionConsumerServices()) {
         Element element = createAssertionConsumerService(document,
               service);
         if(element != null) {
            spSsoDescriptor.appendChild(element);
         }
      }

      return spSsoDescriptor;
   }

   private static Element createSPKeyDescriptor(Document document,
         SPConfiguration spConfiguration) throws CertificateEncodingException {
      Element keyDescriptor = null;
      X509Certificate cert = spConfiguration.getSigningCertificate();

      // Without a signing certificate, no KeyDescriptor is emitted and the SP metadata carries no
      // key.
      if (cert == null) {
         return null;
      }

      keyDescriptor = document.createElement("KeyDescriptor");
      // The ds children are created with plain createElement and a "ds:" name. This attribute
      // declares the prefix so the serialized XML binds it to the XML signature namespace.
      keyDescriptor.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
      keyDescriptor.setAttribute("use", "signing");
      Element keyInfo = document.createElement("ds:KeyInfo");
      Element x509Data = document.createElement("ds:X509Data");

      x509Data.appendChild(createCertificate(document, cert));
      keyInfo.appendChild(x509Data);
      keyDescriptor.appendChild(keyInfo);
      return keyDescriptor;
   }

   private static Element createCertificate(Document document,
         X509Certificate cert) throws CertificateEncodingException {
      Element x509CertificateElem = document.createElement("ds:" + "X509Certificate");
      // The DER encoding is written as unchunked Base64 text.
      x509CertificateElem.appendChild(document.createTextNode(new String(
            Base64.encodeBase64(cert.getEncoded()))));
      return x509CertificateElem;
   }

   private static Element createNameIDFormat(Document document,
         String nameFormat) {
      Element nameFormatElement = document.createElement("NameIDFormat");
      nameFormatElement.appendChild(document.createTextNode(nameFormat));
      return nameFormatElement;
   }

   private static Element createAssertionConsumerService(Document document,
         AssertionConsumerService assertionConsumerService) {

      // Null entries are skipped, and the caller appends nothing for them.
      if (assertionConsumerService == null) {
         return null;
      }


      Element acsElement = document.createElement("AssertionConsumerService");

      String address = assertionConsumerService.getLocation();
      acsElement.setAttribute("Binding",
            assertionConsumerService.getBinding());
      acsElement.setAttribute("Location", address);

      // The index is written as a decimal string. isDefault is written only when true, and is left
      // out otherwise.
      acsElement.setAttribute("index",
            Integer.toString(assertionConsumerService.getIndex()));

      if (assertionConsumerService.isDefault()) {
         acsElement.setAttribute("isDefault", "true");
      }

      return acsElement;
   }

   private static Element createSingleLogoutService(Document document,
         SingleLogoutService sloService) {
      if (sloService == null) {
         return null;
      }

      Element sloElement = document.createElement("SingleLogoutService");
      String address = sloService.getLocation();
      sloElement.setAttribute("Binding", sloService.getBinding());
      sloElement.setAttribute("Location", address);
      return sloElement;
   }

   private static Collection<Certificate> parseCertificates(Element keyInfo)
         throws CertificateException {
      NodeList x509DataNodeList = keyInfo.getElementsByTagName("ds:X509Data");

      // A missing X509Data or X509Certificate element yields null instead of an empty collection.
      if (x509DataNodeList.getLength() == 0) {
         return null;
      }
      Element x509Data = (Element) x509DataNodeList.item(0);
      NodeList x509ElementList = x509Data.getElementsByTagName("ds:X509Certificate");
      if (x509ElementList.getLength() == 0) {
         return null;
      }

      Collection<Certificate> certCollection = new ArrayList();

      for (int i = 0; i < x509ElementList.getLength(); i++) {
         Element x509Element = (Element) x509ElementList.item(i);
         if (x509Element != null) {
            byte[] derEncodedCert = Base64.decodeBase64(x509Element.getTextContent().getBytes());
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(
                  "X.509").generateCertificate(
                  new ByteArrayInputStream(derEncodedCert));
            certCollection.add(cert);

         }
      }

      if (certCollection.size() == 0) {
         return null;
      }
      return certCollection;
   }

   private static List<String> parseNameIDFormats(Element idpSsoDescriptor)  {

      // These lookups match unprefixed element names only, so they find elements written in the
      // default namespace.
      NodeList nameIDFormatNodeList = idpSsoDescriptor.getElementsByTagName("NameIDFormat");

      // When no element is present, this returns null instead of an empty list, and the
      // configuration receives null.
      if (nameIDFormatNodeList.getLength() == 0) {
         return null;
      }

      List<String> result = new ArrayList();

      for (int i = 0; i < nameIDFormatNodeList.getLength(); i++) {
         result.add(nameIDFormatNodeList.item(i).getTextContent());
      }
      if (result.size() == 0) {
         return null;
      }
      return result;
   }

   private static List<SingleLogoutService> parseSloServices(Element idpSsoDescriptor) {
      List<SingleLogoutService> result = null;
      NodeList sloServiceNodeList = idpSsoDescriptor.getElementsByTagName("SingleLogoutService");
      if (sloServiceNodeList.getLength() == 0) {
         return null;
      }

      result = new ArrayList();
      for (int i = 0; i < sloServiceNodeList.getLength(); i++) {
         Element sloServiceElem = (Element) sloServiceNodeList.item(i);
         result.add(new SingleLogoutService(sloServiceElem
               .getAttribute("Location"), sloServiceElem
               .getAttribute("Binding")));
      }
      if (result.size() == 0) {
         return null;
      }
      return result;
   }

   private static List<SingleSignOnService> parseSsoServices(Element idpSsoDescriptor) {
      List<SingleSignOnService> result = null;
      NodeList ssoServiceNodeList = idpSsoDescriptor.getElementsByTagName("SingleSignOnService");
      if(ssoServiceNodeList.getLength() == 0) {
         return null;
      }

      result = new ArrayList();
      for (int i = 0; i < ssoServiceNodeList.getLength(); i++) {
         Element ssoServiceElem = (Element) ssoServiceNodeList.item(i);
         result.add(new SingleSignOnService(ssoServiceElem.getAttribute("Location"), ssoServiceElem.getAttribute("Binding")));
      }
      if (result.size() == 0) {
         return null;
      }
      return result;
   }

   private static boolean isExpired(Element entityDescriptor) throws ParseException {
      String validUntilStr = entityDescriptor.getAttribute("validUntil");

      // An empty or absent validUntil attribute means the metadata never expires.
      if (StringUtil.isNullOrEmpty(validUntilStr)) {
         // the validUntil attribute was not set, so the metadata can't be expired
         return false;
      }

      TimeZone tz = TimeZone.getTimeZone("UTC");
      Calendar currentTimeCalendar = Calendar.getInstance(tz);
      Date currentTime = currentTimeCalendar.getTime();
      // This accepts only whole-second UTC timestamps ending in a literal Z. Any other form makes
      // parse throw, and the ParseException propagates to the metadata import.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      dateFormat.setTimeZone(tz);
      Date validUntilDate = dateFormat.parse(validUntilStr);
      // A validUntil equal to the current instant still counts as valid. Only times strictly
      // earlier count as expired.
      if (validUntilDate.before(currentTime)) {
         return true;
      }
      return false;
   }

   /**
    * Logs message details in the log.
    *
    * @param message [in] A SAML message
    * @param requestId [in, optional] the api request id. if not null, it will
    *                   be logged.
    */
   public static void logMessageDetails(@Nonnull Message message,
                                        @Nullable String requestId) {

      // A null message throws IllegalArgumentException before anything is logged.
      Validate.notNull(message);

      // The request id prefix is added only when one is given. Message fields are logged with no
      // escaping.
      _logger.info((requestId != null ? "["+requestId+"] " : "")
            + "Message details:"
            + " id="          + message.getId()
            + ", type="        + message.getType()
            + ", source='"     + message.getSource()
            + "', target='"    + message.getTarget()
            + "', issueInstant='" + message.getIssueInstant()
            + "'"
            );
   }

   /**
    * Enumerates the actions that can be performed
    * when the user is logging/relogging
    */
   enum WebssoAction {

      /**
       * Refresh the IDP metadata and retry the SSO request
       */
     REFRESH_METADATA_AND_RETRY,

      /**
       * Indicates (and initiates) a retry of a previously failed login or relogin request,
       * which we have refreshed the metadata for.
       */
     REFRESHED_METADATA_AND_RETRYING;

      /**
       * This is a request attribute, so an action lives only for the current request and is not
       * kept in the session.
       */
      private static final String REQ_ATTR_NAME__WEBSSO_ACTION = "#WebssoAction#";

     /**
      * Sets an action in the request object.
      *
      * @param request
      */
     public void setInRequest(HttpServletRequest request) {
        request.setAttribute(REQ_ATTR_NAME__WEBSSO_ACTION, this);
     }

      /**
       * Pull out the action from a request object. The action should have been
       * previously set in the request, using {@link #setInRequest(HttpServletRequest)}.
       *
       * If no action was set in the request, <code>null</code> will be returned
       *
       * @param request
       * @return an action performed when the user is logging/relogging
       */
      public static WebssoAction getFromRequest(HttpServletRequest request) {
         // This returns null when no action was set, which handleSpecialValidationCases treats as
         // a first attempt.
         return (WebssoAction) request.getAttribute(REQ_ATTR_NAME__WEBSSO_ACTION);
      }
   }

}
