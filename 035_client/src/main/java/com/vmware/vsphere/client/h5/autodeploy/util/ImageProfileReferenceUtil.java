/*
 * Builds and parses URI references to image profiles, whose id holds three encoded segments: the
 * VC GUID, the depot URL and the image profile id. createRef encodes the three values and hands
 * them to DefaultUriSchemeUtil. Each getter decodes one segment through CommonReferenceUtil, and
 * the depot URL uses the URL-specific decoder that matches its URL-specific encoder. getVcRef and
 * getDepotRef build references to the VC root folder and to the depot from the decoded segments.
 */
package com.vmware.vsphere.client.h5.autodeploy.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class which helps to work with ImageProfile references in VC client.
 * The references use the URI type IMAGE_PROFILE_TYPE.
 *
 * The id segments are, in order, the encoded [VC_GUID], [DEPOT_URL] and [IMAGE_PROFILE_ID].
 */
public final class ImageProfileReferenceUtil {

   /**
    * Type name passed to createUri, so every reference built by createRef carries it.
    */
   public static final String IMAGE_PROFILE_TYPE = "imagebuilder:ImageProfile";
   private static final int VC_GUID_SEGMENT_INDEX = 0;
   private static final int DEPOT_URL_SEGMENT_INDEX = 1;
   private static final int IMAGE_PROFILE_ID_SEGMENT_INDEX = 2;

   /**
    * Returns null when the GUID segment decodes to null or an empty string, otherwise the root
    * folder reference of the VC named by that GUID.
    */
   public static ManagedObjectReference getVcRef(URI ref) {
      assert ref != null;
      String vcGuid = getVcGuid(ref);
      if (StringUtils.isEmpty(vcGuid)) {
         return null;
      } else {
         return ManagedObjectUtil.getRootFolder(vcGuid);
      }
   }

   public static URI getDepotRef(URI ref) {
      assert ref != null;
      String vcGuid = getVcGuid(ref);
      String depotUrl = getDepotUrl(ref);

      // A depot reference needs both values, so if either one is null or empty the result is null
      // rather than a partial reference.
      if (StringUtils.isEmpty(vcGuid) || StringUtils.isEmpty(depotUrl)) {
         return null;
      } else {
         return DepotReferenceUtil.createRef(vcGuid, depotUrl);
      }
   }

   public static String getVcGuid(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, VC_GUID_SEGMENT_INDEX);
   }

   public static String getDepotUrl(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecodedAsUrl(ref, DEPOT_URL_SEGMENT_INDEX);
   }

   public static String getImageProfileId(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, IMAGE_PROFILE_ID_SEGMENT_INDEX);
   }

   public static URI createRef(String vcGuid, String depotUrl, String imageProfileId) {
      assert vcGuid != null;
      assert depotUrl != null;
      assert imageProfileId != null;
      String[] segments = new String[3];
      segments[VC_GUID_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(vcGuid);
      // The depot URL uses the URL-specific encoder, which is paired with getIdSegmentDecodedAsUrl
      // in getDepotUrl; changing one without the other breaks the round trip between createRef and
      // the getters.
      segments[DEPOT_URL_SEGMENT_INDEX] = CommonReferenceUtil.encodeUrlString(depotUrl);
      segments[IMAGE_PROFILE_ID_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(imageProfileId);

      return DefaultUriSchemeUtil.createUri(IMAGE_PROFILE_TYPE, segments);
   }

}
