/*
 * Provides a JAX-WS client Service whose ports are proxies for EamPortType. A WSDL URL is resolved
 * once at class load. The no-arg constructor uses that URL with the service name
 * urn:eamService/EamService. The other constructor lets callers supply their own WSDL and service
 * name. Both getEamPort methods ask the runtime for port EamPort, and one of them applies the
 * features it is given.
 */
package com.vmware.vsphere;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "EamService", targetNamespace = "urn:eamService", wsdlLocation = "d:\\build\\ob\\bora-1284541\\bora\\build/vmodl/eam/wsdl/eamService.wsdl")
public class EamService
    extends Service
{

    /**
     * Resolved once in the static block below; it may end up null.
     */
    private final static URL EAMSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(com.vmware.vsphere.EamService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = com.vmware.vsphere.EamService.class.getResource(".");
            // Resolves the build-time WSDL path against the package location of this class.
            url = new URL(baseUrl, "d:\\build\\ob\\bora-1284541\\bora\\build/vmodl/eam/wsdl/eamService.wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'd:\\build\\ob\\bora-1284541\\bora\\build/vmodl/eam/wsdl/eamService.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        // Assigned after the try, so the final field is set exactly once, to null when URL
        // construction failed.
        EAMSERVICE_WSDL_LOCATION = url;
    }

    /**
     * Use this constructor to point at a reachable WSDL when the built-in location cannot be used.
     */
    public EamService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public EamService() {
        // Passes the statically resolved location, which may be null.
        super(EAMSERVICE_WSDL_LOCATION, new QName("urn:eamService", "EamService"));
    }

    /**
     *
     * @return
     *     returns EamPortType
     */
    @WebEndpoint(name = "EamPort")
    public EamPortType getEamPort() {
        return super.getPort(new QName("urn:eamService", "EamPort"), EamPortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns EamPortType
     */
    @WebEndpoint(name = "EamPort")
    public EamPortType getEamPort(WebServiceFeature... features) {
        // Features not passed here keep their runtime defaults.
        return super.getPort(new QName("urn:eamService", "EamPort"), EamPortType.class, features);
    }

}
