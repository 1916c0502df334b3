package com.vmware.vise.extensionfw.impl.remote;

import java.util.ArrayList;
import java.util.List;

/**
 * The digest algorithm of a plug-in server's certificate thumbprint, told by
 * the thumbprint's length (hex digits, ':' separators allowed).
 */
public enum PluginServerThumbprintAlgorithm {
   SHA1("SHA-1", 20),
   SHA256("SHA-256", 32),
   SHA512("SHA-512", 64),
   UNKNOWN(null, 0);

   private final String _algorithmName;
   private final int _digestLength;

   PluginServerThumbprintAlgorithm(String algorithmName, int digestLength) {
      _algorithmName = algorithmName;
      _digestLength = digestLength;
   }

   /**
    * @return the JCA name of the algorithm, null for {@link #UNKNOWN}
    */
   public String algorithmName() {
      return _algorithmName;
   }

   /**
    * @return the algorithm of the thumbprint, {@link #UNKNOWN} when it is none of these
    */
   public static PluginServerThumbprintAlgorithm detect(String thumbprint) {
      if (thumbprint == null) {
         return UNKNOWN;
      }
      String hex = thumbprint.replace(":", "");
      if (!hex.matches("[0-9a-fA-F]+")) {
         return UNKNOWN;
      }
      for (PluginServerThumbprintAlgorithm algorithm : values()) {
         if (algorithm != UNKNOWN && hex.length() == 2 * algorithm._digestLength) {
            return algorithm;
         }
      }
      return UNKNOWN;
   }

   /**
    * @return the names of the known algorithms
    */
   public static List<String> allAlgorithms() {
      List<String> names = new ArrayList<String>();
      for (PluginServerThumbprintAlgorithm algorithm : values()) {
         if (algorithm != UNKNOWN) {
            names.add(algorithm._algorithmName);
         }
      }
      return names;
   }
}
