// Stands in for an external OpenID Connect identity provider (its authorization, token and logout endpoints).
package com.vmware.oidc.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;
import org.springframework.web.util.UriComponentsBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

/**
 * A plain OpenID Connect provider on this server, below its route, whose users are those of the sign-in
 * stand-in ({@link StandInSts}, the users file):
 * <ul>
 * <li>{@code GET <route>/authorize?redirect_uri&state}: the user signs in with HTTP basic authentication (401
 * without it or with a wrong password); a code of the user is sent to the {@code redirect_uri} with the
 * {@code state};</li>
 * <li>{@code POST <route>/token}: for {@code grant_type=authorization_code} and a code it gave (once), or for
 * {@code grant_type=refresh_token} and a refresh token it gave that has not expired, it answers the user's
 * access, id and refresh tokens (400 {@code invalid_grant} otherwise);</li>
 * <li>{@code GET <route>/logout?post_logout_redirect_uri}: sends the browser there.</li>
 * </ul>
 * A token is the sign-in stand-in's token of the user (carrying the user and its expiry, signed by this process),
 * base64url-encoded; {@link #user} reads it back.
 */
public class OidcProviderStandIn implements HttpRequestHandler {

   /** Seconds an access or id token is valid. */
   private static final long TOKEN_LIFETIME = 1800;
   private static final long REFRESH_LIFETIME = 8 * 3600;

   private final Map<String, SamlToken> _codes = new ConcurrentHashMap<>();
   private final ObjectMapper _mapper = new ObjectMapper();
   private final String _route;

   /**
    * @param route the path the stand-in is mapped at, e.g. "/oidc-standin"
    */
   public OidcProviderStandIn(String route) {
      _route = route;
   }

   /**
    * The sign-in stand-in's token that a token of this provider is.
    *
    * @throws InvalidTokenException when it is none or has expired
    */
   public static SamlToken user(String token) {
      try {
         return StandInSts.parse(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
      } catch (IllegalArgumentException e) {
         throw new InvalidTokenException("Not a token of this provider");
      }
   }

   @Override
   public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String path = request.getRequestURI().substring(request.getContextPath().length() + _route.length());
      if ("/authorize".equals(path)) {
         authorize(request, response);
      } else if ("/token".equals(path) && "POST".equals(request.getMethod())) {
         token(request, response);
      } else if ("/logout".equals(path) && request.getParameter("post_logout_redirect_uri") != null) {
         response.sendRedirect(request.getParameter("post_logout_redirect_uri"));
      } else {
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
   }

   private void authorize(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String redirectUri = request.getParameter("redirect_uri");
      if (redirectUri == null) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No redirect_uri");
         return;
      }
      String authorization = request.getHeader("Authorization");
      SamlToken user;
      try {
         String[] credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
               StandardCharsets.UTF_8).split(":", 2);
         user = StandInSts.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : null,
               REFRESH_LIFETIME, true, true);
      } catch (RuntimeException e) {
         response.setHeader("WWW-Authenticate", "Basic realm=\"oidc-standin\"");
         response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in with a user of the users file");
         return;
      }
      String code = UUID.randomUUID().toString();
      _codes.put(code, user);
      response.sendRedirect(UriComponentsBuilder.fromUriString(redirectUri).queryParam("code", code)
            .queryParam("state", request.getParameter("state")).encode().build().toUriString());
   }

   private void token(HttpServletRequest request, HttpServletResponse response) throws IOException {
      SamlToken user = null;
      if ("authorization_code".equals(request.getParameter("grant_type")) && request.getParameter("code") != null) {
         user = _codes.remove(request.getParameter("code"));
      } else if ("refresh_token".equals(request.getParameter("grant_type"))
            && request.getParameter("refresh_token") != null) {
         try {
            user = user(request.getParameter("refresh_token"));
         } catch (InvalidTokenException e) {
            user = null;
         }
      }
      ObjectNode answer = _mapper.createObjectNode();
      if (user == null) {
         response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
         answer.put("error", "invalid_grant");
      } else {
         answer.put("access_token", encode(StandInSts.reissue(user, TOKEN_LIFETIME, true, true,
               ConfirmationType.BEARER)));
         answer.put("token_type", "Bearer");
         answer.put("expires_in", TOKEN_LIFETIME);
         answer.put("id_token", encode(StandInSts.reissue(user, TOKEN_LIFETIME, false, false,
               ConfirmationType.BEARER)));
         answer.put("refresh_token", encode(StandInSts.reissue(user, REFRESH_LIFETIME, false, true,
               ConfirmationType.BEARER)));
      }
      response.setContentType("application/json");
      response.getWriter().write(_mapper.writeValueAsString(answer));
   }

   private static String encode(SamlToken token) {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(token.toXml().getBytes(StandardCharsets.UTF_8));
   }
}
