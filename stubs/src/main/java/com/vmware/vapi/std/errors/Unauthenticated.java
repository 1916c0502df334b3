// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.std.errors;

/** The caller is not authenticated; the challenge names the authentication the server expects. */
public class Unauthenticated extends Error {
   private static final long serialVersionUID = 1L;

   private String challenge;

   public String getChallenge() {
      return challenge;
   }

   public void setChallenge(String challenge) {
      this.challenge = challenge;
   }
}
