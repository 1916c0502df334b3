/*
 * Builds the list of vCenter servers registered with the lookup service and turns each
 * registration into a ServerInfoEx carrying its URL, SSO domain, node id, version and certificate
 * thumbprint. getVcs fetches the vCenter and inventory service registrations, then getVcsInternal
 * builds the server infos, links 6.0-or-later servers as peers, gives them all one shared endpoint
 * array and picks a startup server by strategy. Each listing rebuilds the node-id-to-service-id
 * map that getServiceIdOfLocalVc reads. Before any listing has run, that method queries the lookup
 * service directly instead.
 */
package com.vmware.vsphere.client.security.impl;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class facilitates obtaining the list of vCenters registered with Lookup Service as well as information about them.
 * During Enhanced Linked Mode the servers will be the linked VCs.  <p/>It uses {@link LookupService} to query the
 * required data.
 */
public class LookupServiceVcSource implements VcSource {

   private static final Log _logger = LogFactory.getLog(LookupServiceVcSource.class);

   private final LookupService _lookupService;

   private final SSLConfigurationProvider _sslConfigurationProvider;

   /**
    * Set once in the constructor from the "local.development" configuration property.
    */
   private boolean _devMode;

   /**
    * Map between vCenter node ID and the vCenter service ID, filled when the VC list is built.
    */
   private Map<String, String> _vcGuidByNodeId = null;

   /**
    * Constructor.
    * @param lsService LookupService
    * @param configService ConfigurationService
    * @param sslConfigurationProvider SSLConfigurationProvider
    */
   public LookupServiceVcSource(
         @Nonnull LookupService lsService,
         @Nullable ConfigurationService configService,
         @Nonnull SSLConfigurationProvider sslConfigurationProvider) {
      Validate.notNull(lsService);
      Validate.notNull(sslConfigurationProvider);

      this._lookupService = lsService;
      this._sslConfigurationProvider = sslConfigurationProvider;
      // Development mode stays off when no configuration service is given.
      boolean devMode = false;
      if(configService != null) {
         devMode = PropertyUtil.getBooleanProperty(configService, "local.development", false);
      }
      this._devMode = devMode;
   }

   /**
    * @inheritDoc
    */
   @Override
   public List<ServerInfoEx> getVcs() {
      // The no-argument form always picks the startup server with the NEAREST strategy.
      return getVcs(Strategy.NEAREST);
   }

   /**
    * @inheritDoc
    */
   @Override
   public List<ServerInfoEx> getVcs(final Strategy strategy) {
      List<ServerInfoEx> serverInfoExs = new ArrayList<ServerInfoEx>();

      ServiceRegistration.Info[] vcServices = this._lookupService.find(LookupUtil.VCENTER);
      // With no vCenter registrations the result is an empty, mutable list and the inventory
      // service is never queried.
      if(vcServices == null || vcServices.length == 0) {
         _logger.warn("No VC's retrieved from LookupService");
         return serverInfoExs;
      }

      ServiceRegistration.Info[] invServices = this._lookupService.find(LookupUtil.IS);
      // Only a null inventory result stops the listing. An empty array still goes on, just with no
      // inventory endpoints to add.
      if(invServices == null) {
         _logger.warn("No INV's retrieved from LookupService");
         return serverInfoExs;
      }

      return getVcsInternal(vcServices, invServices, strategy);
   }

   /**
    * @inheritDoc
    */
   @Override
   public String getServiceIdOfLocalVc() {
      String localNodeId = this._lookupService.getLocalHostNodeId();
      // With no local node id, the answer is an empty string rather than null.
      if (localNodeId == null) {
         return "";
      }

      // After a listing, the answer comes from the cached map. A local node with no vCenter
      // registration then yields null, while the direct query below yields "" in that case.
      if (this._vcGuidByNodeId != null) {
         return this._vcGuidByNodeId.get(localNodeId);
      }

      // If not initialized, query for the local VC only
      ServiceRegistration.Filter filterCriteria = new ServiceRegistration.Filter();
      filterCriteria.setServiceType(LookupUtil.VCENTER);
      filterCriteria.setNodeId(localNodeId);
      ServiceRegistration.Info[] vcServices = this._lookupService.getServiceRegistrationInfos(filterCriteria);
      if(vcServices == null || vcServices.length == 0) {
         return "";
      }

      // If several registrations match the node, only the first one's service id is used.
      return vcServices[0].getServiceId();
   }

   /**
    * Transform the data from Lookup Service to vCenterEx server info and endpoints.
    * @param vcServices registered vCenters
    * @param invServices registered Inv Services
    * @param strategy vc selection strategy
    * @return vcs norm data.
    */
   private List<ServerInfoEx> getVcsInternal(
         ServiceRegistration.Info[] vcServices,
         ServiceRegistration.Info[] invServices,
         final Strategy strategy) {

      // All reachable endpoints that come from vCenter and InventoryService
      List<ServiceEndpointEx> allEndpointsExcept55 = new ArrayList<ServiceEndpointEx>();

      // The map must exist before the loop because createServerInfoEx writes into it. Replacing it
      // on every call means getServiceIdOfLocalVc reflects only the most recent listing.
      this._vcGuidByNodeId = new HashMap<String, String>();

      List<ServerInfoEx> serverInfos = new ArrayList<ServerInfoEx>(vcServices.length);
      for(ServiceRegistration.Info vcService : vcServices) {
         ServerInfoEx serverInfoEx = createServerInfoEx(vcService);
         // A registration without a "com.vmware.vim" endpoint is dropped entirely, so it
         // contributes neither a server info nor an endpoint.
         if (serverInfoEx != null) {
            serverInfos.add(serverInfoEx);

            // Collect also when getting the serverInfos
            ServiceEndpointEx serviceEndpoint = createServiceEndpoint(vcService);
            // createServiceEndpoint returns null for servers older than 6.0, so only newer servers
            // add endpoints here.
            if (serviceEndpoint != null) {
               allEndpointsExcept55.add(serviceEndpoint);
            }
         }
      }

      // Set the linked VC information
      for (ServerInfoEx sInfo : serverInfos) {
         // Peers are computed against the full list of server infos, so every 6.0-or-later server
         // sees the same candidate set.
         if (LinkedGroupUtils.is60VcOrLater(sInfo.version)) {
            sInfo.peers = LinkedGroupUtils.getServerInfosForVcPeers(sInfo, serverInfos);
         }
      }

      // Prepare service endpoints
      LinkedGroupUtils.addISEndpoints(this._lookupService,
         invServices,
         this._vcGuidByNodeId,
         allEndpointsExcept55);

      // The array is built after addISEndpoints runs, so it holds the list as it stands after that
      // call. Every 6.0-or-later server below receives this same array instance.
      ServiceEndpointEx[] allEndpointsExcept55Array = allEndpointsExcept55.toArray(
            new ServiceEndpointEx[0]);

      String latestVersionString = null;
      Version latestVersion = null;
      // Update server information
      for (ServerInfoEx sInfo : serverInfos) {
         if (LinkedGroupUtils.is60VcOrLater(sInfo.version)) {
            // 6.0 or later VCs share all collected endpoints
            sInfo.endpoints = allEndpointsExcept55Array;
         }

         // Tracks the highest version seen. For example, "6.5.0", "6.7.0", "6.0.0" ends with
         // "6.7.0". On a tie the first string seen is kept, because only a strictly higher version
         // replaces it.
         if (latestVersion == null) {
            latestVersionString = sInfo.version;
            latestVersion = new Version(latestVersionString);
         } else {
            Version versionOfCurrentServerInfo;
            if (latestVersion.compareTo(versionOfCurrentServerInfo = new Version(sInfo.version)) < 0) {
               latestVersion = versionOfCurrentServerInfo;
               latestVersionString = sInfo.version;
            }
         }
      }

      // Pick the startup VC by the given strategy; it is put at the beginning of the list
      ServerInfoEx startupVc = null;
      String localNodeId = this._lookupService.getLocalHostNodeId();

      Predicate<ServerInfoEx> vc60OrLaterChecker = Vc60OrLaterChecker.INSTANCE;
      // Any strategy other than NEAREST or LATEST leaves startupVc null, so the result then holds
      // only servers older than 6.0.
      if(strategy == Strategy.NEAREST) {
         startupVc = VcServiceUtil.findMostSuitableInstance(serverInfos,
               localNodeId,
               SsoDomainHelper.getLocal(),
               vc60OrLaterChecker);
      } else if(strategy == Strategy.LATEST) {
         List<ServerInfoEx> endpointsWithLatestVersion = new ArrayList<ServerInfoEx>();
         for(ServerInfoEx serverInfo : serverInfos) {
            // Candidates are matched by exact version text against the latest string, not by
            // Version comparison.
            if(serverInfo.version.equals(latestVersionString)) {
               endpointsWithLatestVersion.add(serverInfo);
            }
         }

         startupVc = VcServiceUtil.findMostSuitableInstance(endpointsWithLatestVersion,
               localNodeId,
               SsoDomainHelper.getLocal(),
               vc60OrLaterChecker);
      }

      LinkedList<ServerInfoEx> finalList = new LinkedList<ServerInfoEx>();

      // Only add non-ELM VCs to final list
      for (ServerInfoEx serverInfoEx: serverInfos) {
         // Servers at 6.0 or later are left out here. One of them can reach the result only as the
         // startup server added at the head.
         if (!vc60OrLaterChecker.evaluate(serverInfoEx)) {
            finalList.add(serverInfoEx);
         }
      }

      if (startupVc != null) {
         finalList.addFirst(startupVc);
      }

      // Only logs; the returned list is not changed.
      logDuplicateVcEndpoints(finalList);

      return finalList;
   }

   /**
    * Log duplicate URLs in the VC endpoints.
    */
   private static void logDuplicateVcEndpoints(List<ServerInfoEx> serverInfos) {
      // Duplicates are checked per server and only among its VC-type endpoints. Servers with null
      // or empty endpoint arrays are skipped.
      for (ServerInfoEx si : serverInfos) {
         ServiceEndpointEx[] endpoints = si.endpoints;
         if (endpoints == null || endpoints.length == 0) {
            continue;
         }

         Set<String> foundUrls = new HashSet<String>(endpoints.length);
         Set<String> duplicateUrls = null;
         for (ServiceEndpointEx endpoint : endpoints) {
            if (endpoint.getServiceEndpointType() == ServiceEndpointType.VC) {
               String url = endpoint.getUrl();
               boolean addedSuccessfully = foundUrls.add(url);
               if (!addedSuccessfully) {
                  if (duplicateUrls == null) {
                     duplicateUrls = new HashSet<String>();
                  }
                  duplicateUrls.add(url);
               }
            }
         }

         if (duplicateUrls != null) {
            _logger.warn("Duplicate VC URLs found: " + duplicateUrls);
         }
      }
   }

   /**
    * Create {@link ServerInfoEx} from {@code vcService}
    * @param vcService serviceInfo
    * @return serverInfoEx
    */
   private ServerInfoEx createServerInfoEx(ServiceRegistration.Info vcService) {
      // The server URL and certificate come only from the endpoint of type "com.vmware.vim".
      // Without it, the host id attribute is logged and null tells the caller to skip the
      // registration.
      ServiceRegistration.Endpoint serviceEndpoint = LookupUtil.getEndpoint(vcService, "com.vmware.vim");
      if (serviceEndpoint == null) {
         String hostId = LookupUtil.getServiceAttribute(vcService, "com.vmware.cis.cm.HostId");
         _logger.warn("Found no endpoint in VC service:" + hostId);
         return null;
      }
      ServerInfoEx vcServerInfo = new ServerInfoEx();

      String serviceUrl = serviceEndpoint.getUrl().toString();

      SsoDomain ssoDomain = LookupUtil.getSsoDomain(vcService).orElse(null);
      // A registration with no SSO domain is treated as belonging to the local domain.
      if (ssoDomain == null) {
         _logger.info("No SSO domain info for VC " + serviceUrl + ". Assuming it's the local domain");
         ssoDomain = SsoDomainHelper.getLocal();
      }

      vcServerInfo.ssoDomain = ssoDomain;
      vcServerInfo.nodeId = vcService.getNodeId();
      vcServerInfo.version = vcService.getServiceVersion();

      // This is the vim service id in the vc service context
      String vcGuid = vcService.getServiceId();
      vcServerInfo.serviceGuid = vcGuid;
      vcServerInfo.serviceUrl = serviceUrl;
      // Compute the thumbprint if an ssl trust is specified
      setThumprintAndCertificate(serviceEndpoint, vcServerInfo);
      // Keyed by node id. A later registration on the same node overwrites the earlier service id.
      this._vcGuidByNodeId.put(vcService.getNodeId(), vcGuid);
      return vcServerInfo;
   }

   /**
    * Create serviceEndpointEx from vcService.
    * @param vcService
    * @return serviceEndpointEx
    */
   private ServiceEndpointEx createServiceEndpoint(ServiceRegistration.Info vcService) {
      // Only 6.0-or-later registrations get an endpoint; older ones yield null.
      ServiceEndpointEx serviceEndpointEx = LinkedGroupUtils.is60VcOrLater(vcService.getServiceVersion()) ?
         LinkedGroupUtils.createVcServiceEndpoint(this._lookupService, vcService) : null;
      return serviceEndpointEx;
   }

   /*
    * Takes the first certificate from the ssl trust of serviceEndpoint and computes its thumbprint
    */
   private void setThumprintAndCertificate(
         ServiceRegistration.Endpoint serviceEndpoint,
         ServerInfoEx vcServerInfo) {

      String[] sslTrust = serviceEndpoint.getSslTrust();
      if (isValidatableCertificate(sslTrust)) {
         // Only the first trust entry is used. It is interned and written back into the same array
         // slot.
         String certificate = sslTrust[0] = sslTrust[0].intern();
         try {
            String thumbprintDigestAlgorithm = this._sslConfigurationProvider.
                  getCertificateThumbprintDigestAlgorithm();
            String thumbprint = CertificateUtil.getThumbprint(certificate, thumbprintDigestAlgorithm);
            vcServerInfo.thumbprint = thumbprint;
            vcServerInfo.thumbprintDigestAlgorithm = thumbprintDigestAlgorithm;
            vcServerInfo.sslTrustAnchor = certificate;
         } catch (Exception ex) {
            _logger.error("Error when extracting thumbprint from certificate for vc:" + vcServerInfo.serviceUrl);
         }
      }
   }

   /**
    * Only the first entry is checked; it must be present and non-empty.
    */
   private boolean isValidatableCertificate(String[] sslTrust) {
      return sslTrust != null && sslTrust.length > 0 && StringUtils.isNotEmpty(
            sslTrust[0]);
   }

   /**
    * Singleton class to check if a given ServerInfoEx instance represents a 6.0 vCenter or Later.
    */
   private static class Vc60OrLaterChecker implements Predicate<ServerInfoEx> {
      /**
       * Stateless, so one shared instance serves every check.
       */
      public static final Vc60OrLaterChecker INSTANCE = new Vc60OrLaterChecker();

      @Override
      public boolean evaluate(ServerInfoEx serverInfoEx) {
         boolean is60VcOrLater = LinkedGroupUtils.is60VcOrLater(serverInfoEx.version);
         return is60VcOrLater;
      }
   }
}
