package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data;

import com.vmware.vise.data.common.DynamicObject;

/**
 * Data of the HostCustomizations editor.
 */
public interface HostCustomizationData extends DeferredPolicyOptionData {

   /**
    * Deferred host settings.
    *
    * @return the deferred host settings
    */
   DynamicObject[] getDeferredHostSettings();
}
