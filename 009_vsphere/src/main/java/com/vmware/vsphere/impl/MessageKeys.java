/*
 * Enumerates the localizable message keys used when rejecting placement input, such as malformed
 * ids or a host outside the requested cluster. Each constant owns a MessageKeysUtil built from
 * itself and the bundle project name. The three interface methods delegate to it for the bundle
 * key, default text and LocalizableMessage, passing format arguments through unchanged.
 */
package com.vmware.vsphere.impl;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * Defines all the message keys that are reported to the UI in core-services-helper application. 
 */
public enum MessageKeys implements BaseMessageKeys {

   cannot_find_accessible_cluster_host,
   
   cannot_find_accessible_datastore_cluster_host,
   
   cannot_find_cluster_for_resource_pool,
   
   cluster_or_resource_pool_required_for_host_selection,
   
   datastore_inaccessible_from_host,
   
   host_inaccessible,
   
   host_does_not_belong_to_cluster,
   
   host_does_not_belong_to_resource_pool,
   
   /**
    * The invalid_*_id_format keys are raised with the rejected id as their single format argument.
    */
   invalid_cluster_id_format,

   invalid_folder_id_format,

   invalid_host_id_format,

   invalid_network_id_format,
   
   invalid_resource_pool_id_format,
   
   missing_host_cluster_resource_pool,
   
   network_not_found,

   resource_pool_does_not_belong_to_cluster;
   
   // This name helps to map this enum to a resource bundle file name
   private static final String VSPHERE_VALIDATION_PROJECT_NAME = "core-services-helper";
   
   /**
    * Created once per constant during enum initialisation; passing this ties each helper to its
    * own constant.
    */
   private final MessageKeysUtil util =
         new MessageKeysUtil(this, VSPHERE_VALIDATION_PROJECT_NAME);

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(final Object ... args) {
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(final Object ... args) {
      return util.getLocalizable(args);
   }

}
