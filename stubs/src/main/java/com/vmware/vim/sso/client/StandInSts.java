// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.sso.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.SsoRuntimeException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

/**
 * The sign-in stand-in: a plain security token service. It checks a user name and password against
 * the users file (system property {@code sso.standin.users}, default {@code stubs/users.properties},
 * lines {@code user@domain=password}) and issues tokens that carry the user, the time they are valid
 * and a signature of this process. A user name without a domain is of the local domain (system
 * property {@code sso.standin.domain}, default {@code vsphere.local}). Wrong passwords, unknown and
 * empty user names are refused. Tokens read back ({@link #parse}) must bear this process's signature
 * and must not have expired. A token's groups are those the groups file beside the users file
 * ({@code groups.properties}, lines {@code user@domain=group@domain,...}) lists for its subject.
 */
public final class StandInSts {

   private static final String ELEMENT = "StandInToken";
   private static final byte[] KEY = new byte[32];

   static {
      new SecureRandom().nextBytes(KEY);
   }

   private StandInSts() {
   }

   /** The SSO domain of this installation. */
   public static String localDomain() {
      return System.getProperty("sso.standin.domain", "vsphere.local");
   }

   /**
    * A token for a user of the users file.
    *
    * @throws TokenRequestRejectedException for an empty or unknown user name or a wrong password
    */
   public static SamlToken authenticate(String userName, String password, long lifetimeSecs, boolean delegable,
         boolean renewable) {
      if (userName == null || userName.trim().isEmpty()) {
         throw new TokenRequestRejectedException("No user name given");
      }
      PrincipalId user = principal(userName.trim());
      String expected = users().getProperty(user.toString());
      if (expected == null || password == null || !MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
         throw new TokenRequestRejectedException("Invalid user name or password");
      }
      return issue(user, lifetimeSecs, delegable, renewable, ConfirmationType.BEARER);
   }

   /**
    * A token for the holder of a certificate: its subject's common name, of the local domain, which
    * the users file must list (the password there is not asked for).
    *
    * @throws TokenRequestRejectedException when the users file does not list that name
    */
   public static SamlToken authenticate(X509Certificate certificate, TokenSpec spec) {
      if (certificate == null) {
         throw new TokenRequestRejectedException("No certificate given");
      }
      String dn = certificate.getSubjectX500Principal().getName();
      String cn = dn;
      for (String part : dn.split(",")) {
         if (part.trim().toUpperCase().startsWith("CN=")) {
            cn = part.trim().substring(3);
         }
      }
      PrincipalId holder = requireListed(new PrincipalId(cn, localDomain()));
      return issue(holder, spec.getTokenLifetime(),
            spec.getDelegationSpec() != null && spec.getDelegationSpec().isDelegable(), spec.isRenewable(),
            ConfirmationType.HOLDER_OF_KEY);
   }

   /**
    * A token for a service principal of this installation (a solution user of the local domain): the
    * server's own identity, not a user's, so it needs no password, but the users file must list it.
    *
    * @throws TokenRequestRejectedException for an empty name or one the users file does not list
    */
   public static SamlToken serviceToken(String principalName, long lifetimeSecs) {
      if (principalName == null || principalName.trim().isEmpty()) {
         throw new TokenRequestRejectedException("No service principal name given");
      }
      return issue(requireListed(new PrincipalId(principalName.trim(), localDomain())), lifetimeSecs, true, true,
            ConfirmationType.HOLDER_OF_KEY);
   }

   /** A new token of the same subject as a valid token of this stand-in. */
   public static SamlToken reissue(SamlToken source, long lifetimeSecs, boolean delegable, boolean renewable,
         ConfirmationType confirmation) {
      parse(source.toXml());
      return issue(source.getSubject(), lifetimeSecs, delegable, renewable, confirmation);
   }

   /**
    * Reads a token this stand-in issued.
    *
    * @throws InvalidTokenException when the text is no token, its signature does not match or it
    *            has expired
    */
   public static SamlToken parse(String xml) {
      try {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
         return fromElement(doc.getDocumentElement());
      } catch (InvalidTokenException e) {
         throw e;
      } catch (Exception e) {
         throw new InvalidTokenException("Not a token: " + e.getMessage());
      }
   }

   /** Reads a token element this stand-in issued; see {@link #parse}. */
   public static SamlToken fromElement(Element e) {
      if (!ELEMENT.equals(e.getTagName())) {
         throw new InvalidTokenException("Not a token of this SSO server");
      }
      Token token = new Token(e.getAttribute("id"), principal(e.getAttribute("subject")),
            Date.from(Instant.parse(e.getAttribute("start"))), Date.from(Instant.parse(e.getAttribute("end"))),
            Boolean.parseBoolean(e.getAttribute("delegable")), Boolean.parseBoolean(e.getAttribute("renewable")),
            ConfirmationType.valueOf(e.getAttribute("confirmation")));
      if (!MessageDigest.isEqual(sign(token).getBytes(StandardCharsets.US_ASCII),
            e.getAttribute("signature").getBytes(StandardCharsets.US_ASCII))) {
         throw new InvalidTokenException("The token's signature does not match");
      }
      if (token.getExpirationTime().before(new Date())) {
         throw new InvalidTokenException("The token has expired");
      }
      return token;
   }

   private static SamlToken issue(PrincipalId subject, long lifetimeSecs, boolean delegable, boolean renewable,
         ConfirmationType confirmation) {
      Instant now = Instant.now();
      return new Token(UUID.randomUUID().toString(), subject, Date.from(now),
            Date.from(now.plusSeconds(lifetimeSecs)), delegable, renewable, confirmation);
   }

   /** {@code user@domain}, {@code DOMAIN\\user} or {@code user} (local domain). */
   private static PrincipalId principal(String name) {
      int at = name.lastIndexOf('@');
      if (at > 0) {
         return new PrincipalId(name.substring(0, at), name.substring(at + 1));
      }
      int slash = name.indexOf('\\');
      if (slash > 0) {
         return new PrincipalId(name.substring(slash + 1), name.substring(0, slash));
      }
      return new PrincipalId(name, localDomain());
   }

   private static PrincipalId requireListed(PrincipalId principal) {
      if (users().getProperty(principal.toString()) == null) {
         throw new TokenRequestRejectedException("Unknown principal " + principal);
      }
      return principal;
   }

   private static Properties users() {
      return load(Paths.get(System.getProperty("sso.standin.users", "stubs/users.properties")));
   }

   /** The groups the groups file beside the users file lists for the principal (none without the file). */
   private static List<PrincipalId> groups(PrincipalId principal) {
      Path file = Paths.get(System.getProperty("sso.standin.users", "stubs/users.properties"))
            .resolveSibling("groups.properties");
      String groups = Files.exists(file) ? load(file).getProperty(principal.toString(), "") : "";
      List<PrincipalId> result = new ArrayList<PrincipalId>();
      for (String group : groups.split(",")) {
         if (!group.trim().isEmpty()) {
            result.add(principal(group.trim()));
         }
      }
      return result;
   }

   private static Properties load(Path file) {
      Properties properties = new Properties();
      try (InputStream in = Files.newInputStream(file)) {
         properties.load(in);
      } catch (IOException e) {
         throw new SsoRuntimeException("Cannot read the file " + file, e);
      }
      return properties;
   }

   private static String sign(Token t) {
      try {
         Mac mac = Mac.getInstance("HmacSHA256");
         mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
         String content = String.join("|", t.id, t.subject.toString(), t.start.toInstant().toString(),
               t.end.toInstant().toString(), String.valueOf(t.delegable), String.valueOf(t.renewable),
               t.confirmation.name());
         return Base64.getEncoder().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
      } catch (GeneralSecurityException e) {
         throw new SsoRuntimeException("Cannot sign a token", e);
      }
   }

   private static final class Token implements SamlToken {
      private static final long serialVersionUID = 1L;

      private final String id;
      private final PrincipalId subject;
      private final Date start;
      private final Date end;
      private final boolean delegable;
      private final boolean renewable;
      private final ConfirmationType confirmation;

      Token(String id, PrincipalId subject, Date start, Date end, boolean delegable, boolean renewable,
            ConfirmationType confirmation) {
         this.id = id;
         this.subject = subject;
         this.start = start;
         this.end = end;
         this.delegable = delegable;
         this.renewable = renewable;
         this.confirmation = confirmation;
      }

      @Override
      public String getId() {
         return id;
      }

      @Override
      public PrincipalId getSubject() {
         return subject;
      }

      @Override
      public SubjectNameId getSubjectNameId() {
         return new SubjectNameId(subject.toString());
      }

      @Override
      public List<PrincipalId> getGroupList() {
         return groups(subject);
      }

      @Override
      public Date getStartTime() {
         return (Date) start.clone();
      }

      @Override
      public Date getExpirationTime() {
         return (Date) end.clone();
      }

      @Override
      public boolean isDelegable() {
         return delegable;
      }

      @Override
      public boolean isRenewable() {
         return renewable;
      }

      @Override
      public ConfirmationType getConfirmationType() {
         return confirmation;
      }

      @Override
      public String toXml() {
         try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element e = doc.createElement(ELEMENT);
            e.setAttribute("id", id);
            e.setAttribute("subject", subject.toString());
            e.setAttribute("start", start.toInstant().toString());
            e.setAttribute("end", end.toInstant().toString());
            e.setAttribute("delegable", String.valueOf(delegable));
            e.setAttribute("renewable", String.valueOf(renewable));
            e.setAttribute("confirmation", confirmation.name());
            e.setAttribute("signature", sign(this));
            doc.appendChild(e);
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
         } catch (Exception ex) {
            throw new SsoRuntimeException("Cannot write a token", ex);
         }
      }

      @Override
      public String toString() {
         return "token " + id + " of " + subject + " until " + end.toInstant();
      }
   }
}
