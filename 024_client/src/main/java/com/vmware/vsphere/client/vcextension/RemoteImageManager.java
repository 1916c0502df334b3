package com.vmware.vsphere.client.vcextension;

import com.vmware.vise.util.Pair;
import com.vmware.vise.util.io.StreamUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RemoteImageManager resolves images from URLs and caches them for one hour. It
 * also serves as a demo on how to get images from server side, resize the images
 * with local code and base64 encode it before sending it to the client.
 *
 */
public class RemoteImageManager {
   private static final int ONE_HOUR = 3600 * 1000;

   private static final Log _logger =
         LogFactory.getLog(RemoteImageManager.class);

   private static RemoteImageManager _instance = new RemoteImageManager();

   private Map<String, Pair<Long, BufferedImage>> _imageCache =
         Collections.synchronizedMap(
                  new HashMap<String, Pair<Long, BufferedImage>>());

   // private constructor
   private RemoteImageManager() {
   }

   /**
    * Returns the singleton instance of the RemoteImageManager.
    */
   public static RemoteImageManager getInstance() {
      return _instance;
   }

   /**
    * Returns the image for the given URL. The image shall be base 64 encoded and
    * it cannot be {@code null}. If an error occurs, {@code null} shall be
    * returned.
    * <p>
    * The implementation should be able to cope with unexpected conditions like
    * server unavailable, unexpected format, etc.
    */
   public RemoteImageSpec get(String url) {
      return getResized(url, -1, -1);
   }

   /**
    * Returns a copy of the image for the given URL resized to the given width and
    * height. If the width and height are less than zero then the original image
    * size is used. If only one of them is specified (zero or larger) then the
    * other one keeps the original image size.
    * <p>
    * The image shall be base 64 encoded and it cannot be {@code null}. If an
    * error occurs, {@code null} shall be returned.
    * <p>
    * The implementation should be able to cope with unexpected conditions like
    * server unavailable, unexpected format, etc.
    */
   public RemoteImageSpec getResized(String url, int width, int height) {
      BufferedImage img = getImage(url);
      if (img == null) {
         return null;
      }

      int w = width < 0 ? img.getWidth() : width;
      int h = height < 0 ? img.getHeight() : height;
      if (width >= 0 || height >= 0) {
         img = resizeImage(img, w, h);
      }

      String imageData = encodeImage(img);
      if (imageData == null || imageData.isEmpty()) {
         return null;
      }

      RemoteImageSpec ris = new RemoteImageSpec();
      ris.id = url + "|" + w + "|" + h;
      ris.imageData = imageData;
      return ris;
   }

   /**
    * Returns an Image which has the data form the given URL, caching it if
    * needed. The image objects cached by this method are reused for ONE_HOUR
    * milliseconds since they were loaded.
    *
    * @param urlString
    * @return Image stored at urlString, or null if that's not possible.
    */
   private BufferedImage getImage(String urlString) {
      long now = System.currentTimeMillis();

      // Look for the image in a cache
      if (_imageCache.containsKey(urlString)) {
         Pair<Long, BufferedImage> data = _imageCache.get(urlString);
         long delta = now - data.first;
         if (delta < ONE_HOUR) {
             return data.second;
         }
      }

      URLConnection connection = null;
       boolean error = false;
       try {
           URL url = new URL(urlString);
           connection = url.openConnection();
       } catch (MalformedURLException e) {
           _logger.info("Malformed URL: " + e.getMessage());
           error = true;
       } catch (IOException e) {
           _logger.info("Problem doing IO, open connection to URL: " + e.getMessage());
           error = true;
       }

       if (error) {
          return null;
       }

      // Open the stream, following redirects manually
      InputStream stream = null;
      try {
         stream = openConnectionCheckRedirects(connection);
      } catch (IOException e) {
         _logger.info("Unable to get InputStream from connection: " + e.getMessage());
         error = true;
      } catch (NoSuchAlgorithmException e) {
         _logger.info("Unable to select SSL algorithm for SSLContext: " + e.getMessage());
         error = true;
      } catch (KeyManagementException e) {
         _logger.info("Unable to initialize the SSL context with new thrust manager" + e.getMessage());
         error = true;
      } catch (SecurityException e) {
         _logger.info("Unable to follow URL redirect: " + e.getMessage());
         error = true;
      } finally {
         if (error) {
            StreamUtil.close(stream);
            return null;
         }
      }

      // Read image into memory using the stream.
      BufferedImage image = null;
      try {
         image = ImageIO.read(stream);
      } catch (IOException e) {
          _logger.info("Problem doing IO: " + e.getMessage());
          error = true;
      } finally {
          StreamUtil.close(stream);
          if (error) {
             return null;
          }
      }

      _imageCache.put(urlString, new Pair<Long, BufferedImage>(now, image));

      return image;
   }

   /**
    * open a connection, and return the input stream. Set up SSL, check
    * for redirects, etc.
    *
    * @param c - connection
    * @return input stream after opening the connection
    * @throws IOException
    * @throws NoSuchAlgorithmException
    * @throws KeyManagementException
    * @throws SecurityException
    */
   private InputStream openConnectionCheckRedirects(URLConnection c) throws IOException,
         NoSuchAlgorithmException, KeyManagementException, SecurityException {
      InputStream in = null;
      boolean redir;
      int redirects = 0;
      do {
         if (c instanceof HttpURLConnection) {
            ((HttpURLConnection) c).setInstanceFollowRedirects(false);
         }

         // set up SSL for every connection, including redirect targets
         if (c instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) c;

            SSLContext sc = SSLContext.getInstance("SSL");

            // use the default trust managers
            sc.init(null, null, new SecureRandom());
            SSLSocketFactory factory = sc.getSocketFactory();
            httpsConnection.setSSLSocketFactory(factory);
         }

         in = c.getInputStream();
         redir = false;

         if (c instanceof java.net.HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) c;
            int stat = http.getResponseCode();

            if (stat >= 300 && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED) {
               URL base = http.getURL();
               String loc = http.getHeaderField("Location");
               URL target = null;

               if (loc != null) {
                  target = new URL(base, loc);
               }

               http.disconnect();

               if ((target == null) || (redirects >= 5) || !((target.getProtocol().equals("http")) || (target.getProtocol().equals("https")))) {
                  // redir loop or bad protocol, bad URL
                  throw new SecurityException("illegal URL redirect");
               }

               redir = true;
               c = target.openConnection();
               redirects++;
            }
         }
      }
      while (redir);

      return in;
   }

   /**
    * Returns a String which is a Base64 encoding of the Image
    *
    * @param img Image to encode
    *
    * @returns the Base64 encoded image data, or null if it's not possible.
    */
   private String encodeImage(BufferedImage img) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);

      String encodedImage = null;
      try {
          ImageIO.write(img, "png", baos);
          baos.flush();

          encodedImage = new String(new Base64().encode(baos.toByteArray()));
          baos.close();
      } catch (IOException e) {
          _logger.info("Problem doing IO: " + e.getMessage());
      }

      return encodedImage;
   }

   /**
    * Resize the provided image the new width and height. When shrinking, it
    * changes the size of the image in steps of halving, each drawn with
    * bilinear interpolation, until the requested size is reached. Increasing
    * the size of the image is done in a single bilinear interpolation step.
    * This results in a smooth look when shrinking images.
    *
    * @param img Original image to resize
    * @param width Requested width
    * @param height Requested height
    *
    * @return The resized image
    */
   private BufferedImage resizeImage(BufferedImage img, int width, int height) {
      int type = img.getTransparency() == BufferedImage.OPAQUE ? BufferedImage.TYPE_INT_RGB
            : BufferedImage.TYPE_INT_ARGB;

      BufferedImage ret = img;
      BufferedImage tmp;
      Graphics2D g2;

      int w = img.getWidth();
      int h = img.getHeight();

      do {
         if (w > width) {
            w /= 2;
            if (w < width) {
               w = width;
            }
         } else {
            w = width;
         }

         if (h > height) {
            h /= 2;
            if (h < height) {
               h = height;
            }
         } else {
            h = height;
         }

         tmp = new BufferedImage(w, h, type);
         g2 = tmp.createGraphics();
         g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         g2.drawImage(ret, 0, 0, w, h, null);
         g2.dispose();
         ret = tmp;
      } while (w != width || h != height);

      return ret;
   }
}
