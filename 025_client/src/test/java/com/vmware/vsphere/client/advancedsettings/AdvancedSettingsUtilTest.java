/*
 * Checks two conversions of the advanced-settings utility: edited option values become the Java
 * types their definitions call for, and option definitions become property descriptors for
 * editing. Each test builds OptionDef objects with the def helper, calls one utility method and
 * asserts on the results by position, so the output keeps the order of its input.
 */
package com.vmware.vsphere.client.advancedsettings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.option.ChoiceOption;
import com.vmware.vim.binding.vim.option.FloatOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionType;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.option.StringOption;
import com.vmware.vise.data.common.XSFacetType;
import com.vmware.vise.metadata.PropertyDescriptor;

import org.junit.jupiter.api.Test;

/**
 * The rules by which advanced settings (of a host, through 046's provider) are turned into
 * editable metadata and their edited values into the types the server expects (025's
 * AdvancedSettingsUtil with 019's value spaces).
 */
class AdvancedSettingsUtilTest {

   @Test
   void convertsEditedValuesToTheTypesOfTheirDefinitions() {
      // Definitions for an int, a long, a float and the welcome-message string; the Unknown value
      // below has none.
      OptionDef[] definitions = { def("Int", new IntOption()), def("Long", new LongOption()),
            def("Float", new FloatOption()), def("Annotations.WelcomeMessage", new StringOption()) };

      OptionValue[] values = AdvancedSettingsUtil.transformAdvancedSettingsValueTypes(new OptionValue[] {
            new OptionValue("Int", 4294967297L), new OptionValue("Long", 1), new OptionValue("Float", 0.5d),
            new OptionValue("Annotations.WelcomeMessage", "Hi\\nthere"), new OptionValue("Unknown", 7) },
            definitions);

      // 4294967297 is 2^32 + 1, so narrowing it to an int keeps only the low 32 bits and gives 1.
      assertEquals(Integer.valueOf(1), values[0].value);
      assertEquals(Long.valueOf(1), values[1].value);
      assertEquals(Float.valueOf(0.5f), values[2].value);
      // The two typed characters backslash and n become a real newline for the welcome message.
      assertEquals("Hi\nthere", values[3].value);
      // A value with no matching definition keeps its original Integer type.
      assertEquals(Integer.valueOf(7), values[4].value);
   }

   @Test
   void describesEachKindOfSettingForEditing() {
      // A read-only int bounded 0 to 32, expected to come out immutable and required, with a
      // min/max value space.
      IntOption readOnly = new IntOption();
      readOnly.valueIsReadonly = true;
      readOnly.min = 0;
      readOnly.max = 32;
      // A bool option that is not read-only still comes out immutable, with no value space.
      BoolOption unsupported = new BoolOption();
      unsupported.valueIsReadonly = false;
      ChoiceOption choice = new ChoiceOption();
      choice.valueIsReadonly = false;
      ElementDescription low = new ElementDescription();
      low.key = "low";
      ElementDescription high = new ElementDescription();
      high.key = "high";
      choice.choiceInfo = new ElementDescription[] { low, high };

      // Of the asserted cases, only the one built with the third flag false comes out optional.
      PropertyDescriptor bounded = AdvancedSettingsUtil.createMetadataFromOptionDef(def("A", readOnly), true, true);
      PropertyDescriptor bool = AdvancedSettingsUtil.createMetadataFromOptionDef(def("B", unsupported), true, true);
      PropertyDescriptor chosen = AdvancedSettingsUtil.createMetadataFromOptionDef(def("C", choice), true, false);

      assertTrue(bounded.immutable);
      assertFalse(bounded.isOptional);
      // The minimum facet comes first, then the maximum, whose value is the 32 set as max.
      assertEquals(XSFacetType.MININCLUSIVE, bounded.staticValueSpace[0].type);
      assertEquals(32, bounded.staticValueSpace[1].value);
      assertTrue(bool.immutable);
      assertNull(bool.staticValueSpace);
      assertFalse(chosen.immutable);
      assertTrue(chosen.isOptional);
      // A choice setting is edited as a string, titled with its label and limited to the choice
      // keys in their given order.
      assertEquals("string", chosen.valueTypeName);
      assertEquals("Label of C", chosen.title);
      assertArrayEquals(new Object[] { "low", "high" },
            new Object[] { chosen.staticValueSpace[0].value, chosen.staticValueSpace[1].value });
   }

   /**
    * The label is "Label of " plus the key, which the title assertion relies on.
    */
   private static OptionDef def(String key, OptionType type) {
      OptionDef definition = new OptionDef();
      definition.key = key;
      definition.label = "Label of " + key;
      definition.optionType = type;
      return definition;
   }
}
