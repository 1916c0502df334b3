// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.security.impl;

import java.security.PrivateKey;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

/** A {@link SignInfo} made of a private key and a SAML token. */
public class SignInfoImpl implements SignInfo {

   private final PrivateKey privateKey;
   private final SamlToken token;

   public SignInfoImpl(PrivateKey privateKey, SamlToken token) {
      this.privateKey = privateKey;
      this.token = token;
   }
}
