package com.vmware.vsphere.client.autodeploy.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for creating {@link URI} references for depots and
 * vSphere Managed Objects.
 */
public final class DepotReferenceUtil {

   /**
    * Resource type passed to createUri and expected of references read by this class.
    */
   public static final String DEPOT_TYPE = "imagebuilder:Depot";

   /**
    * Index of the vCenter Server guid segment in a depot reference.
    */
   private static final int VC_GUID_SEGMENT_INDEX = 0;

   /**
    * Index of the depot url segment in a depot reference.
    */
   private static final int DEPOT_URL_SEGMENT_INDEX = 1;

   /**
    * Creates a reference to the vCenter Server root folder for the
    * imagebuilder depot.
    *
    * @param ref a reference to a {@link #DEPOT_TYPE} resource.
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
    * Retrieves the vCenter Server guid from the passed in {@link URI}
    * reference to a depot.
    *
    * @param ref a reference to a {@link #DEPOT_TYPE} resource.
    * @return the vCenter Server guid.
    */
   public static String getVcGuid(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, VC_GUID_SEGMENT_INDEX);
   }

   /**
    * Retrieves the depot url from the passed in {@link URI} reference to a
    * depot.
    *
    * @param ref a reference to a {@link #DEPOT_TYPE} resource.
    * @return the depot url.
    */
   public static String getDepotUrl(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, DEPOT_URL_SEGMENT_INDEX);
   }

   /**
    * Creates a reference for a {@link #DEPOT_TYPE} resource.
    *
    * @param vcGuid a vCenter Server guid.
    * @param depotUrl a depot url.
    * @return a {@link URI} reference.
    */
   public static URI createRef(String vcGuid, String depotUrl) {
      assert vcGuid != null;
      assert depotUrl != null;

      // Slot order must match the index constants read back by getVcGuid and getDepotUrl.
      // ImageProfileReferenceUtil uses the same first two slots.
      String[] segments = new String[2];

      // Each value is encoded so slashes in the depot URL cannot split it into extra segments.
      segments[VC_GUID_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(vcGuid);
      segments[DEPOT_URL_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(depotUrl);

      return DefaultUriSchemeUtil.createUri(DEPOT_TYPE, segments);
   }
}
