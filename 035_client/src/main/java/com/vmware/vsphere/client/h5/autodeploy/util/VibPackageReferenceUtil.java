/*
 * Builds and parses URI references to VIB packages, whose id holds the encoded VC GUID and the VIB
 * package GUID. createRef encodes both and passes them to DefaultUriSchemeUtil under
 * VIB_PACKAGE_TYPE. The getters decode each segment back through CommonReferenceUtil by its fixed
 * index.
 */
package com.vmware.vsphere.client.h5.autodeploy.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class which helps to work with VibPackage references in VC client.
 * The references use the URI type VIB_PACKAGE_TYPE.
 *
 * The id segments are, in order, the encoded [VC_GUID] and [VIB_PACKAGE_GUID].
 */
public final class VibPackageReferenceUtil {

   public static final String VIB_PACKAGE_TYPE = "imagebuilder:VibPackage";
   private static final int VC_GUID_SEGMENT_INDEX = 0;
   private static final int VIB_PACKAGE_GUID_SEGMENT_INDEX = 1;

   /**
    * Yields null for a null or empty GUID segment, otherwise the root folder of the VC named by
    * that GUID.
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

   public static String getVcGuid(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, VC_GUID_SEGMENT_INDEX);
   }

   public static String getVibPackageGuid(URI ref) {
      return CommonReferenceUtil.getIdSegmentDecoded(ref, VIB_PACKAGE_GUID_SEGMENT_INDEX);
   }

   public static URI createRef(String vcGuid, String vibPackageGuid) {
      assert vcGuid != null;
      assert vibPackageGuid != null;
      String[] segments = new String[3];
      // Segment positions come from the same constants the getters read, so createRef and
      // getVcGuid/getVibPackageGuid stay in step.
      segments[VC_GUID_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(vcGuid);
      segments[VIB_PACKAGE_GUID_SEGMENT_INDEX] = CommonReferenceUtil.encodeString(vibPackageGuid);
      return DefaultUriSchemeUtil.createUri(VIB_PACKAGE_TYPE, segments);
   }

}
