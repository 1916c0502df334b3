/*
 * Handles the logout response that WebSSO sends back: metadata is loaded from the request, then
 * the SLO listener processes the response under the service-provider alias taken from the request.
 * After each pass the request is checked for an action asking for fresh metadata. If it is
 * present, the cached metadata settings are cleared, rebuilt from the request, and the response is
 * processed again. Any failure is logged and rethrown as a ServletException.
 */
package com.vmware.vsphere.client.security.websso;

import com.google.common.base.Preconditions;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.endpoint.SloListener;
import com.vmware.vsphere.client.security.websso.WebssoUtil.WebssoAction;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestHandler;

public class WebssoLogoutResponseHandler implements HttpRequestHandler {

    private static final Log _logger = LogFactory
            .getLog(WebssoLogoutResponseHandler.class);
    private final SloListener _sloResponseListener;
    private final MetadataSettings _metadataSettings;
    private final MetadataGenerator _metadataGenerator;

    /**
     * All three collaborators are injected once and kept for the handler's lifetime, and a null
     * for any of them fails with IllegalArgumentException before any field is set.
     */
    @Autowired
    public WebssoLogoutResponseHandler(@Nonnull SloListener sloResponseListener,
            @Nonnull MetadataSettings metadataSettings,
            @Nonnull MetadataGenerator metadataGenerator) {
        // Validate input
        Preconditions.checkArgument(sloResponseListener != null,
                "sloResponseListener is null");
        Preconditions.checkArgument(metadataSettings != null,
                "metadataSettings is null");
        Preconditions.checkArgument(metadataGenerator != null,
                "metadataGenerator is null");

        _sloResponseListener = sloResponseListener;
        _metadataSettings = metadataSettings;
        _metadataGenerator = metadataGenerator;
    }

    @Override
    public void handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        try {
            _logger.info("Received logout response from WebSSO");
            // Metadata is processed before the first slo call, so the listener has it on the very
            // first pass.
            _metadataGenerator.processMetadata(request);
            boolean lastRetry = false;
            do {
                // The alias is read anew on each pass, so a retry uses whatever the request holds
                // at that point.
                String spAlias = WebssoUtil.getSPAlias(request);

                _sloResponseListener.slo(spAlias, request, response);
                // Determine if the metadata should be refreshed and processing
                // retried.
                WebssoAction retryAction = WebssoAction.getFromRequest(request);
                if (retryAction == WebssoAction.REFRESH_METADATA_AND_RETRY) {
                    _logger.info("Will refresh the metadata and will retry "
                            + "processing the WebSSO logout response");

                    // Settings are cleared before regenerating so that the rebuild starts from
                    // empty settings.
                    _metadataSettings.clear();
                    _metadataGenerator.processMetadata(request);

                    // Marks the request so the next pass runs as a retry; the loop ends once the
                    // action read after slo is anything other than REFRESH_METADATA_AND_RETRY.
                    WebssoAction.REFRESHED_METADATA_AND_RETRYING
                            .setInRequest(request);
                    lastRetry = false;
                } else {
                    lastRetry = true;
                }
            } while (!lastRetry);
        } catch (Exception exception) {
            // Every failure is logged here and rethrown, so the failed logout is reported.
            _logger.error("The handling of the WebSSO logout response failed",
                    exception);
            // IOException and other checked exceptions are wrapped too, so callers see only
            // ServletException with the original cause attached.
            throw new ServletException(
                    "The handling of the WebSSO logout response failed", exception);
        }
    }
}
