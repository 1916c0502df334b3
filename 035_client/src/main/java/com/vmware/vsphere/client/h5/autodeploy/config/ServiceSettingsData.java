/*
 * Plain holder for one service's settings, as filled from a property query.
 */
package com.vmware.vsphere.client.h5.autodeploy.config;

import com.vmware.vim.binding.sca.configuration.Configuration;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;

/**
 * Object containing the service settings data (for service config).
 */
public class ServiceSettingsData {

   public String serviceId;

   public String serviceUri;

   public String status;

   /**
    * Primitive, so it stays false when the query returns no such property.
    */
   public boolean isStartable;

   public Configuration[] configurations;

   public ConfigurationDefinition[] definitions;
}
