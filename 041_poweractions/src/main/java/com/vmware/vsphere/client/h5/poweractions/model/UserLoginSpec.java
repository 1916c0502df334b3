/*
 * Carries a SAML token, read from and written to JSON under the key saml_token.
 */
package com.vmware.vsphere.client.h5.poweractions.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * User Login Spec VO
 */
public class UserLoginSpec {
   @JsonProperty("saml_token")
   public String samlToken;
}
