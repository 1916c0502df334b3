// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api;

import com.vmware.vcenter.apigw.api.sso.tokenmgmt.MutableTokenProvider;

/** A session of the API gateway: its id, a name that can be logged, and the tokens of its user. */
public class ApiGatewaySession {
   private final String id;
   private final String name;
   private final MutableTokenProvider tokenProvider;

   public ApiGatewaySession(String id, String name, MutableTokenProvider tokenProvider) {
      this.id = id;
      this.name = name;
      this.tokenProvider = tokenProvider;
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public MutableTokenProvider getTokenProvider() {
      return tokenProvider;
   }
}
