/*
 * Translates between remember-me cookie tokens and web authentication details, carrying a service
 * URL and a thumbprint as the j_serviceUrl and j_thumbprint parameters so that a restored login
 * gets the same values.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vise.security.spring.RememberMeHandler;
import com.vmware.vise.security.spring.WebAuthenticationDetails;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class VimRememberMeHandler implements RememberMeHandler {
   public WebAuthenticationDetails getAuthenticationDetails(
         HttpServletRequest request, String[] cookieTokens) {
      // Token order must match getCookieTokens: index 0 is the URL and index 1 the thumbprint; an
      // array shorter than two throws ArrayIndexOutOfBoundsException.
      String serviceUrl = cookieTokens[0];
      String thumbprint = cookieTokens[1];
      WebAuthenticationDetails details = new WebAuthenticationDetails(request);
      Map<String, String> parameterMap = new HashMap<String, String>();
      parameterMap.put("j_serviceUrl", serviceUrl);
      parameterMap.put("j_thumbprint", thumbprint);
      // The map passed here holds only these two entries.
      details.setParameterMap(parameterMap);
      return details;
   }

   public String[] getCookieTokens(HttpServletRequest request,
         WebAuthenticationDetails details) {
      String serviceUrl = details.getParameter("j_serviceUrl");
      String thumbprint = details.getParameter("j_thumbprint");
      // Always exactly two tokens, in the order getAuthenticationDetails reads them back.
      String[] cookieTokens = new String[2];
      cookieTokens[0] = serviceUrl;
      cookieTokens[1] = thumbprint;
      return cookieTokens;
   }
}
