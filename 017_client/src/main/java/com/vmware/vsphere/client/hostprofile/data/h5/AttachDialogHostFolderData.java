package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.model.QueryBinding;

/**
 * Unlike AttachDialogRootFolderData, it declares no fields and does not extend
 * IdentifiableQueryBinding.
 */
@QueryBinding("Folder")
public class AttachDialogHostFolderData {

   //dummy binding to utilize nested objectcollection
}
