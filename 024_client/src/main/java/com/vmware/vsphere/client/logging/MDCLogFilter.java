/*
 * Puts details of each request into the logging context while the rest of the filter chain runs,
 * then removes them, so log lines written during the request carry its information.
 */
package com.vmware.vsphere.client.logging;

import com.vmware.vise.util.logging.LogUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter to process request and put/remove attributes to/from MDC
 */
public class MDCLogFilter extends OncePerRequestFilter {
   /* (non-Javadoc)
    * @see org.springframework.web.filter.OncePerRequestFilter#doFilterInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
    */
   @Override
   protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
         FilterChain filterChain)
         throws ServletException, IOException {
      LogUtil.putRequestInfoIntoLogContext(request);
      try {
         filterChain.doFilter(request, response);
      } finally {
         // Removal sits in finally so the context is cleared even when a later filter or the
         // servlet throws, and later work on the same thread does not log this request's details.
         LogUtil.removeRequestInfoFromLogContext();
      }
   }

}
