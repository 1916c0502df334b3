package com.vmware.vsphere.client.h5.poweractions.specs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A wrapper that contains values needed to login a user in the ExecutionContext
 */
public class LoginRequestSpec {
   @JsonProperty("samlToken")
   public String samlToken;
   @JsonProperty("server")
   public String server;
   /**
    * Boxed Boolean, so unlike primitive flags it stays null when unset.
    */
   @JsonProperty("allLinked")
   public Boolean allLinked;
}
