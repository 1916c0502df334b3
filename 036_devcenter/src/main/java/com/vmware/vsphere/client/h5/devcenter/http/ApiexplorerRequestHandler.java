/*
 * Proxies a servlet request to a chosen endpoint and streams the answer back. handleRequest
 * resolves the target from the ENDPOINT_HEADER host through a host-to-URI map, which is built
 * lazily from the endpoint retriever. It then builds an Apache HttpClient request with the same
 * method and body. For paths outside /apiexplorer it also adds the session id and the node id of
 * that host. The request goes to the endpoint itself for /apiexplorer paths, to this server's
 * /apigw/rest in local development mode, and otherwise to the gateway sidecar; the sidecar URL
 * service then rewrites the URI in every case. Only the status, the Content-Type headers and the
 * body are copied back.
 */
package com.vmware.vsphere.client.h5.devcenter.http;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VimSessionHelper;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.lookup.UriBasedEndpointRetriever;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.HttpRequestHandler;

/**
 * Proxy request handler, which forwards the request to the appropriate endpoint.
 * The endpoint is extracted from a specific header.
 */
public class ApiexplorerRequestHandler implements HttpRequestHandler {

    private static final Logger _logger = LoggerFactory.getLogger(ApiexplorerRequestHandler.class);
    /**
     * Supplies the linked group registry that findNodeIdByHostName searches.
     */
    private static final VimSessionHelper vimSessionHelper = VimSessionHelper.getInstance();

    private static final String APIEXPLORER_SVC_PATH = "/apiexplorer";

    private static final String API_GW_REST_SERVICE_PATH = "/apigw/rest";
    /** The setting of the API gateway's sidecar URL; the sidecar's own address when it is not set. */
    private static final String API_GW_SIDECAR_URL_SETTING = "apigw.sidecar.url";
    private static final String API_GW_SIDECAR_URL = "http://localhost:1080";

    /**
     * Set on proxied REST calls to the node id that findNodeIdByHostName returns for the endpoint
     * host.
     */
    private static final String API_GW_VC_ID_HEADER = "vapi-ctx-vcenter-id";

    /**
     * Request header holding a host name. It selects the endpoint URI in resolveUri and the node
     * id for REST calls.
     */
    private static final String ENDPOINT_HEADER = "vapi-endpoint";

    private static final String SESSION_ID_HEADER = "vmware-api-session-id";
    /**
     * Added to REST-call responses with a fixed placeholder value, never the real session id.
     */
    private static final String USED_SESSION_ID_HEADER = "used-vmware-api-session-id";

    private final UriBasedEndpointRetriever _endpointRetriever;
    private final HttpClientBuilderFactory _clientBuilderFactory;
    private final SidecarUrlService _sidecarUrlService;
    private final String _apiGwSidecarRestUri;

    /**
     * Maps host name to endpoint URI. It stays null until resolveUri first fills it through
     * retrieveEndpoints. It is volatile so that a map assigned by one request thread is seen
     * complete by the others.
     */
    private volatile Map<String, URI> _endpointsByHost;

    private final boolean _isInLocalDevelopmentMode;

    public ApiexplorerRequestHandler(UriBasedEndpointRetriever endpointRetriever,
            HttpClientBuilderFactory clientBuilderFactory,
            SidecarUrlService sidecarUrlService,
            ConfigurationService configurationService) {
        _endpointRetriever = endpointRetriever;
        _clientBuilderFactory = clientBuilderFactory;
        _sidecarUrlService = sidecarUrlService;
        _endpointsByHost = null;

        _isInLocalDevelopmentMode = isInLocalDevelopmentMode(configurationService);
        String apiGwSidecarUrl = configurationService.getProperty(API_GW_SIDECAR_URL_SETTING);
        _apiGwSidecarRestUri = (apiGwSidecarUrl != null ? apiGwSidecarUrl : API_GW_SIDECAR_URL)
                + API_GW_REST_SERVICE_PATH;
    }

    public void handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // The URI that we are going to send the request
        final URI uri = resolveUri(request);

        // Reuses the incoming HTTP method and takes the full URI string as the target; doExecute
        // supplies host, port and scheme separately.
        HttpEntityEnclosingRequest proxyRequest = new BasicHttpEntityEnclosingRequest(
                request.getMethod(),
                uri.toString());

        // The body is streamed from the servlet input, not buffered. When the length is missing or
        // not a number, getContentLength gives -1, which HttpClient treats as an unknown length.
        proxyRequest.setEntity(new InputStreamEntity(request.getInputStream(), getContentLength(request)));

        boolean isRestApiCall = false;
        //if not call of apiexplorer portlet, add required parameters
        if (!request.getPathInfo().contains(APIEXPLORER_SVC_PATH)) {
            isRestApiCall = true;
            // REST calls are authenticated with the client id kept in the user's HTTP session,
            // sent under SESSION_ID_HEADER.
            final String clientId = getClientId(request);
            proxyRequest.setHeader(SESSION_ID_HEADER, clientId);

            String host = request.getHeader(ENDPOINT_HEADER);
            // Throws UnsupportedOperationException when the registry has no groups or no group
            // knows the host, which aborts the request before anything is sent.
            String nodeId = findNodeIdByHostName(host);
            proxyRequest.setHeader(API_GW_VC_ID_HEADER, nodeId);
        }
        // Forwards only Content-Type values; every other client header, including cookies and
        // authorization, is left out of the proxied request.
        copyRequestHeaders(request, proxyRequest);

        // Blocks until the target answers. An I/O failure propagates as IOException before any
        // status is set.
        HttpResponse proxyResponse = doExecute(proxyRequest, uri);

        int statusCode = proxyResponse.getStatusLine().getStatusCode();

        // An unauthorized response from the proxied server is reported as an internal error.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

        // The status must be set before the body is written, because once the output is committed
        // a later status change has no effect.
        response.setStatus(statusCode);

        if (isRestApiCall) {
            //add dummy session id in a header used-vmware-api-session-id, which indicates that proxied call to vAPI
            // server is passed
            response.addHeader(USED_SESSION_ID_HEADER, "<valid-vapi-session-id>");
        }

        copyResponseHeaders(proxyResponse, response);
        // Writes the body and then closes the servlet output stream, so nothing can be added to
        // the response after this call.
        copyResponseEntity(proxyResponse, response);

        // Consumes whatever is left of the proxied entity so the connection can be released;
        // errors here are ignored.
        EntityUtils.consumeQuietly(proxyResponse.getEntity());
    }

    /**
     * Returns the final target URI. Throws ServletException when the endpoint header is missing or
     * unknown, or when the path cannot form a URI.
     */
    private URI resolveUri(HttpServletRequest request) throws ServletException, UnsupportedEncodingException {
        // Loads the map once, lazily; two threads arriving together may both load it, and the last
        // assignment wins.
        if (_endpointsByHost == null) {
            retrieveEndpoints();
        }

        // Find the endpoint URI
        final String endpoingHost = request.getHeader(ENDPOINT_HEADER);

        // A missing header gives a null key, which finds nothing unless some endpoint URI had no
        // host.
        final URI endpointUri = _endpointsByHost.get(endpoingHost);
        if (endpointUri == null) {
            throw new ServletException("Unknown endpoint " + endpoingHost);
        }

        // Percent-decodes the path and then normalizes it with forward slashes, so dot segments
        // are resolved. For example, /apiexplorer/a/../b becomes /apiexplorer/b.
        final String decodedPath = URLDecoder.decode(request.getPathInfo(), StandardCharsets.UTF_8.name());
        final String normalizedPath = FilenameUtils.normalize(decodedPath, true);

        // The URI that we are going to send the request
        final URI uri;
        // The raw query string is appended after the URI is built so it keeps its original
        // encoding, while the URI constructors re-encode the decoded path.
        String queryString = request.getQueryString() != null ? "?" + request.getQueryString() : "";
        try {
            // Tests the raw path info, the same test handleRequest uses to decide whether session
            // and node headers are added.
            if (request.getPathInfo().contains(APIEXPLORER_SVC_PATH)) {
                uri = URI.create(new URI(
                        endpointUri.getScheme(),  // http or https
                        null,  // we don't need the host credentials
                        endpointUri.getHost(),
                        endpointUri.getPort(),
                        normalizedPath,
                        null,
                        null) + queryString);  // the query string is already encoded
            } else if (_isInLocalDevelopmentMode) {
                // use the current URL as base
                uri = URI.create(new URI(
                        request.getScheme(),
                        null,
                        request.getServerName(),
                        request.getServerPort(),
                        API_GW_REST_SERVICE_PATH + normalizedPath,
                        null,
                        null) + queryString);
            } else {
                // Change the base URI of the request to the sidecar API GW rest location
                uri = URI.create(_apiGwSidecarRestUri
                        + new URI(null, null, normalizedPath, null, null).getRawPath() + queryString);
            }
        } catch (URISyntaxException e) {
            // The cause is logged here because the thrown ServletException carries only a fixed
            // message.
            _logger.error("URISyntaxException: ", e);
            throw new ServletException("URISyntaxException");
        }

        _logger.debug("Resolved uri: " + uri);

        // Every resolved URI, including the local-development one, is rewritten by the sidecar URL
        // service with VECS as certificate authority before it is returned.
        URI sidecarUri =
                _sidecarUrlService.createSidecarUrl(uri, SidecarUrlService.CertificateAuthority.VECS);
        return sidecarUri;
    }

    /**
     * Extracts vmware-api-session-id from the current user session
     */
    protected String getClientId(HttpServletRequest request) {
        // getSession() creates a session when none exists, so the client id lookup may run on a
        // fresh session.
        HttpSession session = request.getSession();
        return SessionUtil.getClientId(session);
    }

    /**
     * Reads local.development, which defaults to false when unset. It is protected so subclasses
     * can decide the mode, and the constructor calls it before reading the sidecar URL.
     */
    protected boolean isInLocalDevelopmentMode(ConfigurationService configurationService) {
        return PropertyUtil.getBooleanProperty(configurationService, "local.development", false);
    }


    /**
     * Copies back only Content-Type; other headers of the proxied response, such as Set-Cookie or
     * Content-Length, are not passed on.
     */
    private void copyResponseHeaders(HttpResponse proxyResponse, HttpServletResponse servletResponse) {
        for (Header header : proxyResponse.getHeaders(HttpHeaders.CONTENT_TYPE)) {
            servletResponse.addHeader(header.getName(), header.getValue());
        }
    }

    private static void copyRequestHeaders(HttpServletRequest servletRequest, HttpRequest proxyRequest) {
        // Get the Content-Type header values sent by the client
        Enumeration<String> headers = servletRequest.getHeaders(HttpHeaders.CONTENT_TYPE);

        while(headers.hasMoreElements()) {
            String headerValue = headers.nextElement();

            proxyRequest.addHeader(HttpHeaders.CONTENT_TYPE, headerValue);
        }
    }

    /**
     * Example: a Content-Length of 512 gives 512. An absent header makes parseLong throw
     * NumberFormatException on null, so -1 is returned, as for any non-numeric value.
     */
    private static long getContentLength(HttpServletRequest request) {
        String contentLengthHeader = request.getHeader(HttpHeaders.CONTENT_LENGTH);

        try {
            return Long.parseLong(contentLengthHeader);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void copyResponseEntity(HttpResponse proxyResponse, HttpServletResponse servletResponse)
            throws IOException {
        HttpEntity entity = proxyResponse.getEntity();

        if (entity != null) {
            try (OutputStream servletOutputStream = servletResponse.getOutputStream()) {
                entity.writeTo(servletOutputStream);
            }
        }
    }

    /**
     * Runs the request in the proxyClient
     * @return the response from the proxied server
     */
    private HttpResponse doExecute(HttpRequest proxyRequest, URI uri) throws IOException {

        // Builds a new client for each request from a builder chosen for this URI, so the TLS
        // settings follow the URI's scheme.
        final HttpClient proxyClient = _clientBuilderFactory.getHttpClientBuilder(uri)
                .build();

        // Host, port and scheme come from the sidecar-rewritten URI. A URI without an explicit
        // port gives -1, which HttpHost takes as the scheme's default port.
        return proxyClient.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), proxyRequest);
    }


    /**
     * Builds the host-to-URI map from the retriever's endpoints; when two URIs share a host, the
     * one iterated last replaces the earlier one.
     */
    private void retrieveEndpoints() {
        Map<URI, ServiceRegistration.Info> endpointsByUri = _endpointRetriever.getEndpoints();
        Map<String, URI> endpointsByHost = new HashMap<>(endpointsByUri.size());

        for (URI epUri : endpointsByUri.keySet()) {
            endpointsByHost.put(epUri.getHost(), epUri);
        }
        // The map is published only when complete, so resolveUri never sees a partial map.
        _endpointsByHost = endpointsByHost;
    }

    /**
     * Asks each linked group in array order and returns the first non-null node id. It never
     * returns null: it throws UnsupportedOperationException when the registry has no groups or no
     * group knows the host.
     */
    protected String findNodeIdByHostName(String hostName) {
        LinkedVcGroupRegistry linkedVcGroupRegistry = vimSessionHelper.getLinkedVcGroupRegistry();
        LinkedVcGroup[] linkedVcGroups = linkedVcGroupRegistry.getLinkedVcGroups();
        if (linkedVcGroups == null) {
            throw new UnsupportedOperationException(
                    String.format("Cannot find node id for host '%s' "
                            + "because the LinkedVcGroups are null.", hostName));
        }

        for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
            String nodeId = linkedVcGroup.findNodeIdByHostName(hostName);
            if (nodeId != null) {
                return nodeId;
            }
        }
        throw new UnsupportedOperationException(
                String.format("Cannot find node id for host '%s' because couldn't find matching service endpoint.",
                        hostName));
    }
}
