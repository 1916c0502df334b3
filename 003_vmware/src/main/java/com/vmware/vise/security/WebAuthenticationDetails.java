package com.vmware.vise.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The details of a login: the login request and its parameters. The parameters
 * are the request's unless others were set (e.g. restored from a cookie).
 */
public class WebAuthenticationDetails
      extends org.springframework.security.web.authentication.WebAuthenticationDetails {
   private static final long serialVersionUID = 1L;

   private final transient HttpServletRequest _request;
   private Map<String, String> _parameterMap;

   public WebAuthenticationDetails(HttpServletRequest request) {
      super(request);
      _request = request;
   }

   /**
    * @return the login request
    */
   public HttpServletRequest getRequest() {
      return _request;
   }

   /**
    * @return the value of the login parameter, null when it is absent
    */
   public String getParameter(String name) {
      if (_parameterMap != null) {
         return _parameterMap.get(name);
      }
      return _request != null ? _request.getParameter(name) : null;
   }

   /**
    * Sets the login parameters, in place of the request's.
    */
   public void setParameterMap(Map<String, String> parameterMap) {
      _parameterMap = parameterMap;
   }
}
