package com.vmware.vsphere.client.commonservice.util;

/**
 * Class used to encapsulate the important
 * operations that are needed identify the
 * specificType of a given datastore and to return back
 * the corresponding localized string.
 */
public class StorageUtil {
	/**
	 * Constant indicating that a datastore is of NFS type
	 */
	private static final String NFS3 = "NFS";
	
	/**
	 * Constant indicating that a datastore is of NFS41 type
	 */
	private static final String NFS41 = "NFS41";
	
	/**
	 * Constant indicating that a datastore is of VVOL type
	 */
	private static final String VVOL = "vvol";
	
	/**
	 * Constant indicating that a datastore is of VSAN type
	 */
	private static final String VSAN = "vsan";
	
	/**
	 * Constant indicating that a datastore is of VMFS 3 type
	 */
	private static final String VMFS3 = "VMFS 3";
	
	/**
	 * Constant indicating that a datastore is of VMFS 5 type
	 */
	private static final String VMFS5 = "VMFS 5";

	/**
	 * Constant indicating that a datastore is of VMFS 6 type
	 */
	private static final String VMFS6 = "VMFS 6";
	
	/**
	 * Method used to obtain the localized string corresponding 
	 * to a given datastore specific type.
	 * 
	 * @param specificType can be NFS,NFS41,VMFS3,VMFS5,VMFS6,VVOL,VSAN
	 * @return return back the localized string.
	 */
	public static String localizeDatastoreSpecificType(String specificType) {
		// Matching ignores case, so "nfs" or "VVOL" also match. Each value must equal its constant
		// in full. VMFS types need the space: "VMFS5" does not match "VMFS 5" and is returned
		// unchanged.
		if (NFS41.equalsIgnoreCase(specificType)) {
			return Util.getLocalizedString("datastore.nfs41");
		} else if (NFS3.equalsIgnoreCase(specificType)) {
			return Util.getLocalizedString("datastore.nfs3");
		} else if (VVOL.equalsIgnoreCase(specificType)) {
			return Util.getLocalizedString("datastore.vvol");
		} else if (VSAN.equalsIgnoreCase(specificType)) {
			return Util.getLocalizedString("datastore.vsan");
		} else if (VMFS3.equalsIgnoreCase(specificType)) {
			return Util.getLocalizedString("datastore.vmfs3");
		} else if (VMFS5.equalsIgnoreCase(specificType)) {
			return Util.getLocalizedString("datastore.vmfs5");
		} else if (VMFS6.equalsIgnoreCase(specificType)) {
			return Util.getLocalizedString("datastore.vmfs6");
		} else {
			 // Unrecognised types come back as given, without localization. A null type never
			 // matches a constant, so null is returned.
			 return specificType;			
		}
	}
}
