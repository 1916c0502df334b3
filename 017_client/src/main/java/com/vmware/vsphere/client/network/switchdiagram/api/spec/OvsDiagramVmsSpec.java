/*
 * Dto listing switch keys, network ids and network keys as strings.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class OvsDiagramVmsSpec {
   public String[] switchKeys;
   public String[] networkIds;
   public String[] networkKeys;
}
