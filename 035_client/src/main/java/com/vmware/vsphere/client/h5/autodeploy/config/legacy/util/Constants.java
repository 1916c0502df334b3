/*
 * Holds the strings shared by the Auto Deploy code: the extension key and server type looked up on
 * vCenter, the session-key query parameter name, and the element names read from the service's XML
 * replies.
 */
package com.vmware.vsphere.client.h5.autodeploy.config.legacy.util;

public final class Constants {

   public static final String AUTODEPLOY_EXTENSION_KEY = "com.vmware.rbd";
   public static final String VICLIENTSCRIPTS_TYPE = "com.vmware.vim.viClientScripts";

   public static final String VIM_SESSION_KEY = "vimSessionKey";

   public static final String AUTODEPLOY_EXTENSION_NODE_XML = "extension";
   public static final String AUTODEPLOY_URL_NODE_XML = "url";
   public static final String AUTODEPLOY_PROPERTY_TAG = "property";
   public static final String AUTODEPLOY_ACTIONS_TAG = "actions";
   public static final String AUTODEPLOY_LINKS_TAG = "links";
   public static final String AUTODEPLOY_NAME_TAG = "name";
   public static final String AUTODEPLOY_VALUE_TAG = "value";
}
