/*
 * Decides whether OVF deployment is supported for the vCenter server owning a compute resource by
 * asking the injected OVF capability service. It caches the answer in the user session under a key
 * built from the server GUID. A cached value is returned at once; otherwise the capability's
 * import-OVA flag is fetched and stored for a limited time.
 */
package com.vmware.vsphere.client.contentLibrary;

import com.vmware.vapi.std.errors.OperationNotFound;
import com.vmware.vcenter.ovf.Capability;
import com.vmware.vcenter.ovf.CapabilityTypes;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.session.SessionUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentLibraryUtilImpl implements ContentLibraryUtil {
   private static final Log _logger = LogFactory.getLog(ContentLibraryUtil.class);
   /**
    * Static, so each new instance replaces the capability used by every instance.
    */
   private static Capability _ovfCapability;
   /**
    * Cache lifetime in milliseconds: 15 * 60 * 1000 = 900000, which is fifteen minutes.
    */
   private static final int DEPLOY_OVF_CACHE_DURATION = 15 * 60 * 1000;
   private static final String OVF_CAPABILITY_SESSION_KEY_PREFIX = "ovfCapabilityCache";

   /**
    * CTOR for this class
    * 
    * @param {Capability} ovfCapability - this is the object that is 
    * needed to extract information about if deploy OVF should be enabled.
    */
   public ContentLibraryUtilImpl(Capability ovfCapability) {
	   _ovfCapability = ovfCapability;
   }

   @Override
   public boolean getIsDeployOvfSupported(ManagedObjectReference computeResource) {
      boolean result = false;
      String serverGuid = computeResource.getServerGuid();
      String cacheKey = OVF_CAPABILITY_SESSION_KEY_PREFIX + serverGuid;

      Boolean cachedValue = (Boolean) SessionUtil.getData(cacheKey);
      if (cachedValue != null) {
         return cachedValue;
      }

      // Only a successful lookup is cached. A missing capability operation yields false and any
      // other error yields true, and both are recomputed on the next call.
      try {
         CapabilityTypes.CapabilityInfo ovfCapabilityInfo = _ovfCapability.get(serverGuid);
         result = ovfCapabilityInfo.getImportOva();

         SessionUtil.setExpirableData(cacheKey, result, DEPLOY_OVF_CACHE_DURATION);
      } catch (OperationNotFound ex) {
         _logger.warn(String.format("CLS Capability interface not found on VC: %s\n" +
		 		"Returning a CapabilityInfo with all features disabled.", serverGuid));
         result = false;
      } catch (Exception ex) {
         _logger.warn(String.format("Error: %s, while checking CLS Capability interface on VC: %s\n" +
		 		"Assuming deploy OVF is enabled.", ex.getMessage(), serverGuid), ex);
         result = true;
      }

      return result;
   }
}
