package com.vmware.vsphere.client.hostprofile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

/**
 * Uncompresses the host profile configurations that the client sends compressed (zlib format)
 * when it imports a profile file.
 */
public class HostProfileCompressUtil {

   /**
    * @return the profile configuration (UTF-8 text) that the bytes hold compressed
    * @throws IOException when the bytes are not zlib-compressed data
    */
   public static String unzip(byte[] compressed) throws IOException {
      if (compressed == null) {
         throw new IOException("No compressed profile configuration was given.");
      }
      try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int count; (count = in.read(buffer)) > 0;) {
            out.write(buffer, 0, count);
         }
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
   }
}
