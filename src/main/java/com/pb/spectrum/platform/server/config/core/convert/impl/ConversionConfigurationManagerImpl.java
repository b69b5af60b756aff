/*
 * Holds the server-wide settings for field type conversion and pushes a fresh snapshot of them to
 * the conversion runtime after each change. The settings cover the failure action, null handling
 * per type family, fallback values, parse and format patterns, locale and big-decimal precision.
 * Most settings are strings in one options map under type_converter.* or null.value.action.* keys.
 * The failure action, locale and precision are separate fields, and getConversionConfiguration
 * bundles all of them into the object the publisher receives. Setters that check their input do so
 * before storing, so a rejected value leaves both state and runtime unchanged. convert runs one
 * conversion through the runtime provider with a per-call pattern, and listLocaleDescriptors
 * builds a cached catalogue of locales and their patterns once.
 */
package com.pb.spectrum.platform.server.config.core.convert.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.g1.dcg.stage.type.ConversionConfiguration;
import com.g1.dcg.stage.type.FailedTransformationAction;
import com.g1.dcg.stage.type.NullValueTransformationAction;
import com.g1.dcg.stage.type.TypeConverter;
import com.g1.dcg.stage.type.TypeConverterException;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.locale.LocaleUtil;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationException;
import com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.convert.LocaleDescriptor;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.convert.ConversionRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.type.TypeRuntimeProvider;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.format.DateTimeFormat;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=ConversionConfigurationManager", description = "Conversion Configuration Manager")
@PersistentManager(persistName = "conversionManager")
public class ConversionConfigurationManagerImpl implements ConversionConfigurationManager {

	private static final String OBJECT_TYPE = "Conversion";
	
	/**
	 * Joda-Time style codes: the first character is the date style and the second the time style,
	 * with S, M, L, F for short, medium, long and full, and '-' leaving that half out. This group
	 * yields combined date-and-time patterns.
	 */
	private static final String STYLE_SHORT_DATE_TIME = "SS";
	private static final String STYLE_MEDIUM_DATE_TIME = "MM";
	private static final String STYLE_LONG_DATE_TIME = "LL";
	private static final String STYLE_FULL_DATE_TIME = "FF";

	/**
	 * Date-only styles: the time character is '-'.
	 */
	private static final String STYLE_SHORT_DATE = "S-";
	private static final String STYLE_MEDIUM_DATE = "M-";
	private static final String STYLE_LONG_DATE = "L-";
	private static final String STYLE_FULL_DATE = "F-";

	/**
	 * Time-only styles: the date character is '-'.
	 */
	private static final String STYLE_SHORT_TIME = "-S";
	private static final String STYLE_MEDIUM_TIME = "-M";
	private static final String STYLE_LONG_TIME = "-L";
	private static final String STYLE_FULL_TIME = "-F";
	
	/**
	 * Fixed date-time patterns offered only by the locale-independent 'None' descriptor that
	 * listLocaleDescriptors puts first; callers see them in this array's order.
	 */
	private static final String[] DATE_TIME_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssz",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss"
	};

	/**
	 * Date patterns for the 'None' descriptor, in the order callers will see them.
	 */
	private static final String[] DATE_PATTERNS = {
		"M/d/yy",
		"yyyy-MM-dd"
	};

	/**
	 * Time patterns for the 'None' descriptor, one with milliseconds and zone offset and one
	 * without.
	 */
	private static final String[] TIME_PATTERNS = {
		"HH:mm:ss.SSSZ",
		"HH:mm:ss"
	};

	private static final String[] NUMBER_PATTERNS = {
		"#,##0",
		"\u00a4#,##0.00",
		"#,##0%"
	};

	/**
	 * Replaced only by setDefaultAction; getDefaultAction exposes it as a name string and
	 * getConversionConfiguration passes it unchanged into every published configuration.
	 */
	private FailedTransformationAction defaultAction = FailedTransformationAction.valueOf("FailDataflow");// default to fail dataflow
	/**
	 * Scale floor for BigDecimal conversions; 38 is also the lowest value
	 * setBigDecimalMinimumFractions accepts, so the field never drops below its starting value.
	 */
	private int minimumBigDecimalFractionPlaces = 38;
	/**
	 * Null until the first listLocaleDescriptors call; after that every call returns this same
	 * list, so a later change in available JVM locales is not reflected.
	 */
	private Collection<LocaleDescriptor> localeDescriptors; // cached by listLocaleDescriptors
    
    /**
     * Public defaults named in the JMX defaultValue of the matching getters; of these, only
     * DEFAULT_BIG_DECIMAL_VALUE is also used at run time, as the fallback in
     * getDefaultBigDecimalValue.
     */
    public static final String DEFAULT_DATE_TIME_VALUE = "1970-01-01T00:00:00";
	public static final String DEFAULT_DATE_VALUE = "1970-01-01";
	public static final String DEFAULT_TIME_VALUE = "00:00:00";
	public static final String DEFAULT_STRING_VALUE = "";
	public static final String DEFAULT_LONG_VALUE = "0";
	public static final String DEFAULT_INTEGER_VALUE = "0";
	public static final String DEFAULT_DOUBLE_VALUE = "0.0";
	/**
	 * Zero carrying a long run of fractional zeros; BigDecimal keeps that scale, so toPlainString
	 * returns it with every zero instead of shortening it to 0.
	 */
	public static final String DEFAULT_BIG_DECIMAL_VALUE = "0.0000000000000000000000000000000000000000";
	public static final String DEFAULT_FLOAT_VALUE = "0";
	public static final String DEFAULT_BOOLEAN_VALUE = "false";
    
    /**
     * Set to the JVM default at construction; getLocaleValue is the persisted string form of this
     * field.
     */
    private Locale locale = Locale.getDefault(); // setLocale
    /**
     * String settings keyed by names such as type_converter.integer.default.value or
     * null.value.action.boolean. This same map is handed to each published configuration, while
     * convert works on a copy so its per-call patterns never land here. An absent key makes most
     * plain getters return null.
     */
    private Map<String, Serializable> options = new HashMap<String, Serializable>();
    
	/**
	 * Used in start to register the permission type; must be injected before start runs.
	 */
	private AclConfigurationManager aclConfigurationManager;
	/**
	 * Receives a full ConversionConfiguration from start and from every configuration setter, so
	 * it must be injected before either is used.
	 */
	private ConversionRuntimePublisher conversionRuntimePublisher;
	/**
	 * Answers canConvert and builds the TypeConverter that convert uses.
	 */
	private ConversionRuntimeProvider conversionRuntimeProvider;

	/**
	 * Maps a value's Java class to the type name that convert splices into its pattern option key.
	 */
	private TypeRuntimeProvider typeRuntimeProvider;
	
	public void setTypeRuntimeProvider(TypeRuntimeProvider typeRuntimeProvider) {
		this.typeRuntimeProvider = typeRuntimeProvider;
	}

	public void setConversionRuntimePublisher(ConversionRuntimePublisher runtimePublisher) {
		this.conversionRuntimePublisher = runtimePublisher;
	}

	public void setConversionRuntimeProvider(ConversionRuntimeProvider runtimeProvider) {
		this.conversionRuntimeProvider = runtimeProvider;
	}
	
	public void setAclConfigurationManager(AclConfigurationManager configMgr) {
		this.aclConfigurationManager = configMgr;
	}

	@SystemMethod
	public void start() {
		// The type name here must match the one in every @PreAuthorize expression of this class,
		// or those checks refer to an unregistered type.
		aclConfigurationManager.registerType("Platform.System Conversion Configuration", 2, true);
		// Reading a persisted attribute loads the stored settings; the runtime then gets them all.
		getDefaultAction();
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getBigDecimalMinimumFractions()
	 */
	@PersistentAttribute
	@Override
	public int getBigDecimalMinimumFractions() {
		// Starts at 38 and, because of the setter's check, never holds anything lower.
		return this.minimumBigDecimalFractionPlaces;
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setBigDecimalMinimumFractions(int)
	 */
	@PersistentAttribute
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	@Override
	public void setBigDecimalMinimumFractions(int minimumBigDecimalFractionPlaces) throws ConversionConfigurationException {
		// Example: 37 is rejected before any change; 38 or 50 is stored and then published.
		if (minimumBigDecimalFractionPlaces < 38) {
			throw new ConversionConfigurationException("Minimum number of decimal points supplied to the Conversion Configuration Manager is less than what is to be supported by the system. Please input a number larger than: 38");
		}
		this.minimumBigDecimalFractionPlaces = minimumBigDecimalFractionPlaces;
		// Published only after the new value is stored, so the runtime copy carries it.
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#canConvert(java.lang.Class, java.lang.Class)
	 */
	@Override
	@ManagedOperation(description = "Check to see if types can be converted")
	@ManagedOperationParameters({
		@ManagedOperationParameter(name="fromType", description="From type name"),
		@ManagedOperationParameter(name="toType", description="To type name")
	})
	public boolean canConvert(Class<?> fromTypeClass, Class<?> toTypeClass) throws ConversionConfigurationException {
		// Delegates to the runtime provider; its checked TypeConverterException is rewrapped as
		// this interface's exception, while unchecked exceptions pass through unchanged.
		try {
			return conversionRuntimeProvider.canConvert(fromTypeClass, toTypeClass);
		} catch (TypeConverterException e) {
			throw new ConversionConfigurationException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultAction()
	 */
	@ManagedAttribute(description = "Get the default action for failed field type conversion (FailDataflow, FailDataMap, UseDefaultValue)",
					  defaultValue = "FailDataflow", 
					  persistPolicy = "OnUpdate")
	@PersistentAttribute
	@Override
	public String getDefaultAction() {
		// Returns the name form so the value can be persisted and shown as a string;
		// setDefaultAction reads it back with valueOf.
		return defaultAction.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultAction(java.lang.String)
	 */
	@ManagedAttribute(description = "Set the default action for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	@Override
	@Audit(module = "Platform",
			level = AuditLogger.Level.INFO, 
			event = "Update",
			exceptionConvertsToError = true,
			objectId = "Type Conversion",
			objectType = OBJECT_TYPE, 
			tags = "Configuration"
	)
	public void setDefaultAction(String defaultAction) {
		// valueOf runs before anything is stored or published, so a name it cannot resolve throws
		// and leaves both the current action and the runtime untouched.
		this.defaultAction = FailedTransformationAction.valueOf(defaultAction);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getNullActionString()
	 */
	@ManagedAttribute(description = "Get the default action for handle Null values of String type (FailForNull, PassNull)",
					  defaultValue = "PassNull", 
					  persistPolicy = "OnUpdate")
	@PersistentAttribute
	@Override
	public String getNullActionString() {
		// The fallback below is only returned, never stored, so until setNullActionString is
		// called the options map published to the runtime has no such key.
		String action = (String)options.get("null.value.action.string");
		if (action == null) {
			return NullValueTransformationAction.PassNull.toString();// default to pass nulls for strings
		}
		return action;
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setNullActionString(java.lang.String)
	 */
	@ManagedAttribute(description = "Set the default action for handle Null values of String type")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	@Override
	@Audit(module = "Platform",
			level = AuditLogger.Level.INFO, 
			event = "Update",
			exceptionConvertsToError = true,
			objectId = "Type Conversion",
			objectType = OBJECT_TYPE, 
			tags = "Configuration"
	)
	public void setNullActionString(String action) {
		// Stored exactly as given, with no check against the known action names. A null argument
		// stores a null entry, which makes the getter report PassNull again.
		options.put("null.value.action.string", action);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getNullActionBoolean()
	 */
	@ManagedAttribute(description = "Get the default action for handle Null values of Boolean type (FailForNull, PassNull)",
					  defaultValue = "FailForNull", 
					  persistPolicy = "OnUpdate")
	@PersistentAttribute
	@Override
	public String getNullActionBoolean() {
		// Falls back to FailForNull, unlike strings and dates, which fall back to PassNull; as
		// with the others, the fallback is not written into options.
		String action = (String)options.get("null.value.action.boolean");
		if (action == null) {
			return NullValueTransformationAction.FailForNull.toString();
		}
		return action;
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setNullActionBoolean(java.lang.String)
	 */
	@ManagedAttribute(description = "Set the default action for handle Null values of Boolean type")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	@Override
	@Audit(module = "Platform",
			level = AuditLogger.Level.INFO, 
			event = "Update",
			exceptionConvertsToError = true,
			objectId = "Type Conversion",
			objectType = OBJECT_TYPE, 
			tags = "Configuration"
	)
	public void setNullActionBoolean(String action) {
		// Stored unchecked, like the other null-action setters, and then republished.
		options.put("null.value.action.boolean", action);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getNullActionNumeric()
	 */
	@ManagedAttribute(description = "Get the default action for handle Null values of Numeric type (FailForNull, PassNull)",
					  defaultValue = "FailForNull", 
					  persistPolicy = "OnUpdate")
	@PersistentAttribute
	@Override
	public String getNullActionNumeric() {
		// Same FailForNull fallback as booleans, again only returned and never stored.
		String action = (String)options.get("null.value.action.numeric");
		if (action == null) {
			return NullValueTransformationAction.FailForNull.toString();
		}
		return action;
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setNullActionNumeric(java.lang.String)
	 */
	@ManagedAttribute(description = "Set the default action for handle Null values of Numeric type")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	@Override
	@Audit(module = "Platform",
			level = AuditLogger.Level.INFO, 
			event = "Update",
			exceptionConvertsToError = true,
			objectId = "Type Conversion",
			objectType = OBJECT_TYPE, 
			tags = "Configuration"
	)
	public void setNullActionNumeric(String action) {
		// Stored unchecked; a null argument reverts the getter to FailForNull.
		options.put("null.value.action.numeric", action);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getNullActionDates()
	 */
	@ManagedAttribute(description = "Get the default action for handle Null values of Dates type (FailForNull, PassNull)",
					  defaultValue = "PassNull", 
					  persistPolicy = "OnUpdate")
	@PersistentAttribute
	@Override
	public String getNullActionDates() {
		// PassNull fallback, matching strings rather than the boolean and numeric families.
		String action = (String)options.get("null.value.action.dates");
		if (action == null) {
			return NullValueTransformationAction.PassNull.toString();// default to pass nulls for dates
		}
		return action;
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setNullActionDates(java.lang.String)
	 */
	@ManagedAttribute(description = "Set the default action for handle Null values of Dates type")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	@Override
	@Audit(module = "Platform",
			level = AuditLogger.Level.INFO, 
			event = "Update",
			exceptionConvertsToError = true,
			objectId = "Type Conversion",
			objectType = OBJECT_TYPE, 
			tags = "Configuration"
	)
	public void setNullActionDates(String action) {
		// Stored unchecked; a null argument reverts the getter to PassNull.
		options.put("null.value.action.dates", action);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultStringValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default string value for failed field type conversion",
			  		  defaultValue = DEFAULT_STRING_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultStringValue() {
		// Returns null, not DEFAULT_STRING_VALUE, while the key is unset; the constant only
		// appears as the JMX default.
		return (String)options.get("type_converter.string.default.value");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultStringValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default string value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultStringValue(String defaultValue) {
		// No check: any string, including empty or null, is stored and republished.
		options.put("type_converter.string.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultIntegerValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default integer value for failed field type conversion",
			  		  defaultValue = DEFAULT_INTEGER_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultIntegerValue() {
		// Null until the value is set or supplied through registerOption.
		return (String)options.get("type_converter.integer.default.value");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultIntegerValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default integer value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultIntegerValue(String defaultValue) {
		// Parses only to validate, and the parsed number is discarded. A NumberFormatException,
		// for example for "12.5" or "2147483648" (past int range), aborts before the store, so
		// options and the runtime stay as they were. The caller's own text, not a normalised
		// number, is what gets stored.
		Integer.parseInt(defaultValue);
		options.put("type_converter.integer.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultLongValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default long value for failed field type conversion",
			  		  defaultValue = DEFAULT_LONG_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultLongValue() {
		// Null until the value is set or supplied through registerOption.
		return (String)options.get("type_converter.long.default.value");
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultLongValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default long value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultLongValue(String defaultValue) {
		// Same validate-then-store steps as for integers, with the long range:
		// "9223372036854775807" passes, while "9223372036854775808" throws before anything
		// changes.
		Long.parseLong(defaultValue);
		options.put("type_converter.long.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultFloatValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default float value for failed field type conversion",
			  		  defaultValue = DEFAULT_FLOAT_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultFloatValue() {
		// Null until the value is set or supplied through registerOption.
		return (String)options.get("type_converter.float.default.value");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultFloatValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default float value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultFloatValue(String defaultValue) {
		// Float.parseFloat accepts forms such as "1e3", "NaN", "Infinity" and surrounding
		// whitespace, so such text passes and is stored verbatim; text it rejects throws before
		// the store.
		Float.parseFloat(defaultValue);
		options.put("type_converter.float.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultDoubleValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default double value for failed field type conversion",
			  		  defaultValue = DEFAULT_DOUBLE_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultDoubleValue() {
		// Null until the value is set or supplied through registerOption.
		return (String)options.get("type_converter.double.default.value");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultDoubleValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default double value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultDoubleValue(String defaultValue) {
		// Same steps as for float, with double parsing; an out-of-range literal such as "1e400"
		// parses to Infinity rather than failing, so it is accepted and stored as written.
		Double.parseDouble(defaultValue);
		options.put("type_converter.double.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultBigDecimalValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default big decimal value for failed field type conversion",
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultBigDecimalValue() {
		// Unlike the other default-value getters, this one never returns null: an unset key falls
		// back to DEFAULT_BIG_DECIMAL_VALUE before parsing.
		String defaultBigDecimalValue = (String)options.get("type_converter.bigdecimal.default.value");
		if (defaultBigDecimalValue == null) {
			defaultBigDecimalValue = DEFAULT_BIG_DECIMAL_VALUE;
		}
		/* Parse the stored String as a BigDecimal, then return its plain (non-scientific) string representation */
		BigDecimal bigDecimal = new BigDecimal(defaultBigDecimalValue);
		// Example: a stored "1E+3" comes back as "1000", while "2.50" keeps its trailing zero as
		// "2.50".
		return bigDecimal.toPlainString();
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultBigDecimalValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default big decimal value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultBigDecimalValue(String defaultValue) {
		new BigDecimal(defaultValue); // rejects what the getter cannot read
		// The caller's original text is stored, so "1E+3" stays in that form in options even
		// though the getter reports "1000".
		options.put("type_converter.bigdecimal.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultBooleanValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default boolean value for failed field type conversion",
			  		  defaultValue = DEFAULT_BOOLEAN_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultBooleanValue() {
		// Null until the value is set or supplied through registerOption.
		return (String)options.get("type_converter.boolean.default.value");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultBooleanValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default boolean value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultBooleanValue(String defaultValue) {
		Boolean.parseBoolean(defaultValue);
		options.put("type_converter.boolean.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultDateTimeValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default datetime value for failed field type conversion",
			  		  defaultValue = DEFAULT_DATE_TIME_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultDateTimeValue() {
		// Null until the value is set or supplied; DEFAULT_DATE_TIME_VALUE is only the JMX
		// default.
		return (String)options.get("type_converter.datetime.default.value");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultDateTimeValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default datetime value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultDateTimeValue(String defaultValue) {
		// Stored without any format check, then republished.
		options.put("type_converter.datetime.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultDateValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default date value for failed field type conversion",
			  		  defaultValue = DEFAULT_DATE_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultDateValue() {
		// Null until the value is set or supplied; DEFAULT_DATE_VALUE is only the JMX default.
		return (String)options.get("type_converter.date.default.value");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultDateValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default date value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultDateValue(String defaultValue) {
		// Stored without any format check, then republished.
		options.put("type_converter.date.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDefaultTimeValue()
	 */
	@Override
	@ManagedAttribute(description = "Get the default time value for failed field type conversion",
			  		  defaultValue = DEFAULT_TIME_VALUE, 
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDefaultTimeValue() {
		// Null until the value is set or supplied; DEFAULT_TIME_VALUE is only the JMX default.
		return (String)options.get("type_converter.time.default.value");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDefaultTimeValue(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the default time value for failed field type conversion")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDefaultTimeValue(String defaultValue) {
		// Stored without any format check, then republished.
		options.put("type_converter.time.default.value", defaultValue);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDateTimePattern()
	 */
	@Override
	@ManagedAttribute(description = "Get the date time pattern",
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDateTimePattern() {
		// Key shape type_converter.<name>.pattern is the one convert builds from a type name. If a
		// value's type name is datetime, a per-call pattern therefore shadows this one in that
		// call's copy of the options.
		return (String)options.get("type_converter.datetime.pattern");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDateTimePattern(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the date time pattern")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDateTimePattern(String pattern) {
		// Pattern text is stored unchecked; a null argument stores a null entry.
		options.put("type_converter.datetime.pattern", pattern);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDatePattern()
	 */
	@Override
	@ManagedAttribute(description = "Get the date pattern",
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDatePattern() {
		// Null until a date pattern is set or supplied through registerOption.
		return (String)options.get("type_converter.date.pattern");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDatePattern(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the date pattern")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDatePattern(String pattern) {
		// Pattern text is stored unchecked, then republished.
		options.put("type_converter.date.pattern", pattern);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getTimePattern()
	 */
	@Override
	@ManagedAttribute(description = "Get the time pattern",
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getTimePattern() {
		// Null until a time pattern is set or supplied through registerOption.
		return (String)options.get("type_converter.time.pattern");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setTimePattern(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the time pattern")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setTimePattern(String pattern) {
		// Pattern text is stored unchecked, then republished.
		options.put("type_converter.time.pattern", pattern);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getDoubleNumberPattern()
	 */
	@Override
	@ManagedAttribute(description = "Get the double/decimal number pattern",
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getDoubleNumberPattern() {
		// Read from type_converter.double.pattern, the key that convert overrides in its copy for
		// a value whose type name is double.
		return (String)options.get("type_converter.double.pattern");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setDoubleNumberPattern(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the double/decimal number pattern.")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setDoubleNumberPattern(String pattern) {
		// Pattern text is stored unchecked, then republished.
		options.put("type_converter.double.pattern", pattern);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getIntegerNumberPattern()
	 */
	@Override
	@ManagedAttribute(description = "Get the wholes/integer number pattern",
			  		  persistPolicy = "OnUpdate")
	@PersistentAttribute
	public String getIntegerNumberPattern() {
		// Read from type_converter.integer.pattern, the key that convert overrides in its copy for
		// a value whose type name is integer.
		return (String)options.get("type_converter.integer.pattern");
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setIntegerNumberPattern(java.lang.String)
	 */
	@Override
	@ManagedAttribute(description = "Set the wholes/integer number pattern.")
	@PersistentAttribute
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	public void setIntegerNumberPattern(String pattern) {
		// Pattern text is stored unchecked, then republished.
		options.put("type_converter.integer.pattern", pattern);
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getLocale()
	 */
	@Override
	public Locale getLocale() {
		// Not persisted under this name; getLocaleValue is the persisted string form of the same
		// field.
		return locale;
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setLocale(java.util.Locale)
	 */
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	@Override
	public void setLocale(Locale locale) {
		// Replaces the field and republishes; setLocaleValue also ends up here.
		this.locale = locale;
		conversionRuntimePublisher.setConversionConfiguration(getConversionConfiguration());
	}

	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#getLocaleValue()
	 */
	@PersistentAttribute
	@ManagedAttribute(description = "Get the default locale (format: [country]|[language]|[variant])",
			  		  persistPolicy = "OnUpdate")
	@Override
	public String getLocaleValue() {
		// String form built by LocaleUtil so that the locale can be persisted and set over JMX.
		return LocaleUtil.format(getLocale());
	}
	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#setLocaleValue(java.lang.String)
	 */
	@PersistentAttribute
	@ManagedAttribute(description = "Set the default locale (format: [country]|[language]|[variant])")
	@DistributedMethod
	@PreAuthorize("hasDefaultPermission('Platform.System Conversion Configuration', 'WRITE')")
	@Override
	public void setLocaleValue(String locale) {
		// Parses the text and delegates to setLocale, which stores and publishes, so one call
		// publishes exactly once.
		setLocale(LocaleUtil.parse(locale));
	}

	
	/* (non-Javadoc)
	 * @see com.pb.spectrum.platform.server.config.core.convert.ConversionConfigurationManager#convert(java.io.Serializable, java.lang.Class, java.util.Locale, java.lang.String)
	 */
	@Override
	public Serializable convert(Serializable value, Class toType, Locale locale, String pattern) throws ConversionConfigurationException {
		// These asserts run only with assertions enabled. Without them, a null value fails at
		// value.getClass() with a NullPointerException, and a null pattern is put into the
		// per-call options.
		assert value != null : "value cannot be null";
		assert pattern != null : "pattern cannot be null";

		try {
			// The source type comes from the value's runtime class, so for example an Integer
			// value is converted from Integer whatever type the caller declared.
			Class<?> fromType = value.getClass();
			
			// Checks support first, so an unsupported pair yields a message naming the value and
			// target instead of reaching create.
			if (!conversionRuntimeProvider.canConvert(fromType, toType)) {
				throw new ConversionConfigurationException("Unable to convert value [" + value + "] to " + toType);
			}

			String fromTypeName = typeRuntimeProvider.getTypeName(fromType);
			// Example: if the provider names Double as "double", the key becomes
			// type_converter.double.pattern, the same key setDoubleNumberPattern writes.
			String key = "type_converter." + fromTypeName + ".pattern";
			
			// Working on a copy keeps the override below local to this call; the stored options
			// and the published configuration keep their own pattern.
			Map<String, Serializable> runtimeOptions = new HashMap<String, Serializable>(this.options);
			runtimeOptions.put(key, pattern);
			
			// Fixes the failure action to FailDataflow whatever defaultAction is configured, and
			// uses the caller's locale rather than the configured one.
			TypeConverter typeConverter = conversionRuntimeProvider.create(
					fromType, 
					toType, 
					FailedTransformationAction.FailDataflow, 
					locale, 
					"", 
					runtimeOptions
			);

			// The converter is built fresh for each call and not kept; a TypeConverterException
			// from create or convert is rewrapped below.
			return typeConverter.convert(value);	
		} catch (TypeConverterException e) {
			throw new ConversionConfigurationException(e);
		}
	}
	
	/**
	 * Result order: the fixed 'None' entry first, then one descriptor per locale that DateFormat
	 * reports, sorted by LocaleDescriptor's own ordering. Built on the first call and reused
	 * afterwards.
	 */
	@Override
	public Collection<LocaleDescriptor> listLocaleDescriptors() {
		// Returns the same list instance on later calls, so callers share it and any change they
		// make to it appears in later results.
		if (this.localeDescriptors != null) {
			return this.localeDescriptors;
		}
		List<LocaleDescriptor> descriptors = new ArrayList<LocaleDescriptor>();
		
		// Short local aliases for the style codes; the underscore marks the missing half, so S_ is
		// a short date-only style and _S a short time-only style.
		final String SS = STYLE_SHORT_DATE_TIME;
		final String MM = STYLE_MEDIUM_DATE_TIME;
		final String LL = STYLE_LONG_DATE_TIME;
		final String FF = STYLE_FULL_DATE_TIME;
		
		final String S_ = STYLE_SHORT_DATE;
		final String M_ = STYLE_MEDIUM_DATE;
		final String L_ = STYLE_LONG_DATE;
		final String F_ = STYLE_FULL_DATE;

		final String _S = STYLE_SHORT_TIME;
		final String _M = STYLE_MEDIUM_TIME;
		final String _L = STYLE_LONG_TIME;
		final String _F = STYLE_FULL_TIME;

		// One descriptor per locale that DateFormat supports; the name is the display name
		// rendered in the JVM default display locale.
		for (Locale locale : DateFormat.getAvailableLocales()) {
			String name = locale.getDisplayName();
 
			// LinkedHashSet drops duplicates while keeping style order. If long and full give the
			// same pattern in a locale, the list has three entries instead of four.
			Set<String> dateTimePatternSet = new LinkedHashSet<String>();
			dateTimePatternSet.add(DateTimeFormat.patternForStyle(SS, locale));
			dateTimePatternSet.add(DateTimeFormat.patternForStyle(MM, locale));
			dateTimePatternSet.add(DateTimeFormat.patternForStyle(LL, locale));
			dateTimePatternSet.add(DateTimeFormat.patternForStyle(FF, locale));
			List<String> dateTimePatterns = new ArrayList<String>(dateTimePatternSet);

			Set<String> datePatternSet = new LinkedHashSet<String>();
			datePatternSet.add(DateTimeFormat.patternForStyle(S_, locale));
			datePatternSet.add(DateTimeFormat.patternForStyle(M_, locale));
			datePatternSet.add(DateTimeFormat.patternForStyle(L_, locale));
			datePatternSet.add(DateTimeFormat.patternForStyle(F_, locale));
			List<String> datePatterns = new ArrayList<String>(datePatternSet);
			
			Set<String> timePatternSet = new LinkedHashSet<String>();
			timePatternSet.add(DateTimeFormat.patternForStyle(_S, locale));
			timePatternSet.add(DateTimeFormat.patternForStyle(_M, locale));
			timePatternSet.add(DateTimeFormat.patternForStyle(_L, locale));
			timePatternSet.add(DateTimeFormat.patternForStyle(_F, locale));
			List<String> timePatterns = new ArrayList<String>(timePatternSet);
			
			// The number list begins with an empty pattern, then this locale's currency, integer,
			// number and percent patterns, deduplicated the same way.
			Set<String> numberPatternSet = new LinkedHashSet<String>();
			numberPatternSet.add("");
			NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
			numberPatternSet.add(((DecimalFormat)nf).toPattern());
			nf = NumberFormat.getIntegerInstance(locale);
			numberPatternSet.add(((DecimalFormat)nf).toPattern());
			nf = NumberFormat.getNumberInstance(locale);
			numberPatternSet.add(((DecimalFormat)nf).toPattern());
			nf = NumberFormat.getPercentInstance(locale);
			numberPatternSet.add(((DecimalFormat)nf).toPattern());
			List<String> numberPatterns = new ArrayList<String>(numberPatternSet);
			
			// Constructor arguments in order: display name, language, country, variant, then the
			// date-time, date, time and number pattern lists.
			LocaleDescriptor descriptor = new LocaleDescriptor(
					name,
					locale.getLanguage(),
					locale.getCountry(),
					locale.getVariant(),
					dateTimePatterns,
					datePatterns,
					timePatterns,
					numberPatterns
			);
			
			descriptors.add(descriptor);
		}
		
		Collections.sort(descriptors); // sort locale by name

		// A locale-independent entry with empty language, country and variant and the fixed
		// pattern arrays declared at the top of the class; it is added after sorting, so the sort
		// cannot move it.
		LocaleDescriptor localeDescriptor = new LocaleDescriptor(
				"None", // name, 
				"", // language, 
				"", // country, 
				"", // variant, 
				Arrays.asList(DATE_TIME_PATTERNS), // available datetime patterns, 
				Arrays.asList(DATE_PATTERNS), // available date patterns, 
				Arrays.asList(TIME_PATTERNS), // available time patterns, 
				Arrays.asList(NUMBER_PATTERNS)// available number patterns
		);

		List<LocaleDescriptor> localeDescriptors = new ArrayList<LocaleDescriptor>();
		localeDescriptors.add(localeDescriptor); // always put None first
		localeDescriptors.addAll(descriptors);

		// The cache is assigned only after the whole list is built, so an exception during
		// construction leaves it null and the next call starts again.
		this.localeDescriptors = localeDescriptors;

		return localeDescriptors;
	}

	/**
	 * Supplies a default for an option key without overriding anything already present. When the
	 * key is absent, the persisted getters are run (as in start) and the key is checked again;
	 * only if it is still absent is the given value stored. Example: registering
	 * type_converter.integer.default.value with "0" when nothing is stored puts "0", while
	 * registering it again, or after a stored "5", keeps the existing value. No republish happens
	 * here, so a new default reaches the runtime with the next setter call.
	 */
	public void registerOption(String key, Serializable value) {
		if (!options.containsKey(key)) { // first time key registered
			loadPersistentConfiguration(); // load persisted config and check for key
			if (!options.containsKey(key)) {
				options.put(key, value);
			}
		}
	}

	/**
	 * Exposed over JMX as a read-only attribute, since no annotated setter pairs with it.
	 */
	@ManagedAttribute
	public ConversionConfiguration getConversionConfiguration() {
		// A new configuration object is built on each call. It carries defaultAction, locale, decimal precision and
		// options, and setters call this right after changing state so the published copy reflects
		// that change.
		ConversionConfiguration config = new ConversionConfiguration();
		config.setDefaultAction(this.defaultAction);
		config.setLocale(this.locale);
		// The options map instance itself is passed; this method makes no copy of it.
		config.setOptions(this.options);
		config.setBigDecimalMinimumFractions(this.minimumBigDecimalFractionPlaces);

		return config;
	}

	private void loadPersistentConfiguration() {  
		getDefaultAction();
		getDefaultStringValue();
		getDefaultIntegerValue();
		getDefaultLongValue();
		getDefaultFloatValue();
		getDefaultDoubleValue();
		getDefaultBigDecimalValue();
		getBigDecimalMinimumFractions();
		getDefaultBooleanValue();
		getDefaultDateTimeValue();
		getDefaultDateValue();
		getDefaultTimeValue();
		getDoubleNumberPattern();
		getIntegerNumberPattern();
		getDateTimePattern();
		getDatePattern();
		getTimePattern();
		getLocaleValue();
		getNullActionBoolean();
		getNullActionDates();
		getNullActionNumeric();
		getNullActionString();
	}	

}
