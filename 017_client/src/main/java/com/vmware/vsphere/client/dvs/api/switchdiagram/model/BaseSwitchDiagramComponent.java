/*
 * Gives every diagram node that extends it a shared id field.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class BaseSwitchDiagramComponent {
   public String id;
}
