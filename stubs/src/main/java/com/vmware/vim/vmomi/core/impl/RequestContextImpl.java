// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.impl;

import java.util.HashMap;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.SignInfo;

/** A {@link RequestContext}: named values and the signing information of the calls. */
public class RequestContextImpl extends HashMap<String, Object> implements RequestContext {

   private static final long serialVersionUID = 1L;

   private SignInfo signInfo;

   public void setSignInfo(SignInfo signInfo) {
      this.signInfo = signInfo;
   }

   public SignInfo getSignInfo() {
      return signInfo;
   }
}
