package com.vmware.vsphere.client.error;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * A helper class for localizing error report
 */
public final class I18nUtil {

    private static final String RESOURCE_BUNDLE_NAME = "ErrorReport";

    /**
     * Returns a text from the resource file
     * @param key Text key in the resource file
     * @param params Parameters of that text
     * @return Text
     */
    public static String text(String key, String... params) {
        // The ErrorReport bundle is resolved with this class's own class loader, so it is found
        // next to this class no matter who calls.
        return ResourceUtil.getString(
                    RESOURCE_BUNDLE_NAME,
                    key,
                    params,
                    I18nUtil.class.getClassLoader());
    }

    /**
     * Process text for page GUID
     *
     * @param guid GUID
     * @return GUID text for display
     */
    public static String formatPageGuid(String guid) {
        return text("ErrorReportPage.guidFormat", guid);
    }

    private I18nUtil() { }

}
