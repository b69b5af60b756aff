package com.g1.dcg.stage.type;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * The server's conversion settings as the runtime's converters read them: the action on failure,
 * the locale, the minimum fraction digits of decimals, and the options (patterns, default values
 * and null actions per type).
 */
public class ConversionConfiguration implements Serializable {

    private FailedTransformationAction defaultAction;
    private Locale locale;
    private int bigDecimalMinimumFractions;
    private Map<String, Serializable> options;

    public FailedTransformationAction getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(FailedTransformationAction defaultAction) {
        this.defaultAction = defaultAction;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public int getBigDecimalMinimumFractions() {
        return bigDecimalMinimumFractions;
    }

    public void setBigDecimalMinimumFractions(int bigDecimalMinimumFractions) {
        this.bigDecimalMinimumFractions = bigDecimalMinimumFractions;
    }

    public Map<String, Serializable> getOptions() {
        return options;
    }

    public void setOptions(Map<String, Serializable> options) {
        this.options = options;
    }
}
