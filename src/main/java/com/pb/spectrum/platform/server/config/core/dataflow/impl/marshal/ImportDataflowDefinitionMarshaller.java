/*
 * Turns an imported dataflow into an XML string by walking its definition depth first. marshall
 * resets the ref table and calls addDataflow. addDataflow writes the header attributes, then the
 * channels, stages, reports, inputs, outputs and options, in that fixed order. addStage calls
 * addDataflow again for a child dataflow, so nested flows share one ref table and one numbering.
 * Null values are left out as missing attributes, except stage option values, which are marked as
 * null.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.marshal;

import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.AbstractMarshaller;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingFieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ListFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.ImportedDataflow;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a dataflow in its XML form, without an XML declaration; DataflowUnmarshallerAdapter
 * reads it back. Channels and stages are written once and referred to by a "ref" (ports name
 * their channel, report inputs their stage). Ids of versions, stages and reports are not
 * written: the store gives new ones.
 */
public class ImportDataflowDefinitionMarshaller extends AbstractMarshaller {

    /**
     * Keyed by object identity, not equals: two channels that compare equal still get separate
     * refs, and the same object met again maps back to the ref it got first. It lives on the
     * instance, so every marshall call on it shares this map until the next clear.
     */
    private final Map<Object, String> refs = new IdentityHashMap<Object, String>();

    public String marshall(ImportedDataflow importedDataflow) throws Exception {
        // Clearing first keeps refs from an earlier call out of this document, so numbering starts
        // at 0 each time.
        refs.clear();
        Document document = XMLUtil.createDocument();
        Element root = addDataflow(document, importedDataflow.getDataflow());
        // Set on the root only after addDataflow returns, so only the outermost dataflow element
        // carries exposed; child dataflows written by addStage never do.
        root.setAttribute("exposed", String.valueOf(importedDataflow.isExposed()));
        return XMLUtil.asXML(document);
    }

    private Element addDataflow(Node parent, DataflowDefinition dataflow) {
        Element element = addElement(parent, "dataflow");
        attribute(element, "name", dataflow.getName());
        // The enum constant's name() is written, and a null type leaves the attribute out.
        attribute(element, "type", dataflow.getType() == null ? null : dataflow.getType().name());
        attribute(element, "vendor", dataflow.getVendor());
        attribute(element, "version", dataflow.getVersion());
        attribute(element, "createdBy", dataflow.getCreatedBy());
        // Dates go through time and become epoch milliseconds, not formatted text.
        attribute(element, "createdDate", time(dataflow.getCreatedDate()));
        attribute(element, "lastModifiedBy", dataflow.getLastModifiedBy());
        attribute(element, "lastModifiedDate", time(dataflow.getLastModifiedDate()));
        if (dataflow.getReportConfiguration() != null) {
            // Only present when the dataflow has a report configuration; otherwise no
            // reportConfiguration element is written at all.
            attribute(addElement(element, "reportConfiguration"), "dataflowDefinitionId",
                    dataflow.getReportConfiguration().getDataflowDefinitionId());
        }
        // Channels are written before stages, so a port naming a listed channel finds the ref
        // already given here instead of numbering it on the spot.
        Element channels = addElement(element, "channels");
        for (DataflowChannelDefinition channel : dataflow.getChannels()) {
            addChannel(channels, channel);
        }
        Element stages = addElement(element, "stages");
        for (DataflowStageDefinition stage : dataflow.getStages()) {
            addStage(stages, stage);
        }
        // Reports come after stages, so a report input pointing at a stage of this dataflow reuses
        // that stage's s-ref.
        Element reports = addElement(element, "reports");
        for (DataflowReportDefinition report : dataflow.getReports()) {
            Element reportElement = addElement(reports, "report");
            attribute(reportElement, "label", report.getLabel());
            attribute(reportElement, "tablespaceId", report.getTablespaceId());
            attribute(reportElement, "reportTemplateName", report.getReportTemplateName());
            for (DataflowReportInputDefinition input : report.getReportInputs()) {
                // A stage not met before gets a new s-ref here with no stage element behind it,
                // and a null stage writes no attribute.
                attribute(addElement(reportElement, "reportInput"), "stage", ref(input.getDataflowStageDefinition(), "s"));
            }
        }
        Element inputs = addElement(element, "inputs");
        for (DataflowInputDefinition input : dataflow.getInputs()) {
            // The label is always attempted; the schema element only appears when the input has a
            // schema.
            addSchema(addElement(inputs, "input"), input.getLabel(), input.getSchema());
        }
        Element outputs = addElement(element, "outputs");
        for (DataflowOutputDefinition output : dataflow.getOutputs()) {
            addSchema(addElement(outputs, "output"), output.getLabel(), output.getSchema());
        }
        Element options = addElement(element, "dataflowOptions");
        for (DataflowOption option : dataflow.getOptions()) {
            // addOption returns early on a null option, which leaves an empty dataflowOption
            // element in place.
            addOption(addElement(options, "dataflowOption"), option.getOption());
        }
        return element;
    }

    /**
     * Each transformer becomes one child element, in list order. Column mapping transformers keep
     * their mappings; any other kind is written as an empty fieldTransformer element with no
     * attributes.
     */
    private void addChannel(Element parent, DataflowChannelDefinition channel) {
        Element element = addElement(parent, "channel");
        // setAttribute is used directly because ref never returns null for a non-null channel.
        element.setAttribute("ref", ref(channel, "c"));
        for (FieldTransformerDefinition transformer : channel.getFieldTransformers()) {
            if (transformer instanceof ColumnMappingFieldTransformerDefinition) {
                Element mappings = addElement(element, "columnMapping");
                for (ColumnMappingDefinition mapping
                        : ((ColumnMappingFieldTransformerDefinition) transformer).getColumnMappingDefinitions()) {
                    Element mappingElement = addElement(mappings, "mapping");
                    attribute(mappingElement, "originalName", mapping.getOriginalName());
                    attribute(mappingElement, "newName", mapping.getNewName());
                }
            } else {
                addElement(element, "fieldTransformer");
            }
        }
    }

    private void addStage(Element parent, DataflowStageDefinition stage) {
        Element element = addElement(parent, "stage");
        element.setAttribute("ref", ref(stage, "s"));
        attribute(element, "stageName", stage.getStageName());
        attribute(element, "label", stage.getLabel());
        attribute(element, "serverId", stage.getServerId());
        attribute(element, "dataflowLabel", stage.getDataflowLabel());
        attribute(element, "tablespaceId", stage.getTablespaceId());
        Element options = addElement(element, "options");
        for (Map.Entry<String, String> option : stage.getOptions().entrySet()) {
            // The option value is handed to the superclass addElement along with the element name;
            // the key goes in the name attribute.
            Element optionElement = addElement(options, "option", option.getValue());
            optionElement.setAttribute("name", option.getKey());
            // Marks a null value explicitly, so it is distinguishable from an empty value in the
            // output.
            if (option.getValue() == null) {
                optionElement.setAttribute("null", "true");
            }
        }
        for (DataflowInputPortDefinition port : stage.getInputPorts()) {
            Element portElement = addElement(element, "inputPort");
            attribute(portElement, "name", port.getPortName());
            // A null channel leaves the attribute out. A channel missing from the dataflow's
            // channel list gets a fresh c-ref here.
            attribute(portElement, "channel", ref(port.getChannel(), "c"));
        }
        for (DataflowOutputPortDefinition port : stage.getOutputPorts()) {
            Element portElement = addElement(element, "outputPort");
            attribute(portElement, "name", port.getPortName());
            attribute(portElement, "channel", ref(port.getChannel(), "c"));
        }
        if (stage.getChildDataflowVersionDefinition() != null) {
            // The child is written by the same addDataflow and shares refs, so its numbering
            // continues the parent's. With parent channels c0 and c1 and a first stage s2 that has
            // a child, the child's first channel is c3.
            addDataflow(addElement(element, "childDataflow"), stage.getChildDataflowVersionDefinition());
        }
    }

    private void addSchema(Element element, String label, SchemaDefinition schema) {
        attribute(element, "label", label);
        // A null schema writes only the label.
        if (schema != null) {
            Element schemaElement = addElement(element, "schema");
            attribute(schemaElement, "name", schema.getName());
            addFields(schemaElement, schema.getFields());
        }
    }

    private void addFields(Element parent, List<FieldDefinition> fields) {
        for (FieldDefinition field : fields) {
            Element element = addElement(parent, "field");
            attribute(element, "name", field.getName());
            addType(element, field.getType());
        }
    }

    /**
     * Recursive. A list type nests its element type inside listType, so a list of lists nests
     * twice. A schema type nests its fields, whose types recurse again. Any other non-null type
     * becomes a concreteType holding just its name, and a null type writes nothing.
     */
    private void addType(Element parent, FieldTypeDefinition type) {
        if (type instanceof ListFieldTypeDefinition) {
            Element element = addElement(parent, "listType");
            attribute(element, "name", type.getName());
            addType(element, ((ListFieldTypeDefinition) type).getType());
        } else if (type instanceof SchemaFieldTypeDefinition) {
            Element element = addElement(parent, "schemaType");
            attribute(element, "name", type.getName());
            addFields(element, ((SchemaFieldTypeDefinition) type).getFields());
        } else if (type != null) {
            attribute(addElement(parent, "concreteType"), "name", type.getName());
        }
    }

    private void addOption(Element parent, Option option) {
        if (option == null) {
            return;
        }
        Element element = addElement(parent, "option");
        attribute(element, "name", option.getName());
        attribute(element, "type", option.getType());
        attribute(element, "label", option.getLabel());
        attribute(element, "description", option.getDescription());
        attribute(element, "minValue", option.getMinValue());
        attribute(element, "maxValue", option.getMaxValue());
        attribute(element, "categoryId", option.getCategoryId());
        attribute(element, "groupId", option.getGroupId());
        attribute(element, "sectionId", option.getSectionId());
        // String.valueOf never returns null here, so column and multiselect are always written,
        // unlike the other option attributes.
        attribute(element, "column", String.valueOf(option.getColumn()));
        attribute(element, "multiselect", String.valueOf(option.isMultiselect()));
        attribute(element, "product", option.getProduct());
        attribute(element, "module", option.getModule());
        attribute(element, "defaultValue", option.getDefaultValue());
        attribute(element, "dependentOption", option.getDependentOption());
        attribute(element, "labelId", option.getLabelId());
        attribute(element, "descriptionId", option.getDescriptionId());
        // A non-null but empty list still writes an empty legalValues element; a null list writes
        // none.
        if (option.getLegalValues() != null) {
            Element legalValues = addElement(element, "legalValues");
            for (LegalValue legalValue : option.getLegalValues()) {
                Element legalValueElement = addElement(legalValues, "legalValue");
                attribute(legalValueElement, "value", legalValue.getValue());
                attribute(legalValueElement, "label", legalValue.getLabel());
                attribute(legalValueElement, "labelId", legalValue.getLabelId());
            }
        }
    }

    /** The ref of a channel or stage, given on first sight; null for null. */
    private String ref(Object object, String prefix) {
        if (object == null) {
            return null;
        }
        String ref = refs.get(object);
        if (ref == null) {
            // The suffix is refs.size(), shared by both prefixes, so it counts every object seen
            // so far. With two channels and one stage the refs are c0, c1, s2. Since the map only
            // grows between clears, no two refs repeat.
            ref = prefix + refs.size();
            refs.put(object, ref);
        }
        return ref;
    }

    /** A null value writes no attribute. */
    private static void attribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    private static String time(Date date) {
        // Epoch milliseconds as decimal text, e.g. one second after the epoch gives "1000"; a null
        // date yields null, which attribute then skips.
        return date == null ? null : String.valueOf(date.getTime());
    }
}
