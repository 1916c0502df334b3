/*
 * Finds vCenter service endpoints through the component manager whose address is read from the
 * cm.url setting. getSsoEndPoint and getSsoServiceInfo both start from getServiceEndPointInt,
 * which configures an HTTP client with the injected key store, looks up services by type and
 * returns only a non-empty ServiceInfo array. On the endpoint path, the array-based
 * getServiceEndPoint walks those services in order and returns the first endpoint that
 * validateServiceEndPointType accepts. Client or lookup failures surface as LookupException, an
 * empty result as ServiceNotFoundException and a missing endpoint as EndPointNotFoundException.
 */
package com.vmware.vsphere.client.impl;

import com.vmware.cis.cm.client.CisEndPointType;
import com.vmware.cis.cm.client.CisServiceType;
import com.vmware.cis.cm.client.ComponentManagerClient;
import com.vmware.vcenter.configuration.ConfigurationService;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.ServiceType;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.site.FolderImpl;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vsphere.client.HttpConfigurationFactory;
import com.vmware.vsphere.client.LookupManager;
import com.vmware.vsphere.client.VSphereKeyStore;
import com.vmware.vsphere.client.exceptions.EndPointNotFoundException;
import com.vmware.vsphere.client.exceptions.LookupException;
import com.vmware.vsphere.client.exceptions.ServiceNotFoundException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default {@link LookupManager} implementation.
 *
 */
public class LookupManagerImpl implements LookupManager {

    private static final Logger logger = LoggerFactory.getLogger(LookupManagerImpl.class);
    /**
     * Supplies the cm.url value, which is read again on every lookup and by getCmUri rather than
     * kept between calls.
     */
    @Autowired
    private ConfigurationService configurationService;
    /**
     * Passed to HttpConfigurationFactory each time a component manager client is configured.
     */
    @Autowired
    private VSphereKeyStore vsphereKeyStore;

   @Override
    public ServiceEndPoint getSsoEndPoint(boolean useLocalUri) {
       // Both protocol filters are null, so the first endpoint whose type id is the SSO STS type
       // is returned; the search is not limited to the local folder.
       return getServiceEndPoint(
          CisServiceType.SSO,
          CisEndPointType.SSOSTS,
          useLocalUri,
          false
      );
    }

    private ServiceEndPoint getServiceEndPoint(
            final CisServiceType serviceType,
            final CisEndPointType endPointType,
            boolean useLocalUri,
            boolean searchLocal) {
        // Converts the enum pair to the binding ServiceType and the endpoint type id; the two null
        // protocols make validateServiceEndPointType accept any protocol.
        return getServiceEndPoint(
            serviceType.getServiceType(),
            endPointType.getTypeId(),
            null, null,
            useLocalUri,
            searchLocal
            );
    }

    private ServiceEndPoint getServiceEndPoint(
            final ServiceType serviceType,
            final String endPointType,
            final String endPointProtocol,
            final String localEndPointProtocol,
            boolean useLocalUri,
            boolean searchLocal) {
        // The array is never empty here, because getServiceEndPointInt either returns at least one
        // ServiceInfo or throws.
        ServiceInfo[] serviceInfos = getServiceEndPointInt(serviceType, useLocalUri, searchLocal);
        return  getServiceEndPoint(serviceInfos, endPointType, endPointProtocol, localEndPointProtocol, useLocalUri);
    }


    private ServiceEndPoint getServiceEndPoint(final ServiceInfo[] serviceInfos,
                                               final String endPointType,
                                               final String endPointProtocol,
                                               final String localEndPointProtocol,
                                               boolean useLocalUri) {

        ServiceEndPoint ret = null;
        // Services are tried in the order the component manager returned them, and the first
        // accepted endpoint ends the whole search.
        for (ServiceInfo serviceInfo : serviceInfos) {
            // A service with no endpoints is skipped, so services after it in the array are still tried.
            if (serviceInfo.getServiceEndPoints() == null || serviceInfo.getServiceEndPoints().length == 0) {
                continue;
            }
            ServiceEndPoint[] endPoints = serviceInfo.getServiceEndPoints();
            if (logger.isTraceEnabled()) {
                logger.trace(
                        "ComponentManager returned {} endpoints for {}",
                        Integer.valueOf(endPoints.length),
                        endPointType);
            }
            for (ServiceEndPoint endPoint : endPoints) {
                if (logger.isTraceEnabled()) {
                    // Used for debugging
                    logger.trace("ENDPOINT {}: {}",
                            endPoint.getEndPointType().getTypeId(),
                            endPoint.getUrl().toString());
                }
                // Example: with type SSOSTS and null protocols, endpoints typed X, SSOSTS(a) and
                // SSOSTS(b) yield SSOSTS(a), since the loop returns on the first match.
                if (validateServiceEndPointType(endPoint, endPointType, endPointProtocol, localEndPointProtocol, useLocalUri)) {
                    ret = endPoint;
                    if (logger.isTraceEnabled()) {
                        logger.trace("Found desired EndPoint {}: {}",
                                endPoint.getEndPointType().getTypeId(),
                                endPoint.getUrl().toString());
                    }
                    return ret;
                }
            }
            // this ComponentManager does not contain the desired endpoint
            logger.warn("Failed to find the endpoint type: {}, protocol: {} ", endPointType, endPointProtocol);
        }

        // Reached only when no endpoint of any service matched the requested type and
        // protocol.
        throw new EndPointNotFoundException(endPointType);
    }

    /**
     * Accepts an endpoint only when its type id equals endPointType. With useLocalUri, an endpoint
     * on host localhost matches when its protocol equals localEndPointProtocol, null meaning any.
     * Otherwise, or when that check fails, it matches when its protocol equals endPointProtocol,
     * null meaning any. So useLocalUri adds a second way to match; it does not reject endpoints on
     * other hosts.
     */
    private boolean validateServiceEndPointType(ServiceEndPoint endPoint,
            String endPointType, String endPointProtocol,
            String localEndPointProtocol, boolean useLocalUri) {
        ServiceEndPointType serviceEndPointType = endPoint.getEndPointType();
        if (serviceEndPointType.getTypeId().equals(endPointType)) {
            URI uri = endPoint.getUrl();
            if (useLocalUri && (localEndPointProtocol == null || localEndPointProtocol
                    .equals(serviceEndPointType.getEndPointProtocol()))
                    && uri.getHost().equals("localhost")) {
                return true;
            }
            if (endPointProtocol == null || endPointProtocol
                    .equals(serviceEndPointType.getEndPointProtocol())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses cm.url on each call and rethrows a malformed value unchecked as
     * IllegalStateException.
     */
    public URI getCmUri() {
        try {
            return new URI(configurationService.getString("cm.url"));
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes one remote lookup per call with a new ComponentManagerClient built from cm.url and an
     * HTTP configuration obtained for that same URI.
     */
    private ServiceInfo[] getServiceEndPointInt(final ServiceType serviceType,
                                                boolean useLocalUri, boolean searchLocal) throws ServiceNotFoundException {

       String cmUrl = configurationService.getString("cm.url");
        
        try {
            
            // An unparsable cm.url fails here with URISyntaxException, which the final catch wraps
            // in LookupException.
            HttpClientConfiguration clientConfig = HttpConfigurationFactory.getOrCreateHttpClientConfiguration(
                new URI(cmUrl),
                vsphereKeyStore
            );
                                         
            // getCmUri reads cm.url a second time; an IllegalStateException from it is caught
            // below and wrapped in LookupException.
            ComponentManagerClient cmClient = new ComponentManagerClient(getCmUri(), clientConfig);

            SearchCriteriaImpl searchCriteria = new SearchCriteriaImpl();
            searchCriteria.setServiceType(serviceType);

            if (searchLocal) {
                // Restrict the search to the local folder
                searchCriteria.setFolder(new FolderImpl("", null, ""));
            }
            // Only the service type, plus the folder when searchLocal is set, narrows the results.
            ServiceInfo[] result = cmClient.lookup(searchCriteria);

            // A null or zero-length result falls out of the try and ends in
            // ServiceNotFoundException rather than LookupException.
            if ((result != null) && (result.length > 0)) {
                return result;
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before converting the exception, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new LookupException(String.format("InterruptedException while looking up service %s:%s",
                    serviceType.getProductId(), serviceType.getTypeId()), ex);
        } catch (ExecutionException ex) {
            throw new LookupException(String.format("ExecutionException while looking up service %s:%s",
                    serviceType.getProductId(), serviceType.getTypeId()), ex);
        } catch (NoSuchElementException ex) {
            throw new LookupException(String.format("NoSuchElementException while looking up service %s:%s",
                    serviceType.getProductId(), serviceType.getTypeId()), ex);
        } catch (IllegalStateException ex) {
            throw new LookupException(String.format("IllegalStateException while looking up service %s:%s",
                    serviceType.getProductId(), serviceType.getTypeId()), ex);
        } catch (NullPointerException ex) {
            logger.error("Caught NPE", ex);
            throw new LookupException(String.format("NPE while looking up service %s:%s",
                    serviceType.getProductId(), serviceType.getTypeId()), ex);
        }
        catch (Exception ex) {
            // Catches any other exception from client setup or lookup; every catch yields a
            // LookupException that carries the original exception as cause and differs only in its
            // message text.
            throw new LookupException(String.format("Error while looking up service %s:%s",
                    serviceType.getProductId(), serviceType.getTypeId()), ex);
        }
        // Thrown outside the try, so callers receive it as ServiceNotFoundException and not
        // wrapped in LookupException.
        throw new ServiceNotFoundException(String.format("%s:%s", serviceType.getProductId(), serviceType.getTypeId()));
    }

    @Override
    public ServiceInfo getSsoServiceInfo(boolean useLocalUri) {
        // Index 0 always exists, because getServiceEndPointInt throws instead of returning an
        // empty array; when several SSO services are registered, only the first one returned is
        // used.
        return getServiceEndPointInt(CisServiceType.SSO.getServiceType(), useLocalUri, false)[0];
    }
}
