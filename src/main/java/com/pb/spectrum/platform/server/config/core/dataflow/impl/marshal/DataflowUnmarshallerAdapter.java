/*
 * Parses dataflow XML into an ImportedDataflow by walking the DOM by hand. Each unmarshal call
 * builds a fresh Reading, which holds the variable map and two caches of channels and stages keyed
 * by ref. Through these caches, a port or report input that names a ref gets the same object that
 * the element with that ref fills in. Attributes are read through value, which applies variable
 * substitution, and stage option text is substituted too. Nested child dataflows are read
 * recursively with the same Reading, so refs are shared across nesting levels.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal;

import com.g1.cdq.util.XMLUtil;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingFieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ConcreteFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportConfiguration;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ListFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a dataflow from the XML form that ImportDataflowDefinitionMarshaller writes. Every
 * ${name} in a value is replaced by the given variable of that name (unknown names stay).
 */
public class DataflowUnmarshallerAdapter {

    /**
     * Group 1 captures the text between ${ and the first }, so ${a}b} yields the name a. An empty
     * ${} does not match and is left as plain text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * The byte form passes an empty variable map, so every ${name} in the XML survives unchanged.
     */
    public ImportedDataflow unmarshal(byte[] xml) throws Exception {
        return new Reading(Collections.<String, String>emptyMap())
                .read(XMLUtil.createDocument(new ByteArrayInputStream(xml)));
    }

    /**
     * @param variables values for the ${name} references in the XML
     */
    public ImportedDataflow unmarshal(String xml, Map<String, String> variables) throws Exception {
        // A null map is swapped for an empty one so that resolve can call variables.get without a
        // null check. Because each call gets a new Reading, refs from one document never reach
        // another.
        return new Reading(variables == null ? Collections.<String, String>emptyMap() : variables)
                .read(XMLUtil.createDocument(xml));
    }

    /** One reading: the variables and the channels and stages met so far, by ref. */
    private static class Reading {
        private final Map<String, String> variables;
        /**
         * Keyed by the ref attribute and filled lazily by channel(), so a port citing a ref and
         * the channel element with that ref end up holding one instance.
         */
        private final Map<String, DataflowChannelDefinition> channels = new HashMap<String, DataflowChannelDefinition>();
        /**
         * The same lazy cache for stages: report inputs and stage elements with an equal ref share
         * one DataflowStageDefinition.
         */
        private final Map<String, DataflowStageDefinition> stages = new HashMap<String, DataflowStageDefinition>();

        Reading(Map<String, String> variables) {
            this.variables = variables;
        }

        /**
         * Rejects any root other than <dataflow>. The exposed flag is read from the root, and when
         * the attribute is missing Boolean.parseBoolean(null) gives false.
         */
        ImportedDataflow read(Document document) {
            Element root = document.getDocumentElement();
            if (!"dataflow".equals(root.getNodeName())) {
                throw new IllegalArgumentException("Not a dataflow: root element <" + root.getNodeName() + ">");
            }
            ImportedDataflow importedDataflow = new ImportedDataflow();
            importedDataflow.setDataflow(readDataflow(root));
            importedDataflow.setExposed(Boolean.parseBoolean(value(root, "exposed")));
            return importedDataflow;
        }

        /**
         * Reads one dataflow element, both for the document root and for each nested
         * childDataflow. Each section is found by wrapper name, so the order of the wrappers in
         * the XML does not matter. The code always reads channels before stages, and stages before
         * reports, inputs, outputs and options.
         */
        private DataflowVersionDefinition readDataflow(Element element) {
            DataflowVersionDefinition dataflow = new DataflowVersionDefinition();
            dataflow.setName(value(element, "name"));
            // The type attribute is optional. When present it must match a DataflowType constant
            // exactly, otherwise valueOf throws IllegalArgumentException.
            if (value(element, "type") != null) {
                dataflow.setType(DataflowType.valueOf(value(element, "type")));
            }
            dataflow.setVendor(value(element, "vendor"));
            dataflow.setVersion(value(element, "version"));
            dataflow.setCreatedBy(value(element, "createdBy"));
            // Dates are kept in the XML as epoch milliseconds and converted by date().
            dataflow.setCreatedDate(date(value(element, "createdDate")));
            dataflow.setLastModifiedBy(value(element, "lastModifiedBy"));
            dataflow.setLastModifiedDate(date(value(element, "lastModifiedDate")));
            // With several reportConfiguration children, each one replaces the previous
            // configuration, so only the last survives.
            for (Element configuration : children(element, "reportConfiguration")) {
                dataflow.setReportConfiguration(new DataflowReportConfiguration());
                dataflow.getReportConfiguration().setDataflowDefinitionId(value(configuration, "dataflowDefinitionId"));
            }
            for (Element channel : grandchildren(element, "channels", "channel")) {
                dataflow.getChannels().add(readChannel(channel));
            }
            for (Element stage : grandchildren(element, "stages", "stage")) {
                dataflow.getStages().add(readStage(stage));
            }
            for (Element reportElement : grandchildren(element, "reports", "report")) {
                DataflowReportDefinition report = new DataflowReportDefinition();
                report.setLabel(value(reportElement, "label"));
                report.setTablespaceId(value(reportElement, "tablespaceId"));
                report.setReportTemplateName(value(reportElement, "reportTemplateName"));
                for (Element inputElement : children(reportElement, "reportInput")) {
                    DataflowReportInputDefinition input = new DataflowReportInputDefinition();
                    // DOM getAttribute returns an empty string when the attribute is missing, and
                    // stage() turns that into null.
                    input.setDataflowStageDefinition(stage(inputElement.getAttribute("stage")));
                    report.getReportInputs().add(input);
                }
                dataflow.getReports().add(report);
            }
            for (Element inputElement : grandchildren(element, "inputs", "input")) {
                DataflowInputDefinition input = new DataflowInputDefinition();
                input.setLabel(value(inputElement, "label"));
                input.setSchema(readSchema(inputElement));
                dataflow.getInputs().add(input);
            }
            for (Element outputElement : grandchildren(element, "outputs", "output")) {
                DataflowOutputDefinition output = new DataflowOutputDefinition();
                output.setLabel(value(outputElement, "label"));
                output.setSchema(readSchema(outputElement));
                dataflow.getOutputs().add(output);
            }
            // Each dataflowOption takes its inner option element. With several option children the
            // last one wins, and with none the DataflowOption is added without an option.
            for (Element optionElement : grandchildren(element, "dataflowOptions", "dataflowOption")) {
                DataflowOption option = new DataflowOption();
                for (Element child : children(optionElement, "option")) {
                    option.setOption(readOption(child));
                }
                dataflow.getOptions().add(option);
            }
            return dataflow;
        }

        /**
         * Fills the shared channel of this ref with field transformers, in document order. A
         * columnMapping child carries its mappings, a fieldTransformer child adds an empty
         * FieldTransformerDefinition, and any other child is ignored.
         */
        private DataflowChannelDefinition readChannel(Element element) {
            DataflowChannelDefinition channel = channel(element.getAttribute("ref"));
            for (Element child : children(element, null)) {
                if ("columnMapping".equals(child.getNodeName())) {
                    ColumnMappingFieldTransformerDefinition transformer = new ColumnMappingFieldTransformerDefinition();
                    for (Element mappingElement : children(child, "mapping")) {
                        ColumnMappingDefinition mapping = new ColumnMappingDefinition();
                        mapping.setOriginalName(value(mappingElement, "originalName"));
                        mapping.setNewName(value(mappingElement, "newName"));
                        transformer.getColumnMappingDefinitions().add(mapping);
                    }
                    channel.getFieldTransformers().add(transformer);
                } else if ("fieldTransformer".equals(child.getNodeName())) {
                    channel.getFieldTransformers().add(new FieldTransformerDefinition());
                }
            }
            return channel;
        }

        /**
         * Gets or creates the stage of this ref, so report inputs citing the same ref point at the
         * object filled here.
         */
        private DataflowStageDefinition readStage(Element element) {
            DataflowStageDefinition stage = stage(element.getAttribute("ref"));
            stage.setStageName(value(element, "stageName"));
            stage.setLabel(value(element, "label"));
            stage.setServerId(value(element, "serverId"));
            stage.setDataflowLabel(value(element, "dataflowLabel"));
            stage.setTablespaceId(value(element, "tablespaceId"));
            for (Element option : grandchildren(element, "options", "option")) {
                // The option name comes from an attribute and the value from the element text,
                // with variables resolved. null="true" stores a Java null, which stays distinct
                // from empty text. A repeated name overwrites the earlier entry.
                stage.getOptions().put(value(option, "name"),
                        "true".equals(option.getAttribute("null")) ? null : resolve(option.getTextContent()));
            }
            for (Element portElement : children(element, "inputPort")) {
                DataflowInputPortDefinition port = new DataflowInputPortDefinition();
                port.setPortName(value(portElement, "name"));
                // The channel ref is read directly with XMLUtil.getAttribute rather than value(),
                // so ${...} in it is not substituted. A missing ref goes through channel(null) and
                // leaves the port without a channel.
                port.setChannel(channel(XMLUtil.getAttribute(portElement, "channel")));
                stage.getInputPorts().add(port);
            }
            for (Element portElement : children(element, "outputPort")) {
                DataflowOutputPortDefinition port = new DataflowOutputPortDefinition();
                port.setPortName(value(portElement, "name"));
                port.setChannel(channel(XMLUtil.getAttribute(portElement, "channel")));
                stage.getOutputPorts().add(port);
            }
            // Only the last nested dataflow is kept. It is parsed with this same Reading, so its
            // channel and stage refs share the caches with the parent.
            for (Element child : grandchildren(element, "childDataflow", "dataflow")) {
                stage.setChildDataflowVersionDefinition(readDataflow(child));
            }
            return stage;
        }

        /**
         * Returns the first schema child and ignores any later ones; returns null when there is
         * none.
         */
        private SchemaDefinition readSchema(Element parent) {
            for (Element element : children(parent, "schema")) {
                SchemaDefinition schema = new SchemaDefinition();
                schema.setName(value(element, "name"));
                schema.setFields(readFields(element));
                return schema;
            }
            return null;
        }

        /**
         * Returns an empty list, not null, when there are no field children. Fields nested in a
         * schemaType come back through here by way of readType.
         */
        private List<FieldDefinition> readFields(Element parent) {
            List<FieldDefinition> fields = new ArrayList<FieldDefinition>();
            for (Element element : children(parent, "field")) {
                FieldDefinition field = new FieldDefinition();
                field.setName(value(element, "name"));
                field.setType(readType(element));
                fields.add(field);
            }
            return fields;
        }

        /** The type element below the parent; null when it has none. */
        private FieldTypeDefinition readType(Element parent) {
            // Scans the children in order and returns the first recognised type element, skipping
            // any others. A listType recurses for its element type and a schemaType for its
            // fields. For example, <listType name="L"><concreteType name="string"/></listType>
            // gives a list type named L whose element is a concrete type named string.
            for (Element element : children(parent, null)) {
                FieldTypeDefinition type;
                if ("listType".equals(element.getNodeName())) {
                    type = new ListFieldTypeDefinition();
                    ((ListFieldTypeDefinition) type).setType(readType(element));
                } else if ("schemaType".equals(element.getNodeName())) {
                    type = new SchemaFieldTypeDefinition();
                    ((SchemaFieldTypeDefinition) type).setFields(readFields(element));
                } else if ("concreteType".equals(element.getNodeName())) {
                    type = new ConcreteFieldTypeDefinition();
                } else {
                    continue;
                }
                type.setName(value(element, "name"));
                return type;
            }
            return null;
        }

        /**
         * Builds a stage metadata Option; every attribute goes through value(), so variables
         * resolve in option metadata too.
         */
        private Option readOption(Element element) {
            Option option = new Option(value(element, "name"), value(element, "type"), value(element, "label"),
                    value(element, "description"));
            option.setMinValue(value(element, "minValue"));
            option.setMaxValue(value(element, "maxValue"));
            option.setCategoryId(value(element, "categoryId"));
            option.setGroupId(value(element, "groupId"));
            option.setSectionId(value(element, "sectionId"));
            // The column value is trimmed before parsing, so " 3 " becomes 3. Non-numeric text
            // throws NumberFormatException.
            if (value(element, "column") != null) {
                option.setColumn(Integer.parseInt(value(element, "column").trim()));
            }
            // A missing multiselect attribute reads as false.
            option.setMultiselect(Boolean.parseBoolean(value(element, "multiselect")));
            option.setProduct(value(element, "product"));
            option.setModule(value(element, "module"));
            option.setDefaultValue(value(element, "defaultValue"));
            option.setDependentOption(value(element, "dependentOption"));
            option.setLabelId(value(element, "labelId"));
            option.setDescriptionId(value(element, "descriptionId"));
            // Each legalValues element starts a fresh list, so when there are several, only the
            // last one's values remain.
            for (Element legalValues : children(element, "legalValues")) {
                option.setLegalValues(new ArrayList<LegalValue>());
                for (Element legalValue : children(legalValues, "legalValue")) {
                    option.getLegalValues().add(new LegalValue(value(legalValue, "value"), value(legalValue, "label"),
                            value(legalValue, "labelId")));
                }
            }
            return option;
        }

        /** The channel of the ref, made on first sight: ports may name it before or after it is read. */
        private DataflowChannelDefinition channel(String ref) {
            // A null ref gives no channel and leaves the cache untouched.
            if (ref == null) {
                return null;
            }
            DataflowChannelDefinition channel = channels.get(ref);
            if (channel == null) {
                channel = new DataflowChannelDefinition();
                channels.put(ref, channel);
            }
            return channel;
        }

        /** The stage of the ref, made on first sight, as report inputs refer to stages. */
        private DataflowStageDefinition stage(String ref) {
            // An empty ref counts as none too, since DOM getAttribute returns an empty string for
            // a missing attribute.
            if (ref == null || ref.isEmpty()) {
                return null;
            }
            DataflowStageDefinition stage = stages.get(ref);
            if (stage == null) {
                stage = new DataflowStageDefinition();
                stages.put(ref, stage);
            }
            return stage;
        }

        /** The attribute with the variables replaced, or null when the element has none. */
        private String value(Element element, String attribute) {
            return resolve(XMLUtil.getAttribute(element, attribute));
        }

        /**
         * Returns the input untouched when it contains no ${, so the regex runs only when needed.
         * Otherwise each match is replaced by its variable, or by the match text itself when the
         * variable is unknown. With variables {host=db1}, "${host}:${port}" becomes "db1:${port}".
         * quoteReplacement keeps any $ or \ in a value literal.
         */
        private String resolve(String value) {
            if (value == null || value.indexOf("${") < 0) {
                return value;
            }
            Matcher matcher = VARIABLE.matcher(value);
            StringBuffer resolved = new StringBuffer();
            while (matcher.find()) {
                String replacement = variables.get(matcher.group(1));
                matcher.appendReplacement(resolved,
                        Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
            }
            matcher.appendTail(resolved);
            return resolved.toString();
        }

        /**
         * Parses epoch milliseconds after trimming, so "0" gives the epoch start. A null string
         * gives null, and non-numeric text throws NumberFormatException.
         */
        private static Date date(String time) {
            return time == null ? null : new Date(Long.parseLong(time.trim()));
        }

        /** The child elements of the given name, or all child elements for a null name. */
        private static List<Element> children(Element parent, String name) {
            List<Element> children = new ArrayList<Element>();
            // Walks direct children only, in document order, skipping text, comments and other
            // non-element nodes; deeper descendants are never returned.
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                    children.add((Element) node);
                }
            }
            return children;
        }

        /**
         * Flattens the named children of every childName wrapper, so two <stages> wrappers are
         * merged in document order. A missing wrapper gives an empty list.
         */
        private static List<Element> grandchildren(Element parent, String childName, String name) {
            List<Element> grandchildren = new ArrayList<Element>();
            for (Element child : children(parent, childName)) {
                grandchildren.addAll(children(child, name));
            }
            return grandchildren;
        }
    }
}
