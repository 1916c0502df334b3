package com.vmware.vsphere.client.admin.sddc.link;

import com.vmware.vapi.client.exception.InvalidSslCertificateException;
import com.vmware.vapi.client.exception.SslException;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcenter.settings.Namespaces;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.vapi.StaticEndpointVapiConnectionManagerFactory;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.commonservice.util.CertificateExtendedUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper class used in the process of creating a new SSO domain link
 *
 * <ul>
 * <li>Acquires Service Tokens from a remote STS for third-party authentication</li>
 * <li>Provides helper methods for constructing service stubs to remote VAPI services of VC and STS</li>
 * </ul>
 */
public class SddcLinkStsTokenProvider {
    /**
     * Each link attempt builds its own clients from the two collaborators given to the
     * constructor, so no connection state is kept between calls.
     */
    private final static Log _logger = LogFactory.getLog(SddcLinkStsTokenProvider.class);

    // The expiration of service tokens is 5 minutes
    private final static long TOKEN_LIFETIME_SECS = 5 * 60;

    // A fake thumbprint used when creating a sidecar endpoint (the sidecar infrastructure
    // prohibits null (or empty string) thumbprints)
    private final static String FAKE_THUMBPRINT = "1234567890123456789012345678901234567890";

    private StaticEndpointVapiConnectionManagerFactory _vapiConnectionManagerFactory;
    private SidecarUrlService _sidecarUrlService;

    public SddcLinkStsTokenProvider(StaticEndpointVapiConnectionManagerFactory vapConnectionManagerFactory,
            SidecarUrlService sidecarUrlService) {
        _logger.info("instantiated");
        _vapiConnectionManagerFactory = vapConnectionManagerFactory;
        _sidecarUrlService = sidecarUrlService;
    }

    /**
     * Acquires a service token from a remote STS
     *
     * @param hostname of the remote VC
     * @param trustedThumbprint the user-trusted thumbprint of the VC, or null if the user has not
     *                          specified a trusted thumbprint yet. In particular, the user may have used self-signed
     *                          VC certificates and/or untrusted STS certificates for the previous attempts to create a link
     *                          (see stsTrustedThumbprint parameter)
     * @param stsTrustedThumbprint the user-trusted thumbprint of the specific STS, if the user does not
     *                             trust the certificate of the STS (in case the STS certificate cannot be resolved, or
     *                             is self-signed). The STS itself is part of the VC with an assigned thumbprint, but the
     *                             user may choose to trust a different STS certificate. That is why we keep this as a separate thumbprint
     * @return the BASE64-encoded XML of the acquired SAML token
     * @throws CertificateValidationException if thumbprint validation (and/or SSL trust validation) failed. This
     * implies that the user needs to trust a different thumbprint
     */
    public String acquireToken(String hostname, String username, char[] password, String trustedThumbprint, String stsTrustedThumbprint)
            throws InvalidTokenException, IOException, CertificateValidationException, TokenRequestRejectedException, URISyntaxException,
            NoSuchAlgorithmException, KeyManagementException, CertificateException, KeyStoreException {
        // The SAML token comes back as Base64 of its XML bytes so it can travel as a plain string.
        // Certificate failures from the remote VC or STS are not caught here.
        SamlToken token = acquireSamlToken(hostname,username, password, trustedThumbprint, stsTrustedThumbprint);

        byte[] base64Token = Base64.encodeBase64(token.toXml().getBytes());
        return new String(base64Token);
    }

    /**
     * Probes the remote VC anonymously for its STS endpoint, then requests a delegable token from
     * that STS. The VAPI client is only needed for the probe, and the finally block closes it on
     * every path, including failures.
     */
    private SamlToken acquireSamlToken(String hostname, String username, char[] password, String trustedThumbprint, String stsTrustedThumbprint)
            throws URISyntaxException, IOException, CertificateValidationException, InvalidTokenException, TokenRequestRejectedException,
            NoSuchAlgorithmException, KeyManagementException, CertificateException, KeyStoreException {
        InternalVapiServiceClient vapiServiceClient = null;
        try {
            _logger.info(String.format("acquireSamlToken, constructing anonymous VAPI client, hostname = %s", hostname));

            vapiServiceClient = newAnonymousVapiServiceClient(hostname, trustedThumbprint);

            _logger.info(String.format("acquireSamlToken, probing for STS endpoint..."));

            URI stsUri = vapiServiceClient.getStsUri();

            // The STS is reached through the sidecar under the VC's trust: pinned to
            // trustedThumbprint when one is given, otherwise checked against the OS certificate
            // authorities.
            URI stsSidecarUri = (trustedThumbprint != null ?
                    _sidecarUrlService.createSidecarUrlValidatedByThumbprint(stsUri, trustedThumbprint) :
                    _sidecarUrlService.createSidecarUrl(stsUri, SidecarUrlService.CertificateAuthority.OS));

            _logger.info("acquireSamlToken, constructing STS client...");

            // If one is provided, use the trusted STS thumbprint, otherwise use the established trust of the VC
            SecurityTokenService sts = newStsService(stsSidecarUri, (stsTrustedThumbprint != null ? stsTrustedThumbprint : trustedThumbprint));

            // The requested token is delegable
            TokenSpec tokenSpec = new TokenSpec.Builder(TOKEN_LIFETIME_SECS)
                    .delegationSpec(new TokenSpec.DelegationSpec(true))
                    .createTokenSpec();

            _logger.info("acquireSamlToken, acquiring STS token...");

            SamlToken token = sts.acquireToken(username, new String(password), tokenSpec);
            _logger.info(String.format("acquireSamlToken, acquiring STS token for user %s done", username));
            return token;
        } finally {
            if (vapiServiceClient != null) {
                vapiServiceClient.close();
            }
        }
    }

    /**
     * Builds an STS client for the given URL that checks the server certificate against
     * trustedCertThumbprint, which may be null.
     */
    private SecurityTokenService newStsService(URI stsUri, String trustedCertThumbprint) throws MalformedURLException {
        SecurityTokenServiceConfig.ConnectionConfig connectionConfig = new SecurityTokenServiceConfig.ConnectionConfig(stsUri.toURL(), null, trustedCertThumbprint);
        SecurityTokenService result = DefaultSecurityTokenServiceFactory.getSecurityTokenService(
                new SecurityTokenServiceConfig(connectionConfig, null, null));
        return result;
    }

    private InternalVapiServiceClient newAnonymousVapiServiceClient(String hostname, String trustedThumbprint)
            throws URISyntaxException, NoSuchAlgorithmException, KeyManagementException, IOException, CertificateException, KeyStoreException, CertificateValidationException {
        URI vapiEndpointUri = new URI("https", hostname, "/api", null);

        URI vapiSidecarUri = (trustedThumbprint != null ?
                _sidecarUrlService.createSidecarUrlValidatedByThumbprint(vapiEndpointUri, trustedThumbprint) :
                _sidecarUrlService.createSidecarUrl(vapiEndpointUri, SidecarUrlService.CertificateAuthority.OS));

        VapiConnectionManager connectionManager = _vapiConnectionManagerFactory.newVapiConnectionManager(vapiSidecarUri, null, null, null);

        // TODO consider caching the sts-endpoint
        // STS URI - probed via a service which requires authentication (but none was provided)
        // The result is a VIM-specific protocol where the STS endpoint is returned in the "sts" SIGN authChallenge
        //<code>vim.fault.Unauthenticated</code>
        //<UnauthenticatedFault><requestUrl>/api/com/vmware/vapi/host/config/ssl_certificate</requestUrl>
        // <authChallenge>SIGN schemes="SAML_TOKEN" location="/api/com/vmware/vapi/authn">
        //    <location name="sts" url="https://hostname:443/sts/STSService/&lt;tenantName&gt;" certificate=" "/>
        //    </authChallenge>
        // </UnauthenticatedFault>
        Namespaces tryService = connectionManager.createServiceStub(Namespaces.class);
        try {
            // This anonymous call is expected to fail; only the SSL failures are acted on here.
            tryService.list();
        } catch (SslException ssle) {
            connectionManager.close();
            // The first connection is closed and the certificate is fetched directly. Only the
            // first certificate is compared. A null trustedThumbprint never matches, so the user
            // is asked to trust the presented one.
            Certificate[] remoteVimSslCerts = CertificateUtil.fetchCertificatesOfRemoteServer(vapiSidecarUri.toURL());
            Certificate cert = remoteVimSslCerts[0];
            String sslThumbprint = CertificateUtil.getThumbprint(cert);
            if (!sslThumbprint.equals(trustedThumbprint)) {
                throw new CertificateValidationException(
                        String.format("The SSL certificate of %s (thumbprint = %s) cannot be verified against the client-trusted thumbprint %s",
                                vapiEndpointUri.toString(), sslThumbprint, trustedThumbprint), new X509Certificate[0], sslThumbprint);
            }
            // The thumbprint matched, so reconnect trusting exactly that certificate.
            connectionManager = _vapiConnectionManagerFactory.newVapiConnectionManager(vapiSidecarUri, CertificateExtendedUtil.getKeyStore(cert), null, null);
        } catch (InvalidSslCertificateException ssle) {
            // Unlike the SslException case, this always fails, even when the thumbprint equals
            // trustedThumbprint.
            connectionManager.close();
            // The exception carries the BASE64-encoded server certificate, so that its thumbprint
            // can be reported back for the user to trust.
            String base64Cert = ssle.getContent();
            X509Certificate cert = CertificateUtil.decodeCertificate(CertificateUtil.trimCertificateMarkers(base64Cert));
            String certThumbprint = CertificateUtil.getThumbprint(cert);
            throw new CertificateValidationException(
                    String.format("The SSL certificate of %s (thumbprint = %s) cannot be verified against the client-trusted thumbprint %s",
                            vapiEndpointUri.toString(), certThumbprint, trustedThumbprint), new X509Certificate[0], certThumbprint);
        } catch (Exception e) {
            // Ignore
        }

        // Reached when the probe ended with Unauthenticated or another non-SSL error. The
        // connection, possibly the rebuilt one, passes to the client.
        return new InternalVapiServiceClient(hostname, connectionManager);
    }

    /**
     * Owns one VAPI connection and reads the STS URI from the auth challenge of an unauthenticated
     * call.
     */
    private static class InternalVapiServiceClient {
        String _hostname;
        VapiConnectionManager _connectionManager;

        public InternalVapiServiceClient(String hostname, VapiConnectionManager connectionManager) {
            _hostname = hostname;
            _connectionManager = connectionManager;
        }

        public URI getStsUri() throws URISyntaxException {
            Namespaces tryService = _connectionManager.createServiceStub(Namespaces.class);
            try {
                tryService.list();
            } catch (Unauthenticated e) {
                String authChallenge = e.getChallenge();
                if (authChallenge == null || authChallenge.isEmpty()) {
                    _logger.warn("getStsUri, Unauthenticated exception caught as expected, but does not contain a challenge. Rethrowing...");

                    throw e;
                }

                _logger.info(String.format("getStsUri, Unauthenticated caught as expected. Processing authChallenge = %s", authChallenge));

                Map<String, String> signChallenge = VapiUtil.extractSignAuthChallenge(authChallenge);
                if (signChallenge.containsKey("sts")) {
                    return new URI(signChallenge.get("sts"));
                } else {
                    _logger.warn("getStsUri, Unauthenticated exception caught as expected, but does not contain a proper SIGN challenge. Rethrowing...");

                    throw e;
                }
            }

            // Only reached if the anonymous call succeeded, which leaves no challenge to read.
            throw new AssertionError(String.format("Invoking %s.list() did not throw Unauthenticated. Cannot obtain STS endpoint", tryService.getClass().getName()));
        }

        /**
         * The connection is closed once and cleared, so later calls do nothing.
         */
        public void close() {
            if (_connectionManager == null) {
                return;
            }
            _connectionManager.close();
            _connectionManager = null;
        }
    }

    /**
     * Returns the thumbprint of the certificate the host presents, without checking it against any
     * trust, so the user can decide whether to trust it.
     */
    public String getThumbprint(String hostname) throws NoSuchAlgorithmException, KeyManagementException, IOException, CertificateEncodingException {
        URI hostUri = URI.create("https://" + hostname + "/api");
        // Invalid thumbprint is needed to initialize the SidecarUrlService properly.
        URI sidecarUri = _sidecarUrlService.createSidecarUrlValidatedByThumbprint(hostUri, FAKE_THUMBPRINT);
        Certificate[] serverSslCertificates = CertificateUtil.fetchCertificatesOfRemoteServer(sidecarUri.toURL());

        // Index 0 is the server's own certificate, not an issuer from its chain.
        String sslThumbprint = CertificateUtil.getThumbprint(serverSslCertificates[0]);
        return sslThumbprint;
    }
}
