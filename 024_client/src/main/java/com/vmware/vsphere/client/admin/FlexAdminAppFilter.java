/*
 * Servlet filter, run once per request, that passes a request on only when it comes from this
 * machine; any other request fails with a localized ServletException naming the client. A request
 * counts as local when its remote address is a loopback address, or when that address, or the same
 * address without its IPv6 scope suffix, is among the machine's local IP addresses. Any error
 * during the check counts as remote.
 */
package com.vmware.vsphere.client.admin;

import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.mixed.MixedServiceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public class FlexAdminAppFilter extends OncePerRequestFilter {

   private static final Log _logger = LogFactory.getLog(FlexAdminAppFilter.class);

   /*
    * (non-Javadoc)
    * 
    * @see
    * org.springframework.web.filter.OncePerRequestFilter#doFilterInternal(javax
    * .servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
    * javax.servlet.FilterChain)
    */
   @Override
   protected void doFilterInternal(HttpServletRequest request,
         HttpServletResponse response, FilterChain filterChain)
         throws ServletException, IOException {
      _logger.debug("Request received by FlexAdminAppFilter.");
      if (!isRequestLocal(request)) {
         // Throwing instead of calling the chain means no later filter or servlet ever sees a
         // remote request.
         throw new ServletException(String.format(MixedServiceUtil
               .getLocalizedString("FlexAdminAppFilter.error.remoteAccess"),
               MixedUtil.CLIENT_NAME));
      }

      filterChain.doFilter(request, response);
   }

   /**
    * <p>
    * Determines whether a given HttpServletRequest is local by comparing the
    * remote ip address with the client ip addresses.
    * </p>
    * 
    * @param request
    *           The request to check.
    * @return True if the request is local, false otherwise.
    */
   private static boolean isRequestLocal(HttpServletRequest request) {
      if (request == null) {
         return false;
      }

      try {
         String remoteIpAddress = request.getRemoteAddr();
         _logger.debug("Request is coming from " + remoteIpAddress);
         if (MixedUtil.isLocalhost(remoteIpAddress)) {
            return true;
         }

         // Holds at most two candidates. The first is the raw remote address. When a scope
         // separator is present, the second is the text cut just before it, so a scoped address
         // can still match a local address listed without its scope; for example, if the separator
         // sits at index 7, the first seven characters form the second candidate.
         List<String> remoteIpAddresses = new ArrayList<String>(2);
         remoteIpAddresses.add(remoteIpAddress);
         int index = remoteIpAddress
               .indexOf(MixedUtil.IPV6_SCOPE_ID_SEPARATOR);
         if (index != -1) {
            String ipWithoutScope = remoteIpAddress.substring(0, index);
            remoteIpAddresses.add(ipWithoutScope);
         }

         List<String> clientIpAddresses = MixedUtil
               .getAllLocalIPAddresses(true);
         _logger.debug("Client's ip addresses are: "
               + clientIpAddresses.toString());
         for (String ip : remoteIpAddresses) {
            if (clientIpAddresses.contains(ip)) {
               return true;
            }
         }
      } catch (Exception e) {
         // Any failure, such as an error while listing local addresses, is logged and falls
         // through to false, so the request is refused rather than let through.
         _logger.error(
               "Error when checking if the current request is local or not.", e);
      }

      return false;
   }
}
