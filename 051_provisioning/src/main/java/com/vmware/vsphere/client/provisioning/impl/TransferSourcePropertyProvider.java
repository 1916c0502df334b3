package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;
import com.vmware.vsphere.client.provisioning.spec.AuthenticationRequirement;
import com.vmware.vsphere.client.provisioning.spec.CredentialsSource;
import com.vmware.vsphere.client.provisioning.spec.HttpResourceProbeResult;
import com.vmware.vsphere.client.provisioning.spec.ProbeStatus;
import com.vmware.vsphere.client.provisioning.spec.TransferSourceProbeResult;
import com.vmware.vsphere.client.provisioning.spec.TransferSourceStatus;
import com.vmware.vsphere.client.provisioning.util.HttpResourceProber;
import com.vmware.vsphere.client.provisioning.util.ProvisioningServiceUtil;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@type("com.vmware.vsphere.client.TransferSource")
public class TransferSourcePropertyProvider extends DataProviderAdapterBase {
   private static final Log _logger = LogFactory.getLog(TransferSourcePropertyProvider.class);
   
   private static final String UTF_8 = "UTF-8";
   
   public static final String PROPERTY_SOURCE_PROBE = "sourceProbe";
   private static final int DEFAULT_PROBE_TIMEOUT_IN_MS = 10 * 1000; // 10s
   
   private static final Set<String> SUPPORTED_PROPERTIES = new HashSet<String>();  // Initialized in static block
   private static final Set<String> SUPPORTED_SOURCE_SCHEMES = new HashSet<String>(); // Initialized in static block
   
   static {
      SUPPORTED_PROPERTIES.add(PROPERTY_SOURCE_PROBE);
      
      SUPPORTED_SOURCE_SCHEMES.add("http");
      SUPPORTED_SOURCE_SCHEMES.add("https");
   }
   
   private final HttpResourceProber _httpProber;
   
   public TransferSourcePropertyProvider(KeystoreService keystoreService) {
      // Create a single instance for HTTP prober
      _httpProber = HttpResourceProber.newInstance(keystoreService != null ? keystoreService.getKeyStore() : null);
      _httpProber.setTimeout(DEFAULT_PROBE_TIMEOUT_IN_MS);
   }
   
   /**
    * Sets the probe timeout in milliseconds
    * @param timeout
    */
   public void setProbeTimeout(int timeout) {
      if (_httpProber == null) throw new IllegalStateException("Not initialized when setting timeout");
      _httpProber.setTimeout(timeout);
   }
   
   /**
    * Gets the probe timeout in milliseconds
    * @return
    */
   public int getProbeTimeout() {
      if (_httpProber == null) throw new IllegalStateException("Not initialized when setting timeout");
      return _httpProber.getTimeout();
   }


  @Override
  protected ResultSet processQuery(ObjectIdentityConstraint constraint, QuerySpec parentQuery)
        throws Exception {
     return getProperties(constraint.target, parentQuery.resourceSpec.propertySpecs);
  }
   
   private ResultSet getProperties(Object object, PropertySpec[] properties) {
      
      List<PropertyRetrievalSpec> supportedProperties = getSupportedProperties(properties);
      if (supportedProperties.isEmpty()) return ResultUtil.newEmptyResultSet();
      
      // Only a single property is supported
      assert(supportedProperties.size() == 1);
      
      PropertyRetrievalSpec retrievalSpec = supportedProperties.get(0); 
      assert(PROPERTY_SOURCE_PROBE.equals(retrievalSpec.propertyName)) : "Unknown property " + retrievalSpec.propertyName;
      
      ResultSet resultSet = new ResultSet();
      
      try {
         TransferSourceProbeResult result = getProbeResult(object, retrievalSpec.parameters);
         PropertyValue propertyValue = ResultUtil.newProperty(PROPERTY_SOURCE_PROBE, result, object);
         resultSet.items = new ResultItem[] { newResultItem(object, propertyValue) };
         resultSet.totalMatchedObjectCount = 1;
         
      } catch (Exception error) {
         // The target is not logged since it may carry credentials
         _logger.error("Exception probing transfer source: ", error);
         Exception ise = new Exception(getString("error.transferSourceProbe.internalError"), error);
         
         resultSet.error = DataException.newInstance(ise, object, retrievalSpec.propertyName);
         resultSet.items = new ResultItem[] { newResultItem(object) };
         resultSet.totalMatchedObjectCount = 1;
      }
      
      return resultSet;
   }
   
   
   /**
    * Attempts a HTTP probe on the target resource.
    * @param target The transfer source to probe on.
    * @param parameters The properties source parameters (from the dialog)
    * @return A probe result
    */
   private TransferSourceProbeResult getProbeResult(Object target, List<Object> parameters) throws Exception {
      TransferSourceProbeResult result = new TransferSourceProbeResult();
      
      URI probeTarget = extractProbeTarget(target);
      result.source = probeTarget;
      
      if (probeTarget == null || probeTarget.getScheme() == null || probeTarget.getHost() == null) {
         // We require we have at least a scheme and a host
         result.errorMessage = getString("transferSource.error.invalidSource");
         result.probePerformed = false;
         
         
      } else if (!SUPPORTED_SOURCE_SCHEMES.contains(probeTarget.getScheme())) {
         result.errorMessage = getString("transferSource.error.unsupportedScheme");
         result.probePerformed = false;
         
      } else {
         
         // Extract source credentials
         Pair<String, String> credentialsParam = getCredentials(parameters);
         
         if (uriContainsBasicAuthCredentials(probeTarget)) {
            result.credentialsSource = CredentialsSource.SOURCE_URL;
            
            if (credentialsParam != null) {
               _logger.debug("Dual credentials specified. Using URL source.");
            }
               
         } else if (credentialsParam != null) {
            result.credentialsSource = CredentialsSource.REQUEST_PARAMETER;
         } else {
            result.credentialsSource = CredentialsSource.NONE;
         }
         
         HttpResourceProbeResult probe = null;
         if (CredentialsSource.REQUEST_PARAMETER.equals(result.credentialsSource)) {
            probe = _httpProber.probe(probeTarget, credentialsParam.first, credentialsParam.second);
         } else {
            probe = _httpProber.probe(probeTarget);
         }
         
         result.probePerformed = true;
         result.authenticationRequirement = probe.authenticationRequirement;
         
         // Translate the probe from a resource probe to a source probe
         if (ProbeStatus.SUCCESS.equals(probe.status)) {
            populateResultFromProbe(result, probe);
         } else {
            result.errorMessage = getProbeStatusErrorMessage(probe.status);
            result.status = TransferSourceStatus.ERROR;
         }
      }
      
      
      return result;
   }
   
   /**
    * Converts the target of a property retrieval into a probe target URI. The target is taken
    * as a URI (or its string representation), the id part of its resource URI scheme is
    * URL-decoded and the result is checked to be a URI.
    * @param transferSource
    * @return
    */
   private URI extractProbeTarget(Object transferSource) throws Exception {
      
      if (transferSource == null) return null;
      
      URI result = null;
      
      try {
         URI resourceObject;
         if (transferSource instanceof URI) {
            resourceObject = (URI) transferSource;
         } else {
            resourceObject = new URI(transferSource.toString());
         }

         // Extract the 'id' part from the remote resource URI scheme
         String sourceUid = DefaultUriSchemeUtil.getId(resourceObject);
         // Replace each occurrence of '+' with '%2b' to avoid having them translated to blanks by the next instruction
         sourceUid = sourceUid.replaceAll("\\+", "%2B");
         // url decode the 'sourceUid' into an url
         String decodeSource = URLDecoder.decode(sourceUid, UTF_8);
         // Spaces left after decoding are not valid in a URI,
         // so they are explicitly replaced with %20 before probing
         String encodeSpaces = encodeWhitespaces(decodeSource);
         result = new URI(encodeSpaces);
         
      } catch (URISyntaxException ex) {
         // The object's string representation is not a URI; the target is not logged since it may carry credentials
         _logger.debug("Probe target is not a valid URI", ex);
         
      } 
      
      return result;
   }
   
   /**
    * Returns the properties supported by this provider
    * @param properties
    * @return
    */
   private List<PropertyRetrievalSpec> getSupportedProperties(PropertySpec[] properties) {
      if (ArrayUtils.isEmpty(properties)) return Collections.emptyList();
      
      List<PropertyRetrievalSpec> result = new ArrayList<PropertyRetrievalSpec>();
      
      for (PropertySpec property : properties) {
         
         // We only support direct property retrievals with this one
         if (StringUtils.isNotEmpty(property.relation)) continue;
         
         Map<String, List<Object>> paramsByPropertyName = orderParameters(property.parameters);
         
         for (String propertyName : property.propertyNames) {
            if (!SUPPORTED_PROPERTIES.contains(propertyName)) continue;
            
            PropertyRetrievalSpec spec = new PropertyRetrievalSpec(); 
            spec.propertyName = propertyName;
            
            if (paramsByPropertyName.containsKey(propertyName)) {
               spec.parameters = paramsByPropertyName.get(propertyName);
            }
            
            result.add(spec);
         }
      }
      
      return result;
      
   }
   
   /**
    * Returns the parameters specs as property name -> parameter spec map
    * @param paramSpecs
    * @return
    */
   private Map<String, List<Object>> orderParameters(ParameterSpec[] paramSpecs) {
      if (ArrayUtils.isEmpty(paramSpecs)) return Collections.emptyMap();
      
      Map<String, List<Object>> result = new HashMap<String, List<Object>>();
      for (ParameterSpec paramSpec : paramSpecs) {
         
         if (paramSpec.parameter != null) {
            if (!result.containsKey(paramSpec.propertyName)) {
               result.put(paramSpec.propertyName, new ArrayList<Object>());
            }
            
            result.get(paramSpec.propertyName).add(paramSpec.parameter);
         }
         
      }
       
      return result;
   }
   
   /**
    * Finds and returns credentials parameters from the given list of property source retrieval parameters.
    * @param parameters The parameters to look for credentials in
    * @return The password credentials found, or null if no username/password are set.
    * @throws Exception 
    */
   private Pair<String, String> getCredentials(List<Object> parameters) throws Exception {
      if (CollectionUtils.isEmpty(parameters)) return null;
      
      for (Object obj : parameters) {
         // Parameters are expected to be passed as maps (key-value pairs)
         if (!Map.class.isAssignableFrom(obj.getClass())) continue;
         
         Map<?, ?> param = (Map<?, ?>) obj;
         Object encodedUsername = param.get("username");
         Object encodedPassword = param.get("password");
         
         if (encodedUsername != null && encodedPassword != null && 
             encodedUsername instanceof String && encodedPassword instanceof String) {
            
            String username = URLDecoder.decode((String) encodedUsername, UTF_8);
            String password = URLDecoder.decode((String) encodedPassword, UTF_8);
            return new Pair<String, String>(username, password);
         }
          
      }
      
      return null;
   }
   
   private void populateResultFromProbe(TransferSourceProbeResult result, HttpResourceProbeResult probe) {
      if (probe.responseCode >= 200 && probe.responseCode < 300) {
         result.status = TransferSourceStatus.READY;
         
      } else if (probe.responseCode == 401) {
         if (!AuthenticationRequirement.OTHER.equals(probe.authenticationRequirement) && 
             !AuthenticationRequirement.UNKNOWN.equals(probe.authenticationRequirement)) {
            
            result.status = TransferSourceStatus.UNAUTHENTICATED;
            
            // In case we didn't send any credentials, we don't return a particular error message
            if (result.credentialsSource == CredentialsSource.SOURCE_URL) {
               result.errorMessage = getString("transferSource.responseCode.401.authFailed.urlCredentials");
            } else if (CredentialsSource.REQUEST_PARAMETER.equals(result.credentialsSource)) {
               result.errorMessage = getString("transferSource.responseCode.401.authFailed");
            } else {
               _logger.debug("Source not authenticated. No credentials provided.");
            }
            
         } else {
            // The remote source requires a type of authentication which is not supported 
            result.status = TransferSourceStatus.ERROR;
            result.errorMessage = getString("transferSource.responseCode.401.authenticationMethodNotSupport");
         }
         
      } else {
         result.status = TransferSourceStatus.ERROR;
         result.errorMessage = getProbeResponseCodeError(probe.responseCode);
      }
      
   }
   
   private String getProbeStatusErrorMessage(ProbeStatus status) {
      assert(status != ProbeStatus.SUCCESS) : "Not an error status";
      
      switch (status) {
      case INVALID_SOURCE:
         return getString("transferSource.error.invalidSource");
         
      case FAILURE:
         return getString("transferSource.error.unknownError");
         
      case IO_ERROR:
         return getString("transferSource.error.ioError");
         
      case SSL_ERROR:
         return getString("transferSource.error.sslError");
         
      case TIMEOUT:
         return getString("transferSource.error.timeout");
         
      case UNKNOWN_HOST:
         return getString("transferSource.error.unknownHost");
         
      default:
         _logger.error("Unexpected probe status: " + status);
         return  getString("error.transferSourceProbe.internalError");
      }
   }
   
   /**
    * Returns a user-friendly error message for the given response code
    * @param responseCode
    * @return
    */
   private String getProbeResponseCodeError(Integer responseCode) {
      assert(responseCode < 200 || responseCode >= 300) : "2xx response code";
      
      switch (responseCode) {
      case HttpURLConnection.HTTP_MOVED_PERM:
      case HttpURLConnection.HTTP_MOVED_TEMP:
      case HttpURLConnection.HTTP_SEE_OTHER:
         return getString("transferSource.responseCode.3x.moved");
         
      case HttpURLConnection.HTTP_MULT_CHOICE:
         return getString("transferSource.responseCode.3x.multipleChoices");
         
      case HttpURLConnection.HTTP_USE_PROXY:
         return getString("transferSource.responseCode.3x.proxied");
         
      case 307:
         // HttpURLConnection does not define a constant for 307 (temporary redirect)
         return getString("transferSource.responseCode.3x.temporarilyMoved");
         
      case HttpURLConnection.HTTP_FORBIDDEN:
         // The client does not have access rights to the content; that is, it is unauthorized, 
         // so the server is refusing to give the requested resource. Unlike '401 Unauthorized', 
         // the client's identity is known to the server.
         return getString("transferSource.responseCode.4x.forbidden");
         
      case HttpURLConnection.HTTP_GONE:
         return getString("transferSource.responseCode.4x.removed");
         
      case HttpURLConnection.HTTP_NOT_FOUND:
         return getString("transferSource.responseCode.4x.notFound");
         
      case HttpURLConnection.HTTP_BAD_REQUEST:
         return getString("transferSource.responseCode.4x.badRequest");
         
      case HttpURLConnection.HTTP_BAD_GATEWAY:
      case HttpURLConnection.HTTP_INTERNAL_ERROR:
      case HttpURLConnection.HTTP_UNAVAILABLE:
      case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
         return getString("transferSource.responseCode.5x.serverError");
         
      case HttpURLConnection.HTTP_BAD_METHOD:
      case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
      case HttpURLConnection.HTTP_VERSION:
         return getString("transferSource.responseCode.probeMethodNotAllowed");
         
      default:
         return getString("transferSource.responseCode.unexpected", responseCode.toString());
      }
   }
   
   /**
    * Returns true if the URI contains username and password
    * for Basic authentication
    * @param uri
    * @return
    */
   private boolean uriContainsBasicAuthCredentials(URI uri) {
      String userInfo = uri.getUserInfo();
      
      return userInfo != null && userInfo.indexOf(':') > 0;
   }
   
   private String getString(String key, String... params) {
      return ProvisioningServiceUtil.getLocalizedString(key, params);
   }
   
   private ResultItem newResultItem(Object resourceObject, PropertyValue... properties) {
      ResultItem resultItem = new ResultItem();
      resultItem.properties = properties;
      resultItem.resourceObject = resourceObject;
      return resultItem;
   }
   
   /**
    * Encodes whitespaces with %20, otherwise the decoded source is not a valid URI
    * @param uri
    * @return
    */
   private String encodeWhitespaces(String uri) {
      String result = uri.replaceAll(" ", "%20");
      return result;
   }
   
   private static class PropertyRetrievalSpec {
      public String propertyName;
      public List<Object> parameters;
   }

}
