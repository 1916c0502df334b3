package com.vmware.vsphere.client.security.oauth2.logout;

import java.io.Serializable;

/**
 * The CspRequestData represents the data send as part of the request payload.
 */
class CspRequestData implements Serializable {
   /**
    * This field is the whole JSON body of the CSP logout POST, and its name is the property name
    * sent.
    */
   public String idToken;

   public CspRequestData(String token) {
      idToken = token;
   }
}
