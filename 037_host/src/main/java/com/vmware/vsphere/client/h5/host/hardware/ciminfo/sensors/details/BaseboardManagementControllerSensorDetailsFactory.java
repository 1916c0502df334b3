/*
 * Default property parsing for BMC group nodes, with only the type prefix changed to "bmc", so
 * label keys read bmc_<parent name>_<property name>.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import org.w3c.dom.Node;

/**
 * Parser for the SensorDetails for BMC group (BaseboardManagementController) components
 */
class BaseboardManagementControllerSensorDetailsFactory extends DefaultSensorDetailsFactory {

   private static final String BASEBOARD_MANAGEMENTCONTROLLER_LABEL = "bmc";

   BaseboardManagementControllerSensorDetailsFactory(final Node node) {
      super(node);
   }

   @Override
   protected String getTypePrefix() {
      return BASEBOARD_MANAGEMENTCONTROLLER_LABEL;
   }
}
