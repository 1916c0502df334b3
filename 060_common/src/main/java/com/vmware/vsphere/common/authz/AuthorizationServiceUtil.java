/*
 * Connects a solution user to the local authorization service and hands out the resulting client.
 * The constructor checks its arguments and calls connect. connect finds the service URL through
 * the lookup utility and builds a provider client whose authentication strategy logs in with a
 * SAML token. It then creates and initializes the authorization client on top of it. The provider
 * client is the shared connection state: getAuthzClient exposes the client built on it, and close
 * logs out and closes it, so close is meant to be the last call.
 */
package com.vmware.vsphere.common.authz;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.impl.ProviderClientFactoryImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vsphere.common.cm.impl.LookupServiceUtil;

import java.net.URI;
import java.security.PrivateKey;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthorizationServiceUtil {
    /**
     * Protocol passed to the local service lookup along with the three identifiers below; together
     * the four select the authorization endpoint.
     */
    private static final String AUTHZ_ENDPOINT_PROTOCOL = "http";
    static final Logger logger = LoggerFactory
            .getLogger(AuthorizationServiceUtil.class);

    private static final String SERVICE_PRODUCT = "com.vmware.cis";
    private static final String AUTHZ_SERVICE_TYPE = "cs.authorization";
    private static final String AUTHZ_TYPE_ID = "com.vmware.cis.authorization";

    /**
     * Both fields are set once in connect; authzClient is created from client, and close shuts
     * down client rather than authzClient.
     */
    private AuthorizationServiceClient authzClient;
    private ProviderClient client;

    /**
     * Public constructor.
     *
     * @param cm Configuration manager.
     * @param solutionUserKey Key for the current solution user.
     */
    public AuthorizationServiceUtil(LookupServiceUtil cm, PrivateKey solutionUserKey)
            throws InterruptedException{
        // Delegates with client-side caching turned off.
        this(cm, solutionUserKey, false);
    }

    /**
     * Public constructor.
     *
     * @param cm Configuration manager.
     * @param solutionUserKey Key for the current solution user.
     * @param enableClientSideCaching Whether the authorization client caches on the client side.
     */
    public AuthorizationServiceUtil(LookupServiceUtil cm, PrivateKey solutionUserKey,
            boolean enableClientSideCaching)
            throws InterruptedException {
        Validate.notNull(cm);
        Validate.notNull(solutionUserKey);
        // Runs only after both null checks, so a null argument fails with IllegalArgumentException
        // before any lookup or connection is attempted.
        connect(cm, solutionUserKey, enableClientSideCaching);
    }

    private static ClientFactory.Configuration createClientConfiguration(
            final LookupServiceUtil cm, final PrivateKey solutionUserKey) {
        // The anonymous strategy captures cm and solutionUserKey, so each login it performs
        // acquires a new SAML token from cm instead of reusing an earlier one.
        return new ClientFactory.Configuration() {
            @Override
            public AuthenticationStrategy getAuthenticationStrategy() {
                return new AuthenticationStrategy() {
                    @Override
                    public void login(Client client) {
                        QueryAuthenticationManager queryAuthenticationManager = client.getAuthenticationManager();
                        try {
                            logger.info("Session not authenticated, performing login");
                            SamlToken samlToken = cm.acquireToken();
                            queryAuthenticationManager.loginBySamlToken(samlToken,
                                    solutionUserKey);
                           return;
                        } catch (ClientException e) {
                            // Wraps the checked ClientException in an unchecked RuntimeException,
                            // keeping the original as cause.
                            throw new RuntimeException(e);
                        }
                      
                    }

                    @Override
                    public int getMaxLoginAttempts() {
                         // Fixed limit of five reported to the query client; nothing here counts
                         // attempts itself.
                         return 5;
                    }
                };
            }

            @Override
            public Class<?> getVersion() {
               return null;
            }

            @Override
            public HttpClientConfiguration getClientConfig() {
               // Returns a new default HTTP configuration on each call, with no settings changed.
               HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
               return clientConfig;
            }
        };
    }

    private void connect(LookupServiceUtil cm, PrivateKey solutionUserKey, boolean enableClientSideCaching) {
        // Resolves the URL of the locally registered authorization service; getUrl is called
        // directly on the lookup result.
        URI authzURI = cm.lookupLocalService(SERVICE_PRODUCT,
                AUTHZ_SERVICE_TYPE, AUTHZ_TYPE_ID, AUTHZ_ENDPOINT_PROTOCOL)
                .getUrl();
        ClientFactory.Configuration cfg = createClientConfiguration(cm, solutionUserKey);
        client = new ProviderClientFactoryImpl().createClient(authzURI,
                cfg);
        authzClient = client.newAuthorizationServiceClient(enableClientSideCaching);
        // Once init is tried, both an AuthorizationClientException and any RuntimeException close
        // client before propagating, so a failed constructor does not leave the connection open.
        try {
            authzClient.init();
        } catch (AuthorizationClientException e) {
            client.close();
            // The new ConfigurationException carries the cause of the client exception, not the
            // client exception itself.
            throw new ConfigurationException(
                    "Failed to initialize Authorization client library",
                    e.getCause());
        } catch (RuntimeException e) {
            client.close();
            throw e;
        }
    }

    /**
     * @return The Authorization service client.
     */
    public AuthorizationServiceClient getAuthzClient() {
        return authzClient;
    }

    /**
     * Close any previously acquired connection.
     */
    public void close() {
        // The finally block closes client even when logout throws; a ClientException from logout
        // is rethrown wrapped in RuntimeException.
        try {
            client.getAuthenticationManager().logout();
        } catch (ClientException ex) {
            throw new RuntimeException(ex);
        } finally {
            client.close();
        }
    }
}
