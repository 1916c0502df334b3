package com.vmware.vsphere.client.h5.autodeploy.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * Methods concerning the Uris of the Depot objects.
 */
public final class DepotReferenceUtil {
   public static final String DEPOT_TYPE = "imagebuilder:Depot";

   // In the "imagebuilder" scheme, the DepotReferences have 2 id segments as follows:
   // "{vcGuid}/{depotIndexUrl}"
   private static final int VC_GUID_SEGMENT_INDEX = 0;
   private static final int DEPOT_URL_SEGMENT_INDEX = 1;
   // Since multiple depots are allowed per single vCenter server, they are
   // identified by their URL.
   // Note: the URL is Base64 encoded because it may contain / which is the segment delimiter.
   private static final String URI_ID_SEGMENT_DELIMITER = "/";

   /**
    * Retrieves the VC reference for the VC that contains the depot with the given {@code ref}.
    */
   public static ManagedObjectReference getVcRef(URI ref) {
      assert(ref != null);
      String vcGuid = getVcGuid(ref);
      // A missing or empty GUID segment gives null rather than a root folder for an unknown
      // server.
      if (StringUtils.isEmpty(vcGuid)) {
         return null;
      }
      return ManagedObjectUtil.getRootFolder(vcGuid);
   }

   /**
    * Retrieves the VC GUID for the VC that owns the Depot with the specified {@code ref}.
    */
   public static String getVcGuid(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, VC_GUID_SEGMENT_INDEX);
   }

   /**
    * Retrieves the URL of the depot with the given {@code ref}.
    */
   public static String getDepotUrl(URI ref) {
      // This segment is Base64, unlike the URL-encoded GUID segment; see createRef.
      return CommonReferenceUtil.getIdSegmentDecodedAsUrl(ref, DEPOT_URL_SEGMENT_INDEX);
   }

   /**
    * Creates an Uri reference to the specified depot.
    * @param depotUrl The depot URL.
    */
   public static URI createRef(String vcGuid, String depotUrl) {
      assert(vcGuid != null);
      assert(depotUrl != null);
      // Segment order must match the index constants read by getVcGuid and getDepotUrl.
      String[] idSegments = new String[2];
      // URL encoding pairs with decodeString in getVcGuid. The depot URL uses Base64 instead, as
      // noted above.
      idSegments[VC_GUID_SEGMENT_INDEX] =  CommonReferenceUtil.encodeString(vcGuid);
      idSegments[DEPOT_URL_SEGMENT_INDEX] =  CommonReferenceUtil.encodeUrlString(depotUrl);
      return DefaultUriSchemeUtil.createUri(DEPOT_TYPE, idSegments);
   }
}
