/*
 * JAX-WS client for the EamService service in the urn:eamService namespace. A static initializer
 * builds the WSDL location once when the class loads, resolving it against the directory that
 * holds this class. The no-argument constructor uses that stored location and the fixed service
 * name. The two-argument constructor lets the caller supply both the WSDL URL and the service name
 * instead. Each getEamPort overload asks the Service base class for an EamPortType proxy bound to
 * the EamPort endpoint; the varargs overload also passes WebServiceFeature options through.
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

@WebServiceClient(name = "EamService", targetNamespace = "urn:eamService", wsdlLocation = "/dbc/buildhost.example/builder/p4/vsphere5x/bora/build/vmodl/eam/wsdl/eamService.wsdl")
public class EamService
    extends Service
{

    private final static URL EAMSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(com.vmware.vsphere.EamService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = com.vmware.vsphere.EamService.class.getResource(".");
            // The path begins with a slash, so it replaces the base URL's whole path and only the
            // scheme and authority of the class's location are kept.
            url = new URL(baseUrl, "/dbc/buildhost.example/builder/p4/vsphere5x/bora/build/vmodl/eam/wsdl/eamService.wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: '/dbc/buildhost.example/builder/p4/vsphere5x/bora/build/vmodl/eam/wsdl/eamService.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        // If the URL could not be built, url is still null here, and the default constructor
        // passes that null on.
        EAMSERVICE_WSDL_LOCATION = url;
    }

    public EamService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public EamService() {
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
        return super.getPort(new QName("urn:eamService", "EamPort"), EamPortType.class, features);
    }

}
