// Stands in for the maker's library: the token service's exchange of an identity provider's token.
package com.vmware.vapi.internal.standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.vmware.oidc.standin.OidcProviderStandIn;
import com.vmware.vcenter.tokenservice.InvalidGrant;
import com.vmware.vcenter.tokenservice.TokenExchange;
import com.vmware.vcenter.tokenservice.TokenExchangeTypes;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

/**
 * The answer of {@code vcenter.tokenservice.TokenExchange.exchange}: a token of the sign-in stand-in
 * ({@link StandInSts}, base64-encoded as the service answers a SAML token) of the user that the subject token names,
 * a token of the OpenID Connect provider stand-in ({@link OidcProviderStandIn}), valid as long as the subject
 * token; {@link InvalidGrant} for a subject token that is none of its tokens or has expired.
 */
final class TokenExchanges {

   private TokenExchanges() {
   }

   /** The answer of the exchange, or null for another operation. */
   static JsonNode answer(String service, String operation, Object[] args) {
      if (!TokenExchange.class.getName().equals(service) || !"exchange".equals(operation)) {
         return null;
      }
      SamlToken subject;
      try {
         subject = OidcProviderStandIn.user(((TokenExchangeTypes.ExchangeSpec) args[0]).getSubjectToken());
      } catch (InvalidTokenException e) {
         return JsonNodeFactory.instance.objectNode().put("_type", InvalidGrant.class.getName());
      }
      long lifetime = (subject.getExpirationTime().getTime() - System.currentTimeMillis()) / 1000;
      TokenExchangeTypes.Info info = new TokenExchangeTypes.Info();
      info.setAccessToken(Base64.getEncoder().encodeToString(StandInSts.reissue(subject, lifetime, true, true,
            ConfirmationType.BEARER).toXml().getBytes(StandardCharsets.UTF_8)));
      return VapiStandIn.toJson(info);
   }
}
