/*
 * Patches an already running container web application so that logins go through the fallback
 * handlers. The constructor first checks its four arguments and the mixed-mode switch. It then
 * scans OSGi for ConfigurableWebApplicationContext services and keeps the one whose id contains
 * "vsphere-client/springServlet". From that context it overwrites the first two handler slots of
 * the WebssoAuthenticationProvider and removes the userSessionServiceInternal destination from the
 * container-app Flex broker. Each check that fails before the context is found logs a warning and
 * returns before anything is changed.
 */
package com.vmware.vsphere.client.fallback;

import com.vmware.vise.security.AuthenticationHandler;
import com.vmware.vise.security.websso.WebssoAuthenticationProvider;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.security.VimAuthenticationHandler;

import flex.messaging.MessageBroker;
import flex.messaging.services.RemotingService;

import java.lang.reflect.Constructor;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ConfigurableWebApplicationContext;

public class Bootstrap {
   /**
    * Assigned only after the argument and switch checks pass, so it stays null when the
    * constructor returns early.
    */
   private BundleContext _bundleContext;
   private static final String CONTAINER_APP_BROKER = "container-app-ui-broker";
   private static final Log _logger = LogFactory.getLog(Bootstrap.class);

   public Bootstrap(BundleContext bundleContext, ConfigurationService configService,
                    SsoService ssoService, VcSource vcSource) {
      if (bundleContext == null || configService == null ||
          ssoService == null || vcSource == null) {
         _logger.warn("Invalid Bootstrap arguments. No changes have been done.");
         return;
      }

      // Per MixedModeUtil, this is false when the "mixedModeSupport" property equals "false" or
      // when VimAuthenticationHandler has no three-argument public constructor.
      if (!MixedModeUtil.isPluginEnabled(configService)) {
         _logger.warn("The fallback mechanism is disabled on the current Web Client. No changes have been done.");
         return;
      }

      _bundleContext = bundleContext;

      Collection<ServiceReference<ConfigurableWebApplicationContext>> refs = null;
      try {
         refs = _bundleContext.getServiceReferences(ConfigurableWebApplicationContext.class, null);
      } catch (InvalidSyntaxException e) {
         _logger.warn("Could not get service references. No changes have been done.");
         return;
      }

      ApplicationContext context = null;
      ServiceReference<ConfigurableWebApplicationContext> contextServiceReference = null;

      _logger.info("Searching for the container-app context ...");
      for(ServiceReference<ConfigurableWebApplicationContext> sr : refs) {
         ApplicationContext candidate = null;
         try {
            candidate = _bundleContext.getService(sr);
         }
         catch(Exception e) {
            _logger.warn("Could not get service from ref " + sr, e);
         }
         // A matching reference stays checked out until the finally block. Every other reference,
         // including one whose getService failed, is released at once.
         if(candidate != null && candidate.getId().contains("vsphere-client/springServlet")) {
            context = candidate;
            contextServiceReference = sr;
         }
         else {
            _bundleContext.ungetService(sr);
         }
      }

      if(context == null) {
         _logger.warn("Could not find container-app context. No changes have been done.");
         return;
      }
      _logger.info("Container-app spring context found");
      try {
         // Replace the sso authentication handler
         WebssoAuthenticationProvider ssoProvider = context.getBean(WebssoAuthenticationProvider.class);
         AuthenticationHandler[] authenticationHandlers = ssoProvider.getAuthenticationHandlers();
         // Slot 0 is taken to hold the SSO handler and slot 1 the vim handler. An array with fewer
         // than two entries would throw here.
         authenticationHandlers[0] = new LogoutSsoAuthenticationHandler(configService, ssoService, ssoProvider);
         // Replace the vim authentication handler.
         // The handler is created via reflection using the constructor with 3 arguments.
         VimAuthenticationHandler authenticationHandler = null;
         try {
            // Resolved by reflection. MixedModeUtil enables the plugin only when a three-argument
            // constructor exists, but a different parameter-type list would still end in the catch
            // below.
            Constructor<VimAuthenticationHandler> constructor = VimAuthenticationHandler.class.getConstructor(
                     ConfigurationService.class, SsoService.class, VcSource.class);
            authenticationHandler = constructor.newInstance(configService, ssoService, vcSource);
         }
         catch (Exception e) {
            _logger.warn("Could not create a new VimAuthenticationHandler. No changes have been done.", e);
            // The finally block still releases the context here, but slot 0 has already been
            // replaced by this point.
            return;
         }
         authenticationHandlers[1] = authenticationHandler;

         // Remove the userSessionServiceInternal destination from the container-app broker.
         MessageBroker broker = MessageBroker.getMessageBroker(CONTAINER_APP_BROKER);
         RemotingService remotingService = (RemotingService) broker
                  .getServiceByType(RemotingService.class.getName());
         remotingService.removeDestination("userSessionServiceInternal");
      }
      finally {
         // Runs on every path once a context is found, including the early return above and any
         // runtime exception from the bean lookup or the broker calls.
         _bundleContext.ungetService(contextServiceReference);
      }
   }
}
