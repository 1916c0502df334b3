/*
 * Holds the seven service stubs built from one vAPI REST client, so every Script Execution Service
 * endpoint is reached through the same connection. That connection carries the same authorization
 * and retry settings. The constructor creates all stubs under a caller-supplied context class
 * loader. closeClientConnection closes the single client that all the stubs share.
 */
package com.vmware.vsphere.client.h5.poweractions;

import com.vmware.ses.About;
import com.vmware.ses.PowercliArgumentScripts;
import com.vmware.ses.PowercliScripts;
import com.vmware.ses.RunspaceScript;
import com.vmware.ses.Runspaces;
import com.vmware.ses.Scripts;
import com.vmware.ses.Sessions;
import com.vmware.vapi.client.ApiClient;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the vAPI service stubs used for the Execution Host communication
 */
public class ExecutionHostClient {

   private final static Log _logger = LogFactory.getLog(ExecutionHostClient.class);
   private final Sessions _sessionsService;
   private final Runspaces _runspacesService;
   private final RunspaceScript _runspaceScript;
   private final PowercliScripts _powerCliScripts;
   private final Scripts _scriptsService;
   private final About _versionService;
   private final PowercliArgumentScripts _powerCliArgumentsScripts;
   /**
    * The same client backs every stub, so closing it affects all of them.
    */
   private ApiClient _apiClientProvider;

   public ExecutionHostClient(ApiClient apiClientProvider, ClassLoader classLoader) {
      _apiClientProvider = apiClientProvider;

      // the stubs are created with the given context class loader
      ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(classLoader);
      _sessionsService = _apiClientProvider.createStub(Sessions.class);
      _runspacesService = _apiClientProvider.createStub(Runspaces.class);
      _runspaceScript = _apiClientProvider.createStub(RunspaceScript.class);
      _scriptsService = _apiClientProvider.createStub(Scripts.class);
      _powerCliScripts= _apiClientProvider.createStub(PowercliScripts.class);
      _versionService= _apiClientProvider.createStub(About.class);
      _powerCliArgumentsScripts=   _apiClientProvider.createStub(PowercliArgumentScripts.class);
      Thread.currentThread().setContextClassLoader(originalLoader);
   }

   public void closeClientConnection() {
      if (_apiClientProvider != null) {
         try {
            _apiClientProvider.close();
         } catch (IOException e) {
            _logger.warn("Unable to close properly the REST client connection.");
         }
      }
   }

   /**
    * Returns the sessions service.
    */
   public Sessions getSessionsService() {
      return _sessionsService;
   }

   /**
    * Returns the runspaces service.
    */
   public Runspaces getRunspacesService() {
      return _runspacesService;
   }

   /**
    * Returns the runspace script service.
    */
   public RunspaceScript getRunspaceScriptService() {
      return _runspaceScript;
   }

   /**
    * Returns the scripts service.
    */
   public Scripts getScriptsService() {
      return _scriptsService;
   }

   /**
    * Returns the PowerCLI scripts service.
    */
   public PowercliScripts getPowerCliVcLoginService() {
      return _powerCliScripts;
   }

   /**
    * Returns the PowerCLI argument scripts service.
    */
   public PowercliArgumentScripts getPowerCliArgumentsService() {
      return _powerCliArgumentsScripts;
   }

   /**
    * Returns the service providing the execution host version.
    */
   public About getVersionService() {
      return _versionService;
   }
}
