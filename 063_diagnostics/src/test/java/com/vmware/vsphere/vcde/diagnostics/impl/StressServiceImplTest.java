/*
 * Checks that a stress setting registered with default 4 can be changed from its text form, that
 * reset puts it back to 4, and that a listener hears both values in order.
 */
package com.vmware.vsphere.vcde.diagnostics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vsphere.vcde.diagnostics.StressService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StressServiceImplTest {

   @Test
   void resetTellsTheListenersOfASettingItsDefaultValue() {
      StressServiceImpl stress = new StressServiceImpl();
      stress.registerSetting("threads", 4, Integer.class);
      stress.onApplicationEvent(null);
      List<String> heard = new ArrayList<>();
      stress.registerListener("threads",
            (StressService.SettingListener) (key, value) -> heard.add(key + "=" + value));

      stress.set("threads", "16");
      stress.reset();

      // The listener hears the set value first, then the registered default restored by reset.
      assertEquals(List.of("threads=16", "threads=4"), heard);
      assertEquals(Integer.valueOf(4), stress.get("threads"));
   }
}
