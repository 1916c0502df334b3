package com.vmware.vsphere.client.h5.host.hardware.ciminfo;

import com.vmware.vise.util.i18n.ResourceUtil;

public class CimMessageReader {

    /**
     * Gets Cim label by given labelKey
     *
     * @param labelKey
     * @param propertyLabel
     * @return return value from "cim-names" message group by given labelKey
     *          or propertyLabel followed by one symbol ":"
     */
    public static String getLabel(String labelKey, String propertyLabel) {
        String label = getName(labelKey);
        if (label.equals(labelKey)) {
            label = propertyLabel + ":";
        }
        return label;
    }

    /**
     * Looks the key up in the "cim-names" group. getLabel relies on the key coming back unchanged
     * when no entry exists.
     */
    public static String getName(String key) {
        return ResourceUtil.getString(RESOURCE_NAMES_GROUP, key,
                CimMessageReader.class.getClassLoader());
    }

    /**
     * Get message from cim-messages by given key
     * @param key
     * @return message
     */
    public static String getMessage(String key) {
        return ResourceUtil.getString(RESOURCE_MESSAGES_GROUP, key,
                CimMessageReader.class.getClassLoader());
    }

    /**
     * Get message from cim-messages by given key
     *
     * @param key
     * @param param - set of parameters to be passed to key
     * @return formated message
     */
    public static String getMessage(String key, String... param) {
        return ResourceUtil.getString(RESOURCE_MESSAGES_GROUP, key, param,
                CimMessageReader.class.getClassLoader());
    }

    public final static String RESOURCE_MESSAGES_GROUP = "cim-messages";
    public final static String RESOURCE_NAMES_GROUP = "cim-names";
}
