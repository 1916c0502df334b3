package com.vmware.vise.data.query;

/**
 * Serves properties of objects that a data adapter (or an identity constraint) found.
 */
public interface PropertyProviderAdapter {
   /**
    * @return the requested property values, one item per object; may be null
    */
   ResultSet getProperties(PropertyRequestSpec propertyRequest);
}
