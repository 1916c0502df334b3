package com.vmware.vsphere.client.sso.admin.util;

import com.vmware.vim.sso.client.util.codec.Base64;
import com.vmware.vise.data.uri.DefaultUriSchemeUtil;

import java.net.URI;

/**
 * Utility class to provide common operations involving
 * SSO admin managed object references.
 * 
 * SSO Admin Location examples:
 * 
 * https://vcenter:9443/vsphere-client/sso/
 * 192.168.1.4:443!<base64 encoded server id>!SsoAdminService!<base64 encoded user name>
 * !<base 64 encoded tenant>
 * !<urn:uuid object id>!<base 64 encoded config provider>!<base 64 encoded name>
 * 
 * https://vcenter:9443/vsphere-client/sso/users/192.168.1.4:443!<base 64 encoded server id>!SsoAdminService!<base 64 encoded user name>
 * !<base 64 encoded tenant>
 * !<object id>!<object name config provider>
 */
public class CmReferenceUtil {
	
	private static final int SERVER_ID_SEGMENT = 1;
	
	/**
	 * Returns the server id from the location.
	 * The location is split with the default identifier splitter of the underlying system
	 *  and the server id segment is base64 decoded.
	 * 
	 * @param location location for a specific APD section
	 * @return the server id for the location; empty string if the location
	 *         does not have a server id segment; null if the server id segment
	 *         is the "null" string value.
	 */
	public static String getServerId(URI location) {
	   assert (location != null);
	   String[] locationSegments = DefaultUriSchemeUtil.getIdSegments(location);
	   // Zero or one segment means there is no server id, so an empty string is returned; null is
	   // reserved for a "null" segment.
	   return locationSegments.length <= SERVER_ID_SEGMENT ? 
		    "" : decodeString(locationSegments[SERVER_ID_SEGMENT]);
	}
	
	private static String decodeString(String data) {
		String result = null;
		// The literal "null" and a null segment both map to null without being Base64 decoded.
		if (data != null && !data.equals("null")) {
			byte[] bytes = Base64.decodeBase64(data);
			result = new String(bytes);
			
		}
        return result;
	}
	
}
