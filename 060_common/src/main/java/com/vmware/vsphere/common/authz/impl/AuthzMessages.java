package com.vmware.vsphere.common.authz.impl;

import com.vmware.vapi.MessageFactory;

import java.util.ResourceBundle;

/**
 * This class provides access to localized messages of the PropertyGroupComponent implemented
 * in this JAR file.
 */
public final class AuthzMessages {

    public static final MessageFactory msgFactory;

    static {
        ResourceBundle rb = ResourceBundle.getBundle("com.vmware.vsphere.common.sessions.messages");
        msgFactory = new MessageFactory(rb);
    }

}
