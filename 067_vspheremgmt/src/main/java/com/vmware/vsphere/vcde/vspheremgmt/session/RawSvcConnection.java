package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.core.internal.impl.VlsiUtil;
import com.vmware.vim.binding.impl.vim.ServiceLocatorImpl;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.VmomiProtocolException;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A connection to the inventory.
 * <p>
 * Note that this class is "raw" which means that it doesn't get a caching of the session from the service container.
 * </p>
 * <p>
 * This is ok  for short lived code that doesn't impose performance penalties creating new sessions (the session caching is transparently bypassed).
 * </p>
 *
 */
public class RawSvcConnection extends SvcConnection {

    private static final Logger logger = LoggerHelper.getLogger(RawSvcConnection.class.getName());
    /**
     * Login wait in seconds. The field is static, so setLoginTimeoutSecs changes it for every
     * later connect in the process.
     */
    private static int loginTimeoutSecs = 55;

    private RawSvcConnection(Client client) {
        super(client);
    }

    /**
     * Disconnect the service connection and release allocated resources
     */
    @Override
    public void disconnect() {
        // Logs out first, then shuts down the client. The accessor is cleared in finally even if
        // logout throws. After that, the checked getters throw, and a second disconnect() does
        // nothing.
        try {

            // Disconnect and release all allocated resources.
            if ( this.accessor != null) {
               try {
                  this.accessor.getSessionManager().logout();
               } finally {
                  if ( this.getClient() != null) {
                     this.getClient().shutdown();
                     logger.debug("Logging out a raw session to VC {0}.", this.getUri());
                  }
               }
            }
        } finally {
            // Help gc;
            this.accessor = null;
        }
    }

    public static void setLoginTimeoutSecs(int secs) {
        loginTimeoutSecs = secs;
    }
    /**
     * Starts a session to the master VC.
     * @return A connection to the VC. Throws if the connection or login fails.
     */
    public static RawSvcConnection connectToVim() {
        // Passing no token logs in as the solution user, not on behalf of any end user.
        return connectToVimInternal(VlsiClientFactory.getMasterVcServiceLocator(), null);
    }

    /**
     * Starts a session to a specified VC or any other SS.
     * @param serviceLocator A pointer to the remote SS
     * @param userToken A SAML token belonging to the user being impersonated
     * @return A connection to the VC. Throws if the connection or login fails.
     */
    public static RawSvcConnection connectToVim(ServiceLocator serviceLocator, SamlToken userToken) {
        Objects.requireNonNull(userToken); // Ensure that null token is not used. Otherwise it will be a solution user and can cause security problem!
        return connectToVimInternal(serviceLocator, userToken);
    }

    /**
     * Starts a session to a specified VC or any other SS.
     * @param serviceLocator A pointer to the remote SS
     * @return A connection to the VC. Throws if the connection or login fails.
     */
    public static RawSvcConnection connectToVim(ServiceLocator serviceLocator) {
        return connectToVimInternal(serviceLocator, null);
    }

    /**
     * Either builds and logs in a connection or throws. On every failure path the client created
     * here is shut down in finally.
     */
    private static RawSvcConnection connectToVimInternal(ServiceLocator serviceLocator, SamlToken userToken) {
        assert serviceLocator != null;
        Client vimClient = null;
        boolean isSuccess = false;
        try {
            vimClient = VlsiClientFactory.createRawVcenterClient(serviceLocator);

            RawSvcConnection retval;
            try {
               retval = new RawSvcConnection(vimClient);
            } catch (VmomiProtocolException ex) {
               // If we can't unmarshall the response from VC, retry with a client of an older vim version
               if ((ex.getCause() instanceof UnmarshallException)) {
                  // The first client is shut down before vimClient is reassigned, so the finally
                  // block only ever sees the client currently in use.
                  vimClient.shutdown();
                  logger.debug("Creating raw svc connection with latest vim version client failed with exception {0}. "
                        + "Trying to create vim client with version13 now.", ex.getMessage());
                  vimClient = VlsiClientFactory.createRawVcenterClient(serviceLocator, VlsiUtil.VIM_VERSION_13);
                  // There is only one fallback. If this attempt also fails, the exception reaches
                  // the outer handlers.
                  retval = new RawSvcConnection(vimClient);
               } else {
                  throw ex;
               }
            }

            // Login
            Future<UserSession> sessionFuture = new BlockingFuture<UserSession>();
            Client client = retval.getClient();
            if (userToken != null) {
               VlsiClientFactory.authenticateVimClient(client, serviceLocator, sessionFuture, userToken);
            } else {
               VlsiClientFactory.authenticateVimClient(client, serviceLocator, sessionFuture);
            }
            try {
               // A timeout surfaces as TimeoutException and becomes a RuntimeException below. A
               // failed login surfaces as ExecutionException.
               sessionFuture.get(RawSvcConnection.loginTimeoutSecs, TimeUnit.SECONDS); // wait for the login to complete
            }
            catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               throw new RuntimeException(e);
            }

            if (userToken == null) {
               logger.trace("Successfully logged into VC at {0} as a solution user.", serviceLocator.getUrl());
            } else {
               logger.debug("Successfully logged into VC at {0} with an ActAs token on behalf of user ID {1}.",
                     serviceLocator.getUrl(), userToken.getId());
            }
            // Set only after login completes, so the finally block shuts the client down on every
            // path that throws.
            isSuccess = true;
            return retval;
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // Unwraps ExecutionException so callers see the login failure itself.
            throw new RawSvcConnectionException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (!isSuccess && vimClient != null) {
               vimClient.shutdown();
            }
        }
    }

    /**
     * Open a connection to VC server running at specific location with provided credential. Caller should handle the exceptions from this methods and log the error
     * to the console.
     * @param serverUrl
     * @param userName
     * @param password
     * @return A connection to the VC.
     */
    public static RawSvcConnection connectToVim(final String serverUrl, final String userName, final String password) {
        // Builds a name/password locator with no instance UUID. Login then goes through the
        // no-token path, not an ActAs token.
        ServiceLocator.Credential credentials = new ServiceLocatorImpl.NamePasswordImpl(userName, password);
        ServiceLocator serviceLocator = new ServiceLocatorImpl(null /* instanceUuid */, serverUrl,
                credentials, null);
        return connectToVim(serviceLocator);
    }
}
