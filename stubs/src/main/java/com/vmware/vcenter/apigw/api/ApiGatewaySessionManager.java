// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.TokenException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;

/**
 * Logs principals in to the API gateway with their tokens. A session lives until it is logged out or
 * its token expires; only valid tokens of the sign-in stand-in log in.
 */
public class ApiGatewaySessionManager {
   private final Map<String, SamlToken> sessions = new ConcurrentHashMap<>();

   /** @throws com.vmware.vim.sso.client.exception.InvalidTokenException for a token that is not valid */
   public ApiGatewaySession login(SamlToken token) {
      SamlToken valid = StandInSts.parse(token.toXml());
      String id = UUID.randomUUID().toString();
      sessions.put(id, valid);
      return new ApiGatewaySession(id, hash(id), domain -> {
         if (!SsoDomainHelper.getLocal().equals(domain)) {
            throw new TokenException("No token of the session for the SSO domain " + domain, null);
         }
         return new SamlTokenEx(valid, SsoDomainHelper.getLocal(), null);
      });
   }

   /** Whether the session is still alive. */
   public boolean ping(String sessionId) {
      SamlToken token = sessionId == null ? null : sessions.get(sessionId);
      if (token != null && token.getExpirationTime().getTime() < System.currentTimeMillis()) {
         sessions.remove(sessionId);
         return false;
      }
      return token != null;
   }

   public void logout(String sessionId) {
      sessions.remove(sessionId);
   }

   private static String hash(String id) {
      try {
         byte[] d = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
         StringBuilder b = new StringBuilder();
         for (int i = 0; i < 8; i++) {
            b.append(String.format("%02x", d[i]));
         }
         return b.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
