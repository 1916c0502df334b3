/*
 * Edge between two diagram nodes, stored as source and destination id strings; SwitchDiagramModel
 * and VswitchDiagramModel keep lists of them.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class GraphRelation {
   public String sourceId;
   public String destinationId;

   public GraphRelation(String sourceId, String destinationId) {
      this.sourceId = sourceId;
      this.destinationId = destinationId;
   }
}
