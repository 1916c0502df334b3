package com.vmware.vise.server;

import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import java.io.IOException;
import java.net.URI;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Connects a session that has no connection to a manager server to the server of the settings,
 * as the login handler does at sign-in; it runs after the session filter, which makes the
 * request's session the thread's.
 */
class VcConnectionFilter implements Filter {
   private final String _serviceUrl;
   private final String _serviceGuid;

   /**
    * @param serviceGuid the server's guid; null to take its instance uuid
    */
   VcConnectionFilter(String serviceUrl, String serviceGuid) {
      _serviceUrl = serviceUrl;
      _serviceGuid = serviceGuid;
   }

   @Override
   public void init(FilterConfig filterConfig) {
   }

   @Override
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
         throws IOException, ServletException {
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      if (registry != null) {
         synchronized (registry) {
            if (registry.getLinkedVcGroups().length == 0) {
               Client client = Client.Factory.createClient(URI.create(_serviceUrl),
                     versions.VIM_VERSION_NEWEST, null);
               registry.getUtils().addStartupLinkedVcGroup(
                     new LinkedVcGroupImpl(new VcServiceImpl(_serviceGuid, _serviceUrl, client)));
            }
         }
      }
      chain.doFilter(request, response);
   }

   @Override
   public void destroy() {
   }
}
