/*
 * Serves GET /vapiEndpoints/get and returns the host names of the endpoints the injected retriever
 * reports. The first request builds the list and stores it in _endpointHosts. Every later request
 * returns that same list without asking the retriever again, so endpoints registered afterwards do
 * not appear.
 */
package com.vmware.vsphere.client.h5.devcenter;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.vim.lookup.UriBasedEndpointRetriever;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Returns a list of found vAPI endpoints
 */
@Controller
@RequestMapping(value = "/vapiEndpoints", method = RequestMethod.GET)
public class ApiexplorerController {
    private final UriBasedEndpointRetriever _endpointRetriever;
    /**
     * Null until the first call to getVapiEndpoints; from then on it holds the cached host list
     * that every call returns.
     */
    private List<String> _endpointHosts;

    public ApiexplorerController(UriBasedEndpointRetriever endpointRetriever) {
        _endpointRetriever = endpointRetriever;
        _endpointHosts = null;
    }

    @RequestMapping("/get")
    @ResponseBody
    public List<String> getVapiEndpoints(HttpServletResponse response) throws IOException {
        if (_endpointHosts == null) {
            // one time initialization
            Map<URI, ServiceRegistration.Info> endpointsByUri = _endpointRetriever.getEndpoints();

            // Adds one entry per endpoint URI in the map's iteration order. Two URIs on the same
            // host yield a duplicate host, and a URI without a host adds null.
            List<String> endpointHosts = new ArrayList<>(endpointsByUri.size());
            for (URI epUri : endpointsByUri.keySet()) {
                endpointHosts.add(epUri.getHost());
            }
            // Assigned only after the loop finishes, so the field never refers to a partly filled
            // list.
            _endpointHosts = endpointHosts;
        }

        return _endpointHosts;
    }
}
