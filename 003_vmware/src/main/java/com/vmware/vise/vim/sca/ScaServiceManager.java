package com.vmware.vise.vim.sca;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connections to the service control agents of the nodes, by host name:
 * the current user's (kept in the session, signed with the user's token) and
 * the client's own (signed with the solution user's token).
 */
public class ScaServiceManager {
   private static final String SESSION_KEY = ScaServiceManager.class.getName();

   private final String _urlPattern;
   private final Map<String, ScaService> _solutionServices = new ConcurrentHashMap<String, ScaService>();

   /**
    * @param urlPattern the URL of a node's agent, with %s for the host name
    */
   public ScaServiceManager(String urlPattern) {
      _urlPattern = urlPattern;
   }

   /**
    * @return the current user's connection to the node's agent
    */
   @SuppressWarnings("unchecked")
   public ScaService getService(String hostname) {
      Map<String, ScaService> services = (Map<String, ScaService>) SessionUtil.getData(SESSION_KEY);
      if (services == null) {
         services = (Map<String, ScaService>) SessionUtil.setDataIfAbsent(SESSION_KEY,
               new ConcurrentHashMap<String, ScaService>());
      }
      return services.computeIfAbsent(hostname,
            host -> newService(host, AuthSessionUtil.getSsoToken(), null));
   }

   /**
    * @return the client's own connection to the node's agent
    */
   public ScaService getSolutionService(String hostname) {
      SsoSolutionUser solutionUser = SsoUtil.getSolutionUser();
      return _solutionServices.computeIfAbsent(hostname,
            host -> newService(host, solutionUser.getLoggedInToken(), solutionUser));
   }

   private ScaService newService(String hostname, SamlToken token, SsoSolutionUser solutionUser) {
      // The agent API has a single version.
      Client client = Client.Factory.createClient(URI.create(String.format(_urlPattern, hostname)),
            null, HttpClientConfiguration.Factory.newInstance());
      RequestContextImpl requestContext = new RequestContextImpl();
      requestContext.setSignInfo(new SignInfoImpl(
            solutionUser != null ? solutionUser.getPrivateKey() : null, token));
      return new ScaService(client, requestContext);
   }
}
