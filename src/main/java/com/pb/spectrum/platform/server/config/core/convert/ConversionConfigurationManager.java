/*
 * Declares the contract for reading and changing conversion settings and for converting values
 * with them. The settings come as String getter/setter pairs: a default action, a null action per
 * type family (string, boolean, numeric, dates), a default value per target type, and date, time
 * and number patterns. The locale is offered both as a String value and as a Locale. Only the
 * fraction-places setter, canConvert and convert declare ConversionConfigurationException.
 * listLocaleDescriptors lists the locales and the patterns each one offers.
 */
package com.pb.spectrum.platform.server.config.core.convert;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;

/**
 * The server's type conversion settings, published to the runtime, and conversions with them.
 */
public interface ConversionConfigurationManager {

    int getBigDecimalMinimumFractions();

    /**
     * This is the only setter that declares ConversionConfigurationException, so callers must
     * handle it here but not for the String settings.
     */
    void setBigDecimalMinimumFractions(int minimumBigDecimalFractionPlaces) throws ConversionConfigurationException;

    boolean canConvert(Class<?> fromTypeClass, Class<?> toTypeClass) throws ConversionConfigurationException;

    String getDefaultAction();

    void setDefaultAction(String defaultAction);

    String getNullActionString();

    void setNullActionString(String value);

    String getNullActionBoolean();

    void setNullActionBoolean(String value);

    String getNullActionNumeric();

    void setNullActionNumeric(String value);

    String getNullActionDates();

    void setNullActionDates(String value);

    String getDefaultStringValue();

    void setDefaultStringValue(String value);

    String getDefaultIntegerValue();

    void setDefaultIntegerValue(String value);

    String getDefaultLongValue();

    void setDefaultLongValue(String value);

    String getDefaultFloatValue();

    void setDefaultFloatValue(String value);

    String getDefaultDoubleValue();

    void setDefaultDoubleValue(String value);

    String getDefaultBigDecimalValue();

    void setDefaultBigDecimalValue(String value);

    String getDefaultBooleanValue();

    void setDefaultBooleanValue(String value);

    String getDefaultDateTimeValue();

    void setDefaultDateTimeValue(String value);

    String getDefaultDateValue();

    void setDefaultDateValue(String value);

    String getDefaultTimeValue();

    void setDefaultTimeValue(String value);

    String getDateTimePattern();

    void setDateTimePattern(String value);

    String getDatePattern();

    void setDatePattern(String value);

    String getTimePattern();

    void setTimePattern(String value);

    String getDoubleNumberPattern();

    void setDoubleNumberPattern(String value);

    String getIntegerNumberPattern();

    void setIntegerNumberPattern(String value);

    String getLocaleValue();

    void setLocaleValue(String value);

    Locale getLocale();

    void setLocale(Locale locale);

    /**
     * Locale and pattern are passed on each call rather than taken only from the stored settings.
     * The raw Class parameter accepts any target type, and failures surface as
     * ConversionConfigurationException.
     */
    Serializable convert(Serializable value, Class toType, Locale locale, String pattern) throws ConversionConfigurationException;

    /**
     * Each LocaleDescriptor carries lists of patterns for one locale, whereas the pattern setters
     * above take a single String each.
     */
    Collection<LocaleDescriptor> listLocaleDescriptors();
}
