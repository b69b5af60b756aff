/*
 * Tests the conversion configuration manager. Settings written as MBean attributes or through
 * setters must reach the conversion runtime stub it publishes to, and a second manager started by
 * hand over the same store must publish those stored settings again. The other tests check that
 * values convert with a given locale and pattern, that the "None" locale descriptor offers
 * date-time and time patterns that keep 24-hour times, and that an unconvertible value or an
 * unreadable decimal default is refused. setUp logs in as admin and takes the manager and its
 * runtime stub from the shared context.
 */
package com.pb.spectrum.platform.server.config.core.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.pb.spectrum.platform.server.config.core.ServerTestSupport;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.convert.impl.ConversionConfigurationManagerImpl;
import com.pb.spectrum.platform.server.stubs.convert.ConversionRuntime;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;

public class ConversionConfigurationManagerTest extends ServerTestSupport {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private ObjectName name;
    private ConversionConfigurationManagerImpl manager;
    /**
     * The stub the manager publishes to; getConversionConfiguration shows the last published
     * settings.
     */
    private ConversionRuntime runtime;

    @Before
    public void setUp() throws Exception {
        loginAsAdmin();
        name = new ObjectName("com.pb.spectrum.platform.config:manager=ConversionConfigurationManager");
        manager = bean("conversionConfigurationManager", ConversionConfigurationManagerImpl.class);
        runtime = bean("conversionRuntime", ConversionRuntime.class);
    }

    @Test
    public void settingsArePublishedStoredAndPublishedAtStart() throws Exception {
        // Enum-valued settings are written as the constant names.
        server.setAttribute(name, new Attribute("DefaultAction", "UseDefaultValue"));
        server.setAttribute(name, new Attribute("NullActionNumeric", "PassNull"));
        server.setAttribute(name, new Attribute("DefaultIntegerValue", "7"));
        server.setAttribute(name, new Attribute("DatePattern", "dd.MM.yyyy"));
        // Pipe-separated country, language and empty variant; the runtime receives Locale.GERMANY,
        // while the attribute reads back as the same string.
        server.setAttribute(name, new Attribute("LocaleValue", "DE|de|"));
        // A setter called directly must also publish, giving 40 in the published configuration.
        manager.setBigDecimalMinimumFractions(40);
        ConversionConfiguration published = runtime.getConversionConfiguration();
        assertEquals(FailedTransformationAction.UseDefaultValue, published.getDefaultAction());
        // The integer default reaches the runtime as a string option under this key, not as a
        // typed field.
        assertEquals("7", published.getOptions().get("type_converter.integer.default.value"));
        assertEquals(Locale.GERMANY, published.getLocale());
        assertEquals(40, published.getBigDecimalMinimumFractions());
        assertEquals("DE|de|", server.getAttribute(name, "LocaleValue"));

        // a manager that starts over the same store publishes the stored settings
        ConversionRuntime fresh = new ConversionRuntime();
        // A hand-built manager needs the ACL manager and the fresh stub in all three roles before
        // start(); start() is what reads the store and publishes.
        ConversionConfigurationManagerImpl restarted = new ConversionConfigurationManagerImpl();
        restarted.setAclConfigurationManager(bean("aclConfigurationManager", AclConfigurationManager.class));
        restarted.setConversionRuntimePublisher(fresh);
        restarted.setConversionRuntimeProvider(fresh);
        restarted.setTypeRuntimeProvider(fresh);
        restarted.start();
        // The date pattern written through the first manager comes back through the fresh stub,
        // showing it was stored, not just published.
        assertEquals("dd.MM.yyyy", fresh.getConversionConfiguration().getOptions().get("type_converter.date.pattern"));
        assertEquals(FailedTransformationAction.UseDefaultValue, fresh.getConversionConfiguration().getDefaultAction());
    }

    @Test
    public void convertsWithPatternAndLocale() throws Exception {
        // Under the German locale "1.234,50" reads "." as grouping and "," as the decimal mark,
        // giving 1234.5.
        assertEquals(1234.5, manager.convert("1.234,50", Double.class, Locale.GERMANY, "#,##0.00"));
        assertEquals(new LocalDate(2024, 3, 1), manager.convert("01.03.2024", LocalDate.class, Locale.GERMANY, "dd.MM.yyyy"));
        // The reverse direction formats 1234.5 with the US locale's grouping comma and decimal
        // point.
        assertEquals("1,234.50", manager.convert(1234.5, String.class, Locale.US, "#,##0.00"));
        // canConvert takes two Class arguments, so the signature names Class twice.
        String[] classes = {Class.class.getName(), Class.class.getName()};
        assertEquals(true, server.invoke(name, "canConvert", new Object[] {String.class, Integer.class}, classes));
        assertEquals(false, server.invoke(name, "canConvert", new Object[] {Boolean.class, LocalDate.class}, classes));
        // The "None" descriptor must come first in the list.
        LocaleDescriptor none = manager.listLocaleDescriptors().iterator().next();
        assertEquals("None", none.getName());
        assertTrue(none.getNumberPatterns().contains("\u00a4#,##0.00"));
        assertTrue(manager.listLocaleDescriptors().size() > 100);
    }

    @Test
    public void offeredPatternsKeepAfternoonHours() throws Exception {
        LocaleDescriptor none = manager.listLocaleDescriptors().iterator().next();
        LocalDateTime afternoon = new LocalDateTime(2024, 3, 1, 15, 30);
        for (String pattern : none.getDateTimePatterns()) {
            assertTrue(pattern, manager.convert(afternoon, String.class, Locale.US, pattern).toString().startsWith("2024-03-01T15:30"));
        }
        for (String pattern : none.getTimePatterns()) {
            assertTrue(pattern, manager.convert(afternoon.toLocalTime(), String.class, Locale.US, pattern).toString().startsWith("15:30"));
        }
    }

    @Test(expected = ConversionConfigurationException.class)
    public void badValueIsRefused() throws Exception {
        // "12x" is not an integer under the US locale; an empty pattern is passed and the call
        // must still fail.
        manager.convert("12x", Integer.class, Locale.US, "");
    }

    @Test
    public void decimalDefaultThatCannotBeReadIsRefused() throws Exception {
        try {
            // "NaN" must be refused and not stored, while "1E+3" is accepted and read back in
            // plain form as "1000".
            manager.setDefaultBigDecimalValue("NaN");
            fail("NaN stored");
        } catch (NumberFormatException expected) {
        }
        manager.setDefaultBigDecimalValue("1E+3");
        assertEquals("1000", manager.getDefaultBigDecimalValue());
    }
}
