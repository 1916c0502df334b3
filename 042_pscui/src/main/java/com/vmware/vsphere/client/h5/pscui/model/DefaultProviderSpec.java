/*
 * Binds a body such as {"defaultProvider": "example.local"} to one string. A body without that
 * property leaves it null, and extra properties are ignored.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of the default identity source
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultProviderSpec {
   private String defaultProvider;

   public String getDefaultProvider() {
      return defaultProvider;
   }

   public void setDefaultProvider(String defaultProvider) {
      this.defaultProvider = defaultProvider;
   }
}
