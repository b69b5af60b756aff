/*
 * Holds a description of one locale: its name, language, country and variant, plus the lists of
 * date-time, date, time and number patterns it offers. Every field is final and set once by the
 * constructor. The lists are stored as given, so the descriptor shares them with whoever built it,
 * and each getter hands back that same list. compareTo orders descriptors by name alone.
 */
package com.pb.spectrum.platform.server.config.core.convert;

import java.io.Serializable;
import java.util.List;

/**
 * A locale with the date, time and number patterns it offers; ordered by name.
 */
public class LocaleDescriptor implements Serializable, Comparable<LocaleDescriptor> {

    private final String name;
    private final String language;
    private final String country;
    private final String variant;
    private final List<String> dateTimePatterns;
    private final List<String> datePatterns;
    private final List<String> timePatterns;
    private final List<String> numberPatterns;

    public LocaleDescriptor(String name, String language, String country, String variant,
            List<String> dateTimePatterns, List<String> datePatterns, List<String> timePatterns,
            List<String> numberPatterns) {
        this.name = name;
        this.language = language;
        this.country = country;
        this.variant = variant;
        this.dateTimePatterns = dateTimePatterns;
        this.datePatterns = datePatterns;
        this.timePatterns = timePatterns;
        this.numberPatterns = numberPatterns;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getVariant() {
        return variant;
    }

    public List<String> getDateTimePatterns() {
        return dateTimePatterns;
    }

    public List<String> getDatePatterns() {
        return datePatterns;
    }

    public List<String> getTimePatterns() {
        return timePatterns;
    }

    public List<String> getNumberPatterns() {
        return numberPatterns;
    }

    /**
     * Uses String.compareTo on the names, so the ordering is case-sensitive, and two descriptors
     * with equal names compare as 0 even when their patterns differ. A null name on either side
     * throws NullPointerException.
     */
    @Override
    public int compareTo(LocaleDescriptor other) {
        return name.compareTo(other.name);
    }
}
