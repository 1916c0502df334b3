/*
 * Turns raw port mirroring values from the distributed switch API (session type names,
 * encapsulation type names and TCP/IP stack keys) into localized display labels fetched through
 * NetworkStringUtil, and holds numeric bounds for mirror settings. Each formatter first returns
 * the "na" label for null or empty input, then maps each recognized value to its own resource key.
 */
package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

import org.apache.commons.lang3.StringUtils;

public class DvsPortMirrorUtil {
	/**
	 * Sampling, packet-length and session-id bounds read as inclusive limits; no method here
	 * checks values against them.
	 */
	public static final int MIN_SAMPLING_RATE = 1;
	public static final int MAX_SAMPLING_RATE = 65535;
	public static final int MIN_MIRRORED_PACKET_LENGTH = 60;
	public static final int MAX_MIRRORED_PACKET_LENGTH = 9000;
	public static final int MIN_SESSION_ID = 0;
	public static final int MAX_SESSION_ID = 1023;
	/**
	 * At -1 this sits below every minimum above, so an unset field can't pass as a valid value.
	 */
	public static final int DEFAULT_UNSET_INT_VALUE = -1;
	public static final String DEFAULT_TCP_IP_STACK = "defaultTcpipStack";
	public static final String MIRROR_TCP_IP_STACK = "mirror";

	public static String formatDvsPortMirrorSessionType(String sessionType) {
		// isEmpty is true for both null and "", so valueOf below never receives null.
		if (StringUtils.isEmpty(sessionType)) {
			return NetworkStringUtil.getString("na");
		}

		String sessionTypeLabel;
		try {
			VmwareDistributedVirtualSwitch.VspanSessionType type =
					VmwareDistributedVirtualSwitch.VspanSessionType.valueOf(sessionType);
			switch (type) {
				case dvPortMirror:
					sessionTypeLabel = NetworkStringUtil.getString("dvsPortMirror.sessionType.dvPortMirror");
					break;
				case encapsulatedRemoteMirrorSource:
					sessionTypeLabel = NetworkStringUtil
							.getString("dvsPortMirror.sessionType.encapsulatedRemoteMirrorSource");
					break;
				case remoteMirrorDest:
					sessionTypeLabel = NetworkStringUtil.getString("dvsPortMirror.sessionType.remoteMirrorDest");
					break;
				case remoteMirrorSource:
					sessionTypeLabel = NetworkStringUtil.getString("dvsPortMirror.sessionType.remoteMirrorSource");
					break;
				case mixedDestMirror:
					sessionTypeLabel = NetworkStringUtil.getString("dvsPortMirror.sessionType.mixedDestMirror");
					break;
				// Reached only by enum constants that the cases above don't list.
				default:
					sessionTypeLabel = NetworkStringUtil.getString("na");
					break;
			}
		} catch (IllegalArgumentException e) {
			sessionTypeLabel = NetworkStringUtil.getString("na");
		}

		return sessionTypeLabel;
	}

	public static String formatDvsPortMirrorEncapsulationType(String encapType) {
		if (StringUtils.isEmpty(encapType)) {
			return NetworkStringUtil.getString("na");
		}

		String encapsulationTypeLabel;
		try {
			VmwareDistributedVirtualSwitch.VspanSessionEncapType type =
					VmwareDistributedVirtualSwitch.VspanSessionEncapType.valueOf(encapType);
			switch (type) {
				case erspan2:
					encapsulationTypeLabel = NetworkStringUtil.getString("dvsPortMirror.encapType.erspan2");
					break;
				case erspan3:
					encapsulationTypeLabel = NetworkStringUtil.getString("dvsPortMirror.encapType.erspan3");
					break;
				case gre:
					encapsulationTypeLabel = NetworkStringUtil.getString("dvsPortMirror.encapType.gre");
					break;
				default:
					encapsulationTypeLabel = NetworkStringUtil.getString("na");
					break;
			}
		} catch (IllegalArgumentException e) {
			encapsulationTypeLabel = NetworkStringUtil.getString("na");
		}
		return encapsulationTypeLabel;
	}

	public static String formatDvsPortMirrorNetStack(String tcpIpStackKey) {
		if (StringUtils.isEmpty(tcpIpStackKey)) {
			return NetworkStringUtil.getString("na");
		}

		String netStackLabel;
		try {
			// Null is excluded above, so the string switch can't throw NullPointerException.
			switch (tcpIpStackKey) {
				case DEFAULT_TCP_IP_STACK:
					netStackLabel = NetworkStringUtil.getString("dvsPortMirror.tcpIpStack.defualt");
					break;
				case MIRROR_TCP_IP_STACK:
					netStackLabel = NetworkStringUtil.getString("dvsPortMirror.tcpIpStack.mirror");
					break;
				// Any other key, such as "vmotion", gets the default-stack label rather than "na".
				default:
					netStackLabel = NetworkStringUtil.getString("dvsPortMirror.tcpIpStack.defualt");
					break;
			}
		} catch (IllegalArgumentException e) {
			netStackLabel = NetworkStringUtil.getString("na");
		}
		return netStackLabel;
	}
}
