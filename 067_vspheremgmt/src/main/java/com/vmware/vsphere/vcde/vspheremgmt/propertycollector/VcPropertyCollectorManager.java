package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

/**
 * Factory Interface for handling Property collector(s).
 */
public interface VcPropertyCollectorManager {
    /**
     * Get or create VcPropertyCollector for given <em>key</em>.
     * @param key (constant name of the collector)
     * @return VcPropertyCollector
     */
    VcPropertyCollector getOrCreateVcPropertyCollector(String key);

    /**
     * Remove and destroy the {@link VcPropertyCollector} registered to the <em>key</em> given.
     * @param key (constant name of the collector)
     */
    void removePropertyCollector(String key);

    /**
     * Register a list of property names (String) with the desired Vim type class.
     * @param vimType Class of the Vim Type.
     * @param propertyFQDN names of the properties to be watched for changes.
     */
    void registerProperties(Class<?> vimType,
                            String... propertyFQDN);

}
