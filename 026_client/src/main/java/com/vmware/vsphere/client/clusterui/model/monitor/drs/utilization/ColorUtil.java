/*
 * Static helpers that blend two RGB colours and render a Color as a lowercase #rrggbb string.
 */
package com.vmware.vsphere.client.clusterui.model.monitor.drs.utilization;

import java.awt.Color;

public class ColorUtil {

   public static Color linearInterpolateColor(int[] cols1, int[] cols2,
         double weight) {
      // Weight 0 yields cols1 and weight 1 yields cols2; each channel is truncated by the int
      // cast, so halfway between 0 and 255 gives 127.
      double invertedWeight = 1 - weight;
      return new Color((int) (invertedWeight * cols1[0] + weight * cols2[0]),
            (int) (invertedWeight * cols1[1] + weight * cols2[1]),
            (int) (invertedWeight * cols1[2] + weight * cols2[2]));
   }

   public static String getHexColor(Color color) {
      // The mask drops the alpha byte, leaving six hex digits.
      return String.format("#%06x", color.getRGB() & 0x00FFFFFF);
   }
}
