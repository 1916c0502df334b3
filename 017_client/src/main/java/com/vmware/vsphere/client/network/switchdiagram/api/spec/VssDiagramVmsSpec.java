/*
 * Dto listing switch keys and network ids as strings; unlike OvsDiagramVmsSpec it has no network
 * keys.
 */
package com.vmware.vsphere.client.network.switchdiagram.api.spec;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class VssDiagramVmsSpec {
   public String[] switchKeys;
   public String[] networkIds;
}
