/*
 * Builds a JAX-WS client for the VimService service in namespace urn:vim25Service and hands out
 * VimPortType proxies for its VimPort endpoint. A static block resolves the WSDL location once,
 * when the class loads. The no-argument constructor uses that location, while the other
 * constructor takes the caller's own WSDL URL and service name.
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

@WebServiceClient(name = "VimService", 
                  wsdlLocation = "/dbc/sof2-dbc101/builduser/p4/vsphere5x/bora/build/vmodl/vimService.wsdl",
                  targetNamespace = "urn:vim25Service") 
public class VimService extends Service
{

    private final static URL WSDL_LOCATION;

    private final static Logger logger = Logger.getLogger(com.vmware.vsphere.VimService.class.getName());

    static
    {
        URL url = null;
        try
        {
            URL baseUrl;
            // The spec below begins with a slash, so it is read as an absolute path against this
            // base URL.
            baseUrl = com.vmware.vsphere.VimService.class.getResource(".");
            url = new URL(baseUrl, "/dbc/sof2-dbc101/builduser/p4/vsphere5x/bora/build/vmodl/vimService.wsdl");
        }
        catch (MalformedURLException e)
        {
            // When URL building fails, url stays null, so WSDL_LOCATION ends up null and no
            // exception leaves the static block.
            logger.warning("Failed to create URL for the wsdl Location: '/dbc/sof2-dbc101/builduser/p4/vsphere5x/bora/build/vmodl/vimService.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        WSDL_LOCATION = url;
    }

    public VimService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public VimService()
    {
        super(WSDL_LOCATION, new QName("urn:vim25Service", "VimService"));
    }

    /**
     *
     * @return
     *     returns VimPortType
     */
    @WebEndpoint(name = "VimPort")
    public VimPortType getVimPort()
    {
        // The port QName has to match a port in the WSDL's service, in the same namespace.
        return super.getPort(new QName("urn:vim25Service", "VimPort"), VimPortType.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns VimPortType
     */
    @WebEndpoint(name = "VimPort")
    public VimPortType getVimPort(WebServiceFeature... features)
    {
        return super.getPort(new QName("urn:vim25Service", "VimPort"), VimPortType.class, features);
    }

}
