/*
 * Baseline parser: the value is the node's own text with no unit, and the class and property
 * labels are the lowercased parent and node names. The empty type prefix makes label keys begin
 * with an underscore.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import org.w3c.dom.Node;

class DefaultSensorDetailsFactory extends AbstractSensorDetailsFactory {

   public DefaultSensorDetailsFactory(final Node node) {
      super(node);
   }

   @Override
   protected String parseValue() {
      return node.getTextContent();
   }

   @Override
   protected String parseUnitKey() {
      return SensorUnit.NO_UNIT.getUnitLabel();
   }

   @Override
   protected String getTypePrefix() {
      return "";
   }

   @Override
   protected String getClassLabel() {
      // A parent named "Foo" holding a node named "Bar" gives the key "_foo_bar".
      return node.getParentNode().getNodeName().toLowerCase();
   }

   @Override
   protected String getPropertyLabel() {
      return node.getNodeName().toLowerCase();
   }
}
