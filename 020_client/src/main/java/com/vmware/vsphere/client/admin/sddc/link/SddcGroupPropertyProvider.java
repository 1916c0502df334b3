package com.vmware.vsphere.client.admin.sddc.link;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.hlm.Community;
import com.vmware.vcenter.hlm.CommunityTypes;
import com.vmware.vcenter.hvc.Links;
import com.vmware.vcenter.hvc.LinksTypes;
import com.vmware.vcenter.hvc.management.Administrators;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.VcSource;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.vapi.util.VapiUtil;
import com.vmware.vsphere.client.admin.sddc.link.model.LinkedDomainData;
import com.vmware.vsphere.client.admin.sddc.link.model.SddcMemberData;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides linked SDDCs data for the topology graph component.
 */
public class SddcGroupPropertyProvider implements PropertyProviderBean {

   private static final Log   _logger = LogFactory.getLog(SddcGroupPropertyProvider.class);

   private Administrators     _adminService;
   private final Community    _hlmCommunityService;
   private final Links        _hlmLinkService;
   private final LookupService _lookupService;
   private final VcSource     _vcSource;

   public SddcGroupPropertyProvider(Community hlmCommunityService,
                                    Links hlmLinkService,
                                    LookupService lookupService,
                                    VcSource vcSource,
                                    Administrators adminService) {
      _hlmCommunityService = hlmCommunityService;
      _hlmLinkService = hlmLinkService;
      _lookupService = lookupService;
      _vcSource = vcSource;
      _adminService = adminService;
   }

   /**
    * Retrieves linked SDDCs data.
    *
    * based on Links and Community service responses.
    */
   @ModelMetadata(type = "*", property = "vsphere:sddcs")
   public List<SddcMemberData> getSddcs(URI resourceUri) throws Exception {
      InvocationConfig invConfig = getInvocationConfig();

      // Both calls are issued before either result is awaited, so the two services are queried
      // together.
      AsyncCallbackFuture<CommunityTypes.Info> communityFuture = new AsyncCallbackFuture<>();
      _hlmCommunityService.get(communityFuture, invConfig);

      AsyncCallbackFuture<List<LinksTypes.Summary>> linksFuture = new AsyncCallbackFuture<>();
      _hlmLinkService.list(linksFuture, invConfig);

      List<SddcMemberData> sddcGroupMembers = new ArrayList<>();

      // Community members are identified by hostname, so get the host name
      // of the local VC instance to mark it.
      String localVcServiceUrl = findLocalServiceUrl();
      // Stays empty when the local VC is unknown. The community loop below then skips only a
      // member whose hostname is empty.
      String localVcHostName = "";

      // A malformed service URL throws MalformedURLException out of getSddcs before either future
      // is read.
      if (!localVcServiceUrl.isEmpty()) {
         // If the localVcServiceUrl is empty the local instance cannot be
         // determined, so all SDDCs are displayed non marked.
         URL url = new URL(localVcServiceUrl);
         localVcHostName = url.getHost();

         // this is the local vc, mark it
         SddcMemberData sddcInstance = SddcMemberData.newSddcInstance(localVcHostName, true);
         // When the local VC is found, it is always the first entry in the list.
         sddcGroupMembers.add(sddcInstance);
      }

      // Links and community are handled in separate try blocks. A failure in one still returns the
      // other's entries, so the list may be partial.
      try {

         List<LinksTypes.Summary> links = linksFuture.get();

         for (LinksTypes.Summary link : links) {
            LinkedDomainData linkInstance = new LinkedDomainData();
            linkInstance.displayName = link.getDisplayName();
            linkInstance.link = link.getLink();

            // vCenter instances of the linked domain
            List<LookupService.VcenterInfo> vcenterInfos = _lookupService.getVcenterInfos(link.getLink());
            // The zero-length array only supplies the element type; toArray sizes the result.
            linkInstance.vcenterInfos = vcenterInfos.toArray(new LookupService.VcenterInfo[0]);

            SddcMemberData sddcInstance = SddcMemberData.newLinkInstance(false, linkInstance);
            sddcGroupMembers.add(sddcInstance);
         }

      } catch (Exception e) {
         _logger.error("Error while processing Linked Domains data. It will not be available!", e);
      }

      try {

         CommunityTypes.Info info = communityFuture.get();

         // The local VC was already added above, so it is skipped here to avoid a duplicate.
         // Hostnames are compared exactly and case-sensitively.
         for (CommunityTypes.Member member : info.getMembers()) {
            if (!member.getHostname().equals(localVcHostName)) {
               SddcMemberData sddcInstance = SddcMemberData.newSddcInstance(member.getHostname(), false);
               sddcGroupMembers.add(sddcInstance);
            }
         }

      } catch (Exception e) {
         _logger.error("Error while processing Multi SDDC data. It will not be available!", e);
      }

      return sddcGroupMembers;
   }

   @ModelMetadata(type = "*", property = "vsphere:sddcCheck")
   public List<CommunityTypes.CheckInfo> getSddcGroupStatusCheck(URI resourceUri) throws Exception {
      return _hlmCommunityService.check(null, getInvocationConfig());
   }

   @ModelMetadata(type = "*", property = "vsphere:cloudAdmins")
   public Set<String> getCloudAdmins(URI resourceUri) throws Exception {
      return _adminService.get(getInvocationConfig());
   }

   /**
    * Builds a fresh config for the local SSO domain on every call.
    */
   private InvocationConfig getInvocationConfig() {
      SsoDomain localDomain = SsoDomainHelper.getLocal();
      return VapiUtil.newInvocationConfig(localDomain);
   }

   /**
    * Returns vc instance service url based on the current instance Id the
    * client is connected to and the list of all vc instances available.
    */
   private String findLocalServiceUrl() {
      // Must be non-null whenever any VC is listed, because equals is called on it below.
      final String localVCGuid = _vcSource.getServiceIdOfLocalVc();
      List<ServerInfoEx> vcServerInfos = null;

      try {
         vcServerInfos = _vcSource.getVcs();
      }
      catch(Exception e) {
         // A listing failure is treated like an empty list, so "" is returned.
         _logger.error("Could not retrieve any VC",e);
      }

      if(vcServerInfos != null && !vcServerInfos.isEmpty()) {

         // The first VC with a matching guid wins.
         for (ServerInfoEx serverInfo : vcServerInfos) {
            if (localVCGuid.equals(serverInfo.serviceGuid)) {
               return serverInfo.serviceUrl;
            }
         }

         // If we get here, then no guid was found, so we cannot determine which
         // is the local instance, so default to first instance url.
         return vcServerInfos.get(0).serviceUrl;
      }

      // No instances available.
      return "";
   }
}
