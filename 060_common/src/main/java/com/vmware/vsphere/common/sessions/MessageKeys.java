/*
 * Enumerates localizable message keys for session limits, privilege and permission failures,
 * configuration errors and health states. Each constant owns a MessageKeysUtil bound to itself and
 * the project name. The three interface methods forward to it for the bundle key, the default text
 * and the localizable message.
 */
package com.vmware.vsphere.common.sessions;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

public enum MessageKeys implements BaseMessageKeys {
    total_session_count_exceeded,
    user_session_count_exceeded,
    privilege_error,
    privilege_metadata_unavailable,
    configuration_error,
    permission_denied,
    permission_error,

    health_green,
    health_yellow,
    health_red;

    private final static String PROJECT_NAME = "vsphere-auth-lib";

    // The MessageKeysUtil allows for eliding some of the boilerplate
    // surrounding each message key
    private final MessageKeysUtil util = new MessageKeysUtil(this, PROJECT_NAME);

    public String getBundleKey() { return util.getBundleKey(); }
    public String getDefault(Object... args) { return util.getDefault(args); }
    public LocalizableMessage getLocalizable(Object... args) { return util.getLocalizable(args); }
}
