/*
 * Describes a stage option: its name, type, label and description are fixed by the constructor,
 * and the remaining display, range and localization settings stay null, 0 or false until their
 * setters are called. isDbResource tells whether the type marks the option as one that names a
 * database resource.
 */
package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.util.List;

/**
 * A stage option. Options of type "databaseresource" name a database resource.
 */
public class Option implements Serializable {
    /**
     * Matched case-sensitively against the type, so a type written "DatabaseResource" does not
     * count as a database resource.
     */
    private static final String DB_RESOURCE_TYPE = "databaseresource";

    private final String name;
    private final String type;
    private final String label;
    private final String description;
    /**
     * Null until set; the setter stores the caller's list itself, so later changes to that list
     * show through getLegalValues.
     */
    private List<LegalValue> legalValues;
    /**
     * Bounds are kept as unparsed text; nothing here compares them with each other or checks them
     * against the type.
     */
    private String minValue;
    private String maxValue;
    private String categoryId;
    private String groupId;
    private String sectionId;
    /**
     * Zero when never set.
     */
    private int column;
    private boolean multiselect;
    private String product;
    private String module;
    private String defaultValue;
    private String dependentOption;
    /**
     * Null unless set, unlike label and description, which the constructor fixes.
     */
    private String labelId;
    private String descriptionId;

    /**
     * None of the four arguments is checked; a null name or type is stored as given.
     */
    public Option(String name, String type, String label, String description) {
        this.name = name;
        this.type = type;
        this.label = label;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * With the constant as receiver, a null type yields false instead of a NullPointerException.
     */
    public boolean isDbResource() {
        return DB_RESOURCE_TYPE.equals(type);
    }

    public List<LegalValue> getLegalValues() {
        return legalValues;
    }

    /**
     * Accepts null and keeps no copy of the list.
     */
    public void setLegalValues(List<LegalValue> legalValues) {
        this.legalValues = legalValues;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public boolean isMultiselect() {
        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDependentOption() {
        return dependentOption;
    }

    public void setDependentOption(String dependentOption) {
        this.dependentOption = dependentOption;
    }

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public void setDescriptionId(String descriptionId) {
        this.descriptionId = descriptionId;
    }
}
