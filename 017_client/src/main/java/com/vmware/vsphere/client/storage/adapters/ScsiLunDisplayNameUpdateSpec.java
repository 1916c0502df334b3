/*
 * Dto pairing a LUN uuid with the display name text to set.
 */
package com.vmware.vsphere.client.storage.adapters;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class ScsiLunDisplayNameUpdateSpec {
   /* Required */ public String uuid;
   /* Required */ public String text;
}
