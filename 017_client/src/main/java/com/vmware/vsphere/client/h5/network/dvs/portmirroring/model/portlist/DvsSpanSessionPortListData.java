/*
 * Wraps the item rows of a session port list in one object.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portlist;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvsSpanSessionPortListData {

   public DvsSpanSessionPortListItemData[] items;

}
