// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.tokenservice;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class TokenExchangeTypes {

   public static class ExchangeSpec implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String grantType;
      private String subjectToken;
      private String subjectTokenType;
      private String actorToken;
      private String actorTokenType;
      private String requestedTokenType;

      public String getGrantType() {
         return grantType;
      }

      public void setGrantType(String grantType) {
         this.grantType = grantType;
      }

      public String getSubjectToken() {
         return subjectToken;
      }

      public void setSubjectToken(String subjectToken) {
         this.subjectToken = subjectToken;
      }

      public String getSubjectTokenType() {
         return subjectTokenType;
      }

      public void setSubjectTokenType(String subjectTokenType) {
         this.subjectTokenType = subjectTokenType;
      }

      public String getActorToken() {
         return actorToken;
      }

      public void setActorToken(String actorToken) {
         this.actorToken = actorToken;
      }

      public String getActorTokenType() {
         return actorTokenType;
      }

      public void setActorTokenType(String actorTokenType) {
         this.actorTokenType = actorTokenType;
      }

      public String getRequestedTokenType() {
         return requestedTokenType;
      }

      public void setRequestedTokenType(String requestedTokenType) {
         this.requestedTokenType = requestedTokenType;
      }
   }

   public static class Info implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      /**
       * Only the access token is kept in this stub, while the library's Info also carries further
       * fields of the exchange response, such as the issued token type.
       */
      private String accessToken;

      public String getAccessToken() {
         return accessToken;
      }

      public void setAccessToken(String accessToken) {
         this.accessToken = accessToken;
      }
   }
}
