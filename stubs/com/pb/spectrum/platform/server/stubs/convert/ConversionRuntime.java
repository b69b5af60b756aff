// Stands in for the runtime's type conversion (ConversionRuntimeProvider, ConversionRuntimePublisher
// and TypeRuntimeProvider): keeps the last published conversion configuration and really converts
// between the runtime's types (string, integer, long, float, double, bigdecimal, boolean, and Joda
// LocalDate, LocalTime, LocalDateTime as date, time, datetime) with the options' patterns, default
// values and null actions, and the given locale.
package com.pb.spectrum.platform.server.stubs.convert;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.NullValueTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.ReadablePartial;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ConversionRuntime implements ConversionRuntimeProvider, ConversionRuntimePublisher, TypeRuntimeProvider {
    private static final Map<Class<?>, String> TYPES = new HashMap<Class<?>, String>();
    private static final List<String> NUMBERS = Arrays.asList("integer", "long", "float", "double", "bigdecimal");
    private static final List<String> DATES = Arrays.asList("date", "time", "datetime");

    static {
        TYPES.put(String.class, "string");
        TYPES.put(Integer.class, "integer");
        TYPES.put(Long.class, "long");
        TYPES.put(Float.class, "float");
        TYPES.put(Double.class, "double");
        TYPES.put(BigDecimal.class, "bigdecimal");
        TYPES.put(Boolean.class, "boolean");
        TYPES.put(LocalDate.class, "date");
        TYPES.put(LocalTime.class, "time");
        TYPES.put(LocalDateTime.class, "datetime");
    }

    private volatile ConversionConfiguration configuration;

    @Override
    public void setConversionConfiguration(ConversionConfiguration configuration) {
        this.configuration = configuration;
    }

    public ConversionConfiguration getConversionConfiguration() {
        return configuration;
    }

    @Override
    public String getTypeName(Class<?> type) {
        return TYPES.get(type);
    }

    @Override
    public boolean canConvert(Class<?> fromType, Class<?> toType) throws TypeConverterException {
        String from = TYPES.get(fromType);
        String to = TYPES.get(toType);
        if (from == null || to == null) {
            return false;
        }
        return from.equals(to) || "string".equals(from) || "string".equals(to)
                || (NUMBERS.contains(from) && NUMBERS.contains(to))
                || (DATES.contains(from) && DATES.contains(to)
                        && ("datetime".equals(from) || ("date".equals(from) && "datetime".equals(to))));
    }

    @Override
    public TypeConverter create(Class<?> fromType, Class<?> toType, FailedTransformationAction action, Locale locale,
            String fieldName, Map<String, Serializable> options) throws TypeConverterException {
        if (!canConvert(fromType, toType)) {
            throw new TypeConverterException("No conversion from " + fromType.getName() + " to " + toType.getName());
        }
        String from = TYPES.get(fromType);
        String to = TYPES.get(toType);
        Locale loc = locale != null ? locale : Locale.getDefault();
        String pattern = (String) options.get("type_converter." + from + ".pattern");
        if (pattern == null || pattern.isEmpty()) {
            pattern = (String) options.get("type_converter." + to + ".pattern");
        }
        String usedPattern = pattern == null || pattern.isEmpty() ? null : pattern;
        return value -> {
            if (value == null) {
                return nullValue(to, options);
            }
            try {
                return convert(value, from, to, usedPattern, loc);
            } catch (RuntimeException e) {
                String defaultValue = (String) options.get("type_converter." + to + ".default.value");
                if (action == FailedTransformationAction.UseDefaultValue && defaultValue != null) {
                    return convert(defaultValue, "string", to, null, loc);
                }
                throw new TypeConverterException("Unable to convert [" + value + "] " + fieldName + " to " + to + ": " + e);
            }
        };
    }

    private static Serializable convert(Serializable value, String from, String to, String pattern, Locale locale) {
        if (from.equals(to)) {
            return value;
        } else if ("string".equals(to)) {
            return format(from, value, pattern, locale);
        } else if ("string".equals(from)) {
            return parse(to, (String) value, pattern, locale);
        } else if (NUMBERS.contains(to)) {
            return parse(to, format(from, value, null, locale), null, locale);
        } else if (value instanceof LocalDateTime) {
            return "date".equals(to) ? ((LocalDateTime) value).toLocalDate() : ((LocalDateTime) value).toLocalTime();
        }
        return ((LocalDate) value).toLocalDateTime(LocalTime.MIDNIGHT);
    }

    private static Serializable nullValue(String to, Map<String, Serializable> options) throws TypeConverterException {
        String group = NUMBERS.contains(to) ? "numeric" : DATES.contains(to) ? "dates" : to;
        String action = (String) options.get("null.value.action." + group);
        if (action == null) {
            action = "string".equals(to) || DATES.contains(to) ? "PassNull" : "FailForNull";
        }
        if (NullValueTransformationAction.valueOf(action) == NullValueTransformationAction.FailForNull) {
            throw new TypeConverterException("Null value not allowed for " + to);
        }
        return null;
    }

    private static String format(String type, Serializable value, String pattern, Locale locale) {
        if (pattern != null && NUMBERS.contains(type)) {
            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(value);
        }
        if (pattern != null && DATES.contains(type)) {
            return DateTimeFormat.forPattern(pattern).withLocale(locale).print((ReadablePartial) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    private static Serializable parse(String type, String text, String pattern, Locale locale) {
        if (NUMBERS.contains(type)) {
            BigDecimal number;
            if (pattern != null) {
                DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
                format.setParseBigDecimal(true);
                ParsePosition position = new ParsePosition(0);
                number = (BigDecimal) format.parse(text.trim(), position);
                if (number == null || position.getIndex() != text.trim().length()) {
                    throw new NumberFormatException("[" + text + "] does not match " + pattern);
                }
            } else {
                number = new BigDecimal(text.trim());
            }
            switch (type) {
                case "integer": return number.intValueExact();
                case "long": return number.longValueExact();
                case "float": return number.floatValue();
                case "double": return number.doubleValue();
                default: return number;
            }
        }
        if ("boolean".equals(type)) {
            if (!"true".equalsIgnoreCase(text.trim()) && !"false".equalsIgnoreCase(text.trim())) {
                throw new IllegalArgumentException("[" + text + "] is not a boolean");
            }
            return Boolean.valueOf(text.trim());
        }
        DateTimeFormatter format = pattern != null ? DateTimeFormat.forPattern(pattern).withLocale(locale) : null;
        switch (type) {
            case "date": return format != null ? format.parseLocalDate(text) : LocalDate.parse(text);
            case "time": return format != null ? format.parseLocalTime(text) : LocalTime.parse(text);
            default: return format != null ? format.parseLocalDateTime(text) : LocalDateTime.parse(text);
        }
    }
}
