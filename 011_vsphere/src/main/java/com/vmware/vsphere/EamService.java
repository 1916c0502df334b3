/*
 * Sets up the JAX-WS Service used to get an EamPortType proxy. A static block looks up the bundled
 * WSDL on the classpath once. If the lookup fails, it stores the error instead of throwing it.
 * Constructors without a URL use that stored location and raise the stored error when it is
 * missing. Constructors with a URL skip the lookup entirely. After construction, getEamPort binds
 * a proxy to the EamPort port.
 */
package com.vmware.vsphere;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * The wsdlLocation here must stay equal to the resource path looked up in the static block below.
 */
@WebServiceClient(name = "EamService", targetNamespace = "urn:eamService", wsdlLocation = "/build/mts/release/bora-4144089/build/build-sample/wsdl/wsdl-eam/eamService.wsdl")
public class EamService
    extends Service
{

    /**
     * Stays null when the resource is not on the classpath.
     */
    private final static URL EAMSERVICE_WSDL_LOCATION;
    /**
     * Non-null exactly when the WSDL location is null.
     */
    private final static WebServiceException EAMSERVICE_EXCEPTION;
    /**
     * Must match the service element name and namespace in the WSDL, or Service construction
     * fails.
     */
    private final static QName EAMSERVICE_QNAME = new QName("urn:eamService", "EamService");

    static {
        // The leading slash makes getResource resolve from the classpath root rather than this
        // package; it returns null when the resource is absent.
        EAMSERVICE_WSDL_LOCATION = EamService.class.getResource("/build/mts/release/bora-4144089/build/build-sample/wsdl/wsdl-eam/eamService.wsdl");
        WebServiceException e = null;
        // Throwing here would fail class initialisation and block even the URL-taking
        // constructors, so the error is only built and kept.
        if (EAMSERVICE_WSDL_LOCATION == null) {
            e = new WebServiceException("Cannot find '/build/mts/release/bora-4144089/build/build-sample/wsdl/wsdl-eam/eamService.wsdl' wsdl. Place the resource correctly in the classpath.");
        }
        EAMSERVICE_EXCEPTION = e;
    }

    /**
     * __getWsdlLocation runs as the super argument, so a missing WSDL throws before any Service
     * state is created.
     */
    public EamService() {
        super(__getWsdlLocation(), EAMSERVICE_QNAME);
    }

    public EamService(WebServiceFeature... features) {
        super(__getWsdlLocation(), EAMSERVICE_QNAME, features);
    }

    /**
     * An explicit URL bypasses the classpath lookup and its stored error.
     */
    public EamService(URL wsdlLocation) {
        super(wsdlLocation, EAMSERVICE_QNAME);
    }

    public EamService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, EAMSERVICE_QNAME, features);
    }

    /**
     * Allows a service name other than the default QName.
     */
    public EamService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public EamService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns EamPortType
     */
    @WebEndpoint(name = "EamPort")
    public EamPortType getEamPort() {
        // Each call asks Service.getPort for a new proxy; the port QName must match the WSDL port
        // element.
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
        // Features not passed keep their defaults on this proxy.
        return super.getPort(new QName("urn:eamService", "EamPort"), EamPortType.class, features);
    }

    /**
     * Only the constructors without a URL use this.
     */
    private static URL __getWsdlLocation() {
        // The same stored exception instance is rethrown on every such call.
        if (EAMSERVICE_EXCEPTION!= null) {
            throw EAMSERVICE_EXCEPTION;
        }
        return EAMSERVICE_WSDL_LOCATION;
    }

}
