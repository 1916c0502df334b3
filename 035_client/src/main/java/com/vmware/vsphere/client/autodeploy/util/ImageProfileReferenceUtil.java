package com.vmware.vsphere.client.autodeploy.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for creating {@link URI} references for image profiles and
 * vSphere Managed Objects.
 */
public final class ImageProfileReferenceUtil {

   /**
    * Resource type passed to createUri for image profile references.
    */
   public static final String IMAGE_PROFILE_TYPE = "imagebuilder:ImageProfile";

   /**
    * Index of the vCenter Server guid segment in an image profile reference.
    */
   private static final int VC_GUID_SEGMENT_INDEX = 0;

   /**
    * Index of the depot url segment in an image profile reference.
    */
   private static final int DEPOT_URL_SEGMENT_INDEX = 1;

   /**
    * Index of the image profile id segment in an image profile reference.
    */
   private static final int IMAGE_PROFILE_ID_SEGMENT_INDEX = 2;

   /**
    * Creates a reference to the vCenter Server root folder for the
    * imagebuilder depot.
    *
    * @param ref a reference to a {@link #IMAGE_PROFILE_TYPE} resource.
    * @return a {@link ManagedObjectReference} for the VC RootFolder or null if
    *         the passed in {@link URI} is not valid.
    */
   public static ManagedObjectReference getVcRef(URI ref) {
      assert ref != null;

      String vcGuid = getVcGuid(ref);
      // A missing or empty guid segment yields null instead of a root-folder reference.
      if (StringUtils.isEmpty(vcGuid)) {
         return null;
      }

      return ManagedObjectUtil.getRootFolder(vcGuid);
   }

   /**
    * Creates a reference to the depot that has this image profile.
    *
    * @param ref a reference to a {@link #IMAGE_PROFILE_TYPE} resource.
    * @return a {@link DepotReferenceUtil#DEPOT_TYPE} resource reference or
    *         null if the passed in {@link URI} is not valid.
    */
   public static URI getDepotRef(URI ref) {
      assert ref != null;

      String vcGuid = getVcGuid(ref);
      String depotUrl = getDepotUrl(ref);

      // Both segments are required, so a reference with fewer than two segments yields null rather
      // than a partial depot reference.
      if (StringUtils.isEmpty(vcGuid) || StringUtils.isEmpty(depotUrl)) {
         return null;
      }

      // The decoded values are re-encoded into the depot layout. For example, segments [guid, url,
      // id] become a depot reference with [guid, url].
      return DepotReferenceUtil.createRef(vcGuid, depotUrl);
   }

   /**
    * Retrieves the vCenter Server guid from the passed in {@link URI}
    * reference to an image profile.
    *
    * @param ref a reference to a {@link #IMAGE_PROFILE_TYPE} resource.
    * @return the vCenter Server guid.
    */
   public static String getVcGuid(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, VC_GUID_SEGMENT_INDEX);
   }

   /**
    * Retrieves the depot url from the passed in {@link URI} reference to an
    * image profile.
    *
    * @param ref a reference to a {@link #IMAGE_PROFILE_TYPE} resource.
    * @return the depot url.
    */
   public static String getDepotUrl(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, DEPOT_URL_SEGMENT_INDEX);
   }

   /**
    * Retrieves the image profile Id from the passed in {@link URI} reference
    * to an image profile.
    *
    * @param ref a reference to a {@link #IMAGE_PROFILE_TYPE} resource.
    * @return the image profile id.
    */
   public static String getImageProfileId(URI ref) {
      // Returns null when the reference has only two segments, as a depot reference does.
      return CommonReferenceUtil.getIdSegmentDecoded(ref, IMAGE_PROFILE_ID_SEGMENT_INDEX);
   }

   /**
    * Creates a reference for a {@link #IMAGE_PROFILE_TYPE} resource.
    *
    * @param vcGuid a vCenter Server guid.
    * @param depotUrl a depot url.
    * @param imageProfileId id of the image profile.
    * @return a {@link URI} reference.
    */
   public static URI createRef(String vcGuid, String depotUrl, String imageProfileId) {
      assert vcGuid != null;
      assert depotUrl != null;
      assert imageProfileId != null;

      // Slot order must match the index constants: guid, depot URL, then profile id. The first two
      // slots share the depot reference layout.
      String[] segments = new String[3];

      // Encoding keeps '/' and ':' in the values from splitting the URI into extra segments.
      segments[VC_GUID_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(vcGuid);
      segments[DEPOT_URL_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(depotUrl);
      segments[IMAGE_PROFILE_ID_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(imageProfileId);

      return DefaultUriSchemeUtil.createUri(IMAGE_PROFILE_TYPE, segments);
   }
}
