package com.vmware.vise.vim.commons;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * Facts about the manager servers of the current session: their names, URLs and
 * versions. The version checks compare the server's version (e.g. "6.7.0")
 * with the release; the releases before 6.0 go by their names: MN 5.0, MN.next
 * 5.1, OP 5.5, 2014 6.0.
 */
public final class VcServiceUtil {
   private static final Version V50 = new Version("5.0");
   private static final Version V51 = new Version("5.1");
   private static final Version V55 = new Version("5.5");
   private static final Version V60 = new Version("6.0");
   private static final Version V61 = new Version("6.1");
   private static final Version V65 = new Version("6.5");
   private static final Version V66 = new Version("6.6");
   private static final Version V663 = new Version("6.6.3");
   private static final Version V67 = new Version("6.7");
   private static final Version V671 = new Version("6.7.1");
   private static final Version V68 = new Version("6.8");
   private static final Version V70 = new Version("7.0");
   private static final Version V80 = new Version("8.0");

   private static final String ESX_PRODUCT_LINE = "esx";

   /** The names of the servers by guid, once found. */
   private static final Map<String, String> SERVICE_NAMES = new ConcurrentHashMap<String, String>();

   private VcServiceUtil() {
   }

   // ------------------------------------------------------------------ names and URLs

   /**
    * @return the name of the server: its instance name in its group's
    *       endpoints, else the host of its URL; null when the session has no
    *       connection to it
    */
   public static String getServiceName(String serviceGuid) {
      String name = SERVICE_NAMES.get(serviceGuid == null ? "" : serviceGuid);
      if (name != null) {
         return name;
      }
      VcService service = VimSessionUtil.getService(serviceGuid);
      if (service == null) {
         return null;
      }
      ServiceEndpointEx endpoint = getServiceEndpoint(service.getServiceGuid());
      name = endpoint != null && endpoint.instanceName != null
            ? endpoint.instanceName : URI.create(service.getServiceUrl()).getHost();
      if (name != null) {
         SERVICE_NAMES.put(service.getServiceGuid(), name);
      }
      return name;
   }

   /**
    * @return the base URL of the server ("https://host[:port]"), without the
    *       path of its API
    */
   public static String getServiceUrl(VcService service) {
      URI uri = URI.create(service.getServiceUrl());
      return uri.getScheme() + "://" + uri.getRawAuthority();
   }

   /**
    * @return the VC API endpoint of the server in the current session's groups,
    *       null when there is none
    */
   public static ServiceEndpointEx getServiceEndpoint(String serviceGuid) {
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      LinkedVcGroup group = registry != null ? registry.getLinkedGroupByServiceUuid(serviceGuid) : null;
      return group != null
            ? group.getServiceEndpoint(serviceGuid, ServiceDirectory.ServiceProtocol.vimApi) : null;
   }

   /**
    * @return the spec to connect to the server with
    */
   public static LoginSpec createVcLoginSpec(ServerInfoEx serverInfo) {
      LoginSpec spec = new LoginSpec();
      spec.serviceUrl = serverInfo.serviceUrl;
      spec.serviceGuid = serverInfo.serviceGuid;
      spec.thumbprint = serverInfo.thumbprint;
      spec.thumbprintDigestAlgorithm = serverInfo.thumbprintDigestAlgorithm;
      spec.ssoDomain = serverInfo.ssoDomain;
      spec.vmodlVersion = serverInfo.vmodlVersion;
      spec.endpoints = serverInfo.endpoints;
      return spec;
   }

   /**
    * Picks the server to start with: among those the condition accepts, the one
    * on the local node, else one of the SSO domain, else the first.
    *
    * @return null when the condition accepts none
    */
   public static ServerInfoEx findMostSuitableInstance(List<ServerInfoEx> serverInfos,
         String localNodeId, SsoDomain ssoDomain, Predicate<ServerInfoEx> condition) {
      ServerInfoEx inDomain = null;
      ServerInfoEx first = null;
      for (ServerInfoEx serverInfo : serverInfos) {
         if (!condition.evaluate(serverInfo)) {
            continue;
         }
         if (localNodeId != null && localNodeId.equals(serverInfo.nodeId)) {
            return serverInfo;
         }
         if (inDomain == null && ssoDomain != null && ssoDomain.equals(serverInfo.ssoDomain)) {
            inDomain = serverInfo;
         }
         if (first == null) {
            first = serverInfo;
         }
      }
      return inDomain != null ? inDomain : first;
   }

   /**
    * @param session the session whose connection is used; null for the current
    *       one
    * @return a ticket with which the holder may call the URL on behalf of the
    *       user's session on the server
    */
   public static SessionManager.GenericServiceTicket acquireGenericServiceTicket(
         HttpSession session, String url, String serverGuid) {
      VcService service = VimSessionUtil.getService(serverGuid, session);
      if (service == null) {
         throw new NotAuthenticatedError("The session has no connection to the server "
               + serverGuid);
      }
      SessionManager sessionManager =
            service.getManagedObject(service.getServiceInstanceContent().sessionManager);
      SessionManager.HttpServiceRequestSpec spec = new SessionManager.HttpServiceRequestSpec();
      spec.url = url;
      spec.method = SessionManager.HttpServiceRequestSpec.Method.httpGet.name();
      return sessionManager.acquireGenericServiceTicket(spec);
   }

   /**
    * @return whether the server is a hosted (cloud) VC
    */
   public static boolean isCloudVc(VcService service) {
      return SsoDomainHelper.isCloud(service.getSsoDomain());
   }

   /**
    * @return whether the host is a classic ESX rather than ESXi
    */
   public static boolean isEsxServer(AboutInfo about) {
      return about != null && ESX_PRODUCT_LINE.equals(about.productLineId);
   }

   // ------------------------------------------------------------------ versions

   public static boolean is60VcOrLater(Version version) {
      return version.compareTo(V60) >= 0;
   }

   public static boolean is2014VcOrLaterByVersion(String version) {
      return isVersionOrLater(version, V60, false);
   }

   public static boolean is2014VcOrLater(String serverGuid) {
      return isOrLater(serverGuid, V60, false);
   }

   public static boolean isOPVcOrLater(String serverGuid) {
      return isOrLater(serverGuid, V55, false);
   }

   /**
    * @return whether the server is a 5.0 (MN) one
    */
   public static boolean isMNVc(String serverGuid) {
      Version version = getVersion(serverGuid);
      return version != null && version.compareTo(V50) >= 0 && version.compareTo(V51) < 0;
   }

   public static boolean isMNnextVcOrLater(String serverGuid) {
      return isOrLater(serverGuid, V51, false);
   }

   public static boolean isVc61OrLater(String serverGuid) {
      return isOrLater(serverGuid, V61, false);
   }

   public static boolean is65VcOrLaterByServerGuid(String serverGuid) {
      return isOrLater(serverGuid, V65, false);
   }

   /**
    * @param ifUnknown the answer when the server's version is not known
    */
   public static boolean is65VcOrLaterByServerGuid(String serverGuid, boolean ifUnknown) {
      return isOrLater(serverGuid, V65, ifUnknown);
   }

   public static boolean is66VcOrLaterByServerGuid(String serverGuid) {
      return isOrLater(serverGuid, V66, false);
   }

   public static boolean is663VcOrLaterByServerGuid(String serverGuid, boolean ifUnknown) {
      return isOrLater(serverGuid, V663, ifUnknown);
   }

   public static boolean is67VcOrLaterByServerGuid(String serverGuid, boolean ifUnknown) {
      return isOrLater(serverGuid, V67, ifUnknown);
   }

   public static boolean is671VcOrLaterByServerGuid(String serverGuid, boolean ifUnknown) {
      return isOrLater(serverGuid, V671, ifUnknown);
   }

   public static boolean is68VcOrLaterByServerGuid(String serverGuid, boolean ifUnknown) {
      return isOrLater(serverGuid, V68, ifUnknown);
   }

   public static boolean is70VcOrLaterByServerGuid(String serverGuid, boolean ifUnknown) {
      return isOrLater(serverGuid, V70, ifUnknown);
   }

   static boolean is80VcOrLaterByServerGuid(String serverGuid, boolean ifUnknown) {
      return isOrLater(serverGuid, V80, ifUnknown);
   }

   static boolean isVersionOrLater(String version, Version release, boolean ifUnknown) {
      Version parsed = parse(version);
      return parsed == null ? ifUnknown : parsed.compareTo(release) >= 0;
   }

   private static boolean isOrLater(String serverGuid, Version release, boolean ifUnknown) {
      Version version = getVersion(serverGuid);
      return version == null ? ifUnknown : version.compareTo(release) >= 0;
   }

   /**
    * @return the version of the server of the current session, null when the
    *       session has no connection to it or its version does not parse
    */
   private static Version getVersion(String serverGuid) {
      VcService service = VimSessionUtil.getService(serverGuid);
      return service == null ? null : parse(service.getServiceVersion());
   }

   private static Version parse(String version) {
      try {
         return version == null ? null : new Version(version);
      } catch (IllegalArgumentException e) {
         return null;
      }
   }
}
