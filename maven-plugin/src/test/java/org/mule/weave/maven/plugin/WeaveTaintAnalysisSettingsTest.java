/*
 * Checks how WeaveTaintAnalysisSettings parses its three settings. The enabled flag is read from a
 * case-insensitive string, and the algorithm and module lists are read from comma-separated text
 * that is trimmed, stripped of empty entries, kept in input order and joined back with plain
 * commas by the string getters. Each test builds a fresh instance, so no state is shared between
 * tests. Before any setter runs, the array getters return null while the string getters return "".
 * After an empty, null or blank value is set, the array getters return a zero-length array
 * instead.
 */
package org.mule.weave.maven.plugin;

import org.junit.Assert;
import org.junit.Test;
import org.mule.weave.v2.parser.ast.variables.NameIdentifier;

/**
 * Test class for {@link WeaveTaintAnalysisSettings}.
 */
public class WeaveTaintAnalysisSettingsTest {

    /**
     * Test for the default constructor. Checks the default values of all fields.
     */
    @Test
    public void testDefaultConstructor() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        // The unset flag is null rather than false, so code reading it must handle a missing
        // value.
        Assert.assertNull(settings.getEnabled());
        Assert.assertEquals("", settings.getInsecureAlgorithms());
        Assert.assertEquals("", settings.getSensitiveModules());
        // Null here, against the zero-length array seen after setting "", separates "never
        // configured" from "configured but empty".
        Assert.assertNull(settings.getInsecureAlgorithmsAsList());
        Assert.assertNull(settings.getSensitiveModulesAsList());
    }

    /**
     * Test setEnabled with "true" string.
     */
    @Test
    public void testSetEnabledWithTrueString() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        // Matching ignores case, so "true", "TRUE" and "True" all give true.
        settings.setEnabled("true");
        Assert.assertTrue(settings.getEnabled());

        settings.setEnabled("TRUE");
        Assert.assertTrue(settings.getEnabled());

        settings.setEnabled("True");
        Assert.assertTrue(settings.getEnabled());
    }

    /**
     * Test setEnabled with "false" string.
     */
    @Test
    public void testSetEnabledWithFalseString() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setEnabled("false");
        Assert.assertFalse(settings.getEnabled());

        settings.setEnabled("FALSE");
        Assert.assertFalse(settings.getEnabled());

        settings.setEnabled("False");
        Assert.assertFalse(settings.getEnabled());
    }

    /**
     * Test setEnabled with invalid strings.
     */
    @Test
    public void testSetEnabledWithInvalidString() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        // Any text other than a case-insensitive "true" gives false rather than null or an
        // exception.
        settings.setEnabled("invalid");
        Assert.assertFalse(settings.getEnabled());

        // An empty string gives false, unlike the unset default, which is null.
        settings.setEnabled("");
        Assert.assertFalse(settings.getEnabled());

        settings.setEnabled("yes");
        Assert.assertFalse(settings.getEnabled());
    }

    /**
     * Test setInsecureAlgorithms with a single algorithm.
     */
    @Test
    public void testSetInsecureAlgorithmsSingle() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setInsecureAlgorithms("MD5");
        Assert.assertEquals("MD5", settings.getInsecureAlgorithms());

        String[] algorithms = settings.getInsecureAlgorithmsAsList();
        // A value with no comma becomes a one-element array holding the whole text.
        Assert.assertEquals(1, algorithms.length);
        Assert.assertEquals("MD5", algorithms[0]);
    }

    /**
     * Test setInsecureAlgorithms with multiple algorithms separated by commas.
     */
    @Test
    public void testSetInsecureAlgorithmsMultiple() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setInsecureAlgorithms("MD5,SHA1,DES");
        Assert.assertEquals("MD5,SHA1,DES", settings.getInsecureAlgorithms());

        // The split keeps input order: index 0 is MD5, 1 is SHA1 and 2 is DES.
        String[] algorithms = settings.getInsecureAlgorithmsAsList();
        Assert.assertEquals(3, algorithms.length);
        Assert.assertEquals("MD5", algorithms[0]);
        Assert.assertEquals("SHA1", algorithms[1]);
        Assert.assertEquals("DES", algorithms[2]);
    }

    /**
     * Test setInsecureAlgorithms with spaces around algorithms.
     */
    @Test
    public void testSetInsecureAlgorithmsWithSpaces() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setInsecureAlgorithms(" MD5 , SHA1 , DES ");
        // The getter returns the normalized form, not the raw input. " MD5 , SHA1 , DES " has each
        // entry trimmed and comes back as "MD5,SHA1,DES" with no spaces.
        Assert.assertEquals("MD5,SHA1,DES", settings.getInsecureAlgorithms());

        String[] algorithms = settings.getInsecureAlgorithmsAsList();
        Assert.assertEquals(3, algorithms.length);
        Assert.assertEquals("MD5", algorithms[0]);
        Assert.assertEquals("SHA1", algorithms[1]);
        Assert.assertEquals("DES", algorithms[2]);
    }

    /**
     * Test setInsecureAlgorithms with empty elements.
     */
    @Test
    public void testSetInsecureAlgorithmsWithEmptyValues() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setInsecureAlgorithms("MD5,,SHA1,");
        // "MD5,,SHA1," holds an empty entry between the commas and a trailing one. Both are
        // dropped, so the list has 2 items and the rejoined text is "MD5,SHA1".
        Assert.assertEquals("MD5,SHA1", settings.getInsecureAlgorithms());

        String[] algorithms = settings.getInsecureAlgorithmsAsList();
        Assert.assertEquals(2, algorithms.length);
        Assert.assertEquals("MD5", algorithms[0]);
        Assert.assertEquals("SHA1", algorithms[1]);
    }

    /**
     * Test setInsecureAlgorithms with an empty string.
     */
    @Test
    public void testSetInsecureAlgorithmsEmpty() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setInsecureAlgorithms("");
        Assert.assertEquals("", settings.getInsecureAlgorithms());
        // Setting "" gives a zero-length array, not the null seen on a fresh instance.
        Assert.assertEquals(0, settings.getInsecureAlgorithmsAsList().length);
    }

    /**
     * Test setInsecureAlgorithms with null.
     */
    @Test
    public void testSetInsecureAlgorithmsNull() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setInsecureAlgorithms(null);
        // Null input is treated the same as an empty string: "" from the getter and no entries.
        Assert.assertEquals("", settings.getInsecureAlgorithms());
        Assert.assertEquals(0, settings.getInsecureAlgorithmsAsList().length);
    }

    /**
     * Test setInsecureAlgorithms with only whitespace.
     */
    @Test
    public void testSetInsecureAlgorithmsWhitespace() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setInsecureAlgorithms("   ");
        // A value of only spaces trims to an empty entry, which is then dropped, so nothing
        // remains.
        Assert.assertEquals("", settings.getInsecureAlgorithms());
        Assert.assertEquals(0, settings.getInsecureAlgorithmsAsList().length);
    }

    /**
     * Test setSensitiveModules with a single module.
     */
    @Test
    public void testSetSensitiveModulesSingle() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setSensitiveModules("dw::crypto::CryptoModule");
        Assert.assertEquals("dw::crypto::CryptoModule", settings.getSensitiveModules());

        // Modules come back as NameIdentifier objects rather than strings, and name() keeps the
        // full "::"-qualified text.
        NameIdentifier[] modules = settings.getSensitiveModulesAsList();
        Assert.assertEquals(1, modules.length);
        Assert.assertEquals("dw::crypto::CryptoModule", modules[0].name());
    }

    /**
     * Test setSensitiveModules with multiple modules separated by commas.
     */
    @Test
    public void testSetSensitiveModulesMultiple() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setSensitiveModules("dw::crypto::CryptoModule,dw::security::HashModule,dw::util::SecurityModule");
        Assert.assertEquals("dw::crypto::CryptoModule,dw::security::HashModule,dw::util::SecurityModule", settings.getSensitiveModules());

        NameIdentifier[] modules = settings.getSensitiveModulesAsList();
        Assert.assertEquals(3, modules.length);
        Assert.assertEquals("dw::crypto::CryptoModule", modules[0].name());
        Assert.assertEquals("dw::security::HashModule", modules[1].name());
        Assert.assertEquals("dw::util::SecurityModule", modules[2].name());
    }

    /**
     * Test setSensitiveModules with spaces around modules.
     */
    @Test
    public void testSetSensitiveModulesWithSpaces() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setSensitiveModules(" dw::crypto::CryptoModule , dw::security::HashModule ");
        // Module entries are trimmed just like algorithms, so the two padded names rejoin without
        // spaces.
        Assert.assertEquals("dw::crypto::CryptoModule,dw::security::HashModule", settings.getSensitiveModules());

        NameIdentifier[] modules = settings.getSensitiveModulesAsList();
        Assert.assertEquals(2, modules.length);
        Assert.assertEquals("dw::crypto::CryptoModule", modules[0].name());
        Assert.assertEquals("dw::security::HashModule", modules[1].name());
    }

    /**
     * Test setSensitiveModules with empty elements.
     */
    @Test
    public void testSetSensitiveModulesWithEmptyValues() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setSensitiveModules("dw::crypto::CryptoModule,,dw::security::HashModule,");
        // The empty entry between the commas and the trailing empty entry are both dropped, which
        // leaves 2 modules.
        Assert.assertEquals("dw::crypto::CryptoModule,dw::security::HashModule", settings.getSensitiveModules());

        NameIdentifier[] modules = settings.getSensitiveModulesAsList();
        Assert.assertEquals(2, modules.length);
        Assert.assertEquals("dw::crypto::CryptoModule", modules[0].name());
        Assert.assertEquals("dw::security::HashModule", modules[1].name());
    }

    /**
     * Test setSensitiveModules with an empty string.
     */
    @Test
    public void testSetSensitiveModulesEmpty() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setSensitiveModules("");
        Assert.assertEquals("", settings.getSensitiveModules());
        Assert.assertEquals(0, settings.getSensitiveModulesAsList().length);
    }

    /**
     * Test setSensitiveModules with null.
     */
    @Test
    public void testSetSensitiveModulesNull() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setSensitiveModules(null);
        Assert.assertEquals("", settings.getSensitiveModules());
        // Null module input behaves like "": an empty string and a zero-length array.
        Assert.assertEquals(0, settings.getSensitiveModulesAsList().length);
    }

    /**
     * Test setSensitiveModules with only whitespace.
     */
    @Test
    public void testSetSensitiveModulesWhitespace() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        settings.setSensitiveModules("   ");
        Assert.assertEquals("", settings.getSensitiveModules());
        Assert.assertEquals(0, settings.getSensitiveModulesAsList().length);
    }

    /**
     * Test getSensitiveModules with null internal array.
     */
    @Test
    public void testGetSensitiveModulesWithNullArray() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();
        // Don't call setSensitiveModules, so internal array is null
        Assert.assertEquals("", settings.getSensitiveModules());
    }

    /**
     * Test getInsecureAlgorithms with null internal array.
     */
    @Test
    public void testGetInsecureAlgorithmsWithNullArray() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();
        // Don't call setInsecureAlgorithms, so internal array is null
        Assert.assertEquals("", settings.getInsecureAlgorithms());
    }

    /**
     * Test complex scenario with all properties set.
     */
    @Test
    public void testCompleteConfiguration() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        // The three setters are independent, and their order here does not matter for the checks
        // below.
        settings.setEnabled("true");
        settings.setInsecureAlgorithms("MD5,SHA1,DES");
        settings.setSensitiveModules("dw::crypto::CryptoModule,dw::security::HashModule");

        // Verify all values
        Assert.assertTrue(settings.getEnabled());
        Assert.assertEquals("MD5,SHA1,DES", settings.getInsecureAlgorithms());
        Assert.assertEquals("dw::crypto::CryptoModule,dw::security::HashModule", settings.getSensitiveModules());

        // Verify arrays
        String[] algorithms = settings.getInsecureAlgorithmsAsList();
        Assert.assertEquals(3, algorithms.length);

        NameIdentifier[] modules = settings.getSensitiveModulesAsList();
        Assert.assertEquals(2, modules.length);
    }

    /**
     * Test that setting new values overwrites a previous configuration.
     */
    @Test
    public void testOverwriteConfiguration() {
        WeaveTaintAnalysisSettings settings = new WeaveTaintAnalysisSettings();

        // First configuration
        settings.setEnabled("true");
        settings.setInsecureAlgorithms("MD5");
        settings.setSensitiveModules("dw::crypto::CryptoModule");

        // Overwrite with new values
        settings.setEnabled("false");
        // Setters replace the earlier list rather than add to it. After "MD5" then "SHA1,DES", the
        // list holds 2 entries, not 3.
        settings.setInsecureAlgorithms("SHA1,DES");
        settings.setSensitiveModules("dw::security::HashModule");

        // Verify new values
        Assert.assertFalse(settings.getEnabled());
        Assert.assertEquals("SHA1,DES", settings.getInsecureAlgorithms());
        Assert.assertEquals("dw::security::HashModule", settings.getSensitiveModules());

        // Verify arrays are also updated
        String[] algorithms = settings.getInsecureAlgorithmsAsList();
        Assert.assertEquals(2, algorithms.length);

        NameIdentifier[] modules = settings.getSensitiveModulesAsList();
        // The module array is rebuilt too: one entry, from the second call only.
        Assert.assertEquals(1, modules.length);

    }
}
