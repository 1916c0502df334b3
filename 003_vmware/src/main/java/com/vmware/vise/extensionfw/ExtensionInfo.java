package com.vmware.vise.extensionfw;

import java.util.Map;

/**
 * An extension a plug-in contributes to an extension point: its ids, its
 * metadata and its object (as XML until it is parsed).
 */
public class ExtensionInfo {
   private final String _id;
   private final String _pluginRef;
   private final String[] _extendedPointIds;
   private final String[] _hostedPointsIds;
   private final String _metadataXmlStr;
   private final String _objectXmlStr;
   private Map<String, Object> _metadata;

   /** The extension's object, once parsed from its XML. */
   public Object object;

   public ExtensionInfo(String id, String pluginRef, String[] extendedPointIds,
         String[] hostedPointsIds, String metadataXmlStr, String objectXmlStr) {
      _id = id;
      _pluginRef = pluginRef;
      _extendedPointIds = extendedPointIds;
      _hostedPointsIds = hostedPointsIds;
      _metadataXmlStr = metadataXmlStr;
      _objectXmlStr = objectXmlStr;
   }

   public String getId() {
      return _id;
   }

   /**
    * @return the reference of the plug-in that contributes the extension
    */
   public String getPluginRef() {
      return _pluginRef;
   }

   /**
    * @return the ids of the extension points the extension extends
    */
   public String[] getExtendedPointIds() {
      return _extendedPointIds;
   }

   /**
    * @return the ids of the extension points the extension hosts
    */
   public String[] getHostedPointsIds() {
      return _hostedPointsIds;
   }

   public String getMetadataXmlStr() {
      return _metadataXmlStr;
   }

   public String getObjectXmlStr() {
      return _objectXmlStr;
   }

   /**
    * @return the metadata parsed from the metadata XML, null until it is parsed
    */
   public Map<String, Object> getMetadata() {
      return _metadata;
   }

   public void setMetadata(Map<String, Object> metadata) {
      _metadata = metadata;
   }

   @Override
   public String toString() {
      return _id;
   }
}
