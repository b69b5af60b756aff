/*
 * Converts a dataflow version definition into a StageInterface so the dataflow can be described
 * the same way as a stage: its name, one input port per input, one output port per output and its
 * options. Each port's schema is rebuilt field by field. Field types are converted recursively, so
 * list types and nested schema types become matching metadata types at any depth. Options are
 * copied into new Option objects with their legal values rebuilt, and every method is static and
 * keeps no state.
 */
package com.pb.spectrum.platform.server.config.core.stage.impl;

import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.FieldType;
import com.g1.dcg.stage.metadata.LegalValue;
import com.g1.dcg.stage.metadata.ListFieldType;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.SchemaFieldType;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.dataflow.ConcreteFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOption;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ListFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaFieldTypeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stateless helper whose only public entry is make.
 */
public class DataflowStageInterfaceFactory
{
    /**
     * Builds a stage interface describing the inputs, outputs and options of a dataflow.
     * 
     * @param dataflow the dataflow version to describe
     * @return the stage interface for the dataflow
     */
    public static StageInterface make(DataflowVersionDefinition dataflow)
    {
        // The dataflow must be non-null; the name, ports and options are each read from it
        // independently.
        StageInterface stageInterface = new StageInterface();
        stageInterface.setName(dataflow.getName());        
        stageInterface.setInputPorts(getInputPorts(dataflow));
        stageInterface.setOutputPorts(getOutputPorts(dataflow));  
        stageInterface.setOptions(getOptions(dataflow));
        
        return stageInterface;
    }

    private static ArrayList<Port> getInputPorts(DataflowVersionDefinition dataflow)
    {
        ArrayList<Port> ports = new ArrayList<Port>();
        
        List<DataflowInputDefinition> inputs = dataflow.getInputs();
        // Port order follows the input list order, and the label serves as both name and label, so
        // two inputs with the same label yield two ports with the same name.
        for (DataflowInputDefinition input : inputs) {
            Port port = new Port();            
            port.setName(input.getLabel());
            port.setLabel(input.getLabel());
            port.setSchema(createSchema(input.getSchema()));
            ports.add(port);
        }

        return ports;
    }

    private static ArrayList<Port> getOutputPorts(DataflowVersionDefinition dataflow)
    {
        ArrayList<Port> ports = new ArrayList<Port>();
        
        // Same mapping as the input ports, applied to the dataflow outputs.
        for (DataflowOutputDefinition output : dataflow.getOutputs())
        {
            Port port = new Port();
            port.setName(output.getLabel());
            port.setLabel(output.getLabel());
            port.setSchema(createSchema(output.getSchema()));
            ports.add(port);
        }
        
        return ports;
    }
    
    private static ArrayList<Option> getOptions(DataflowVersionDefinition dataflow)
    {
        ArrayList<Option> options = new ArrayList<Option>();
        // Options come from a Set, so their order in the result follows that set's iteration
        // order.
        Set<DataflowOption> dfOptions = dataflow.getOptions();
        for (DataflowOption dfOption : dfOptions)
        {
        	Option option = dfOption.getOption();
        	// A new Option is built here; only the legal values are rebuilt as new objects, and
        	// every other attribute is assigned from the source option's getters.
        	Option newOption = new Option(option.getName(), option.getType(), option.getLabel(), option.getDescription());
        	newOption.setLegalValues(createLegalValues(option.getLegalValues()));
        	newOption.setMinValue(option.getMinValue());
        	newOption.setMaxValue(option.getMaxValue());
        	newOption.setCategoryId(option.getCategoryId());
        	newOption.setGroupId(option.getGroupId());
        	newOption.setSectionId(option.getSectionId());
        	newOption.setColumn(option.getColumn());
        	newOption.setMultiselect(option.isMultiselect());
        	newOption.setProduct(option.getProduct());
        	newOption.setModule(option.getModule());
        	newOption.setDefaultValue(option.getDefaultValue());
        	newOption.setDependentOption(option.getDependentOption());
        	newOption.setLabelId(option.getLabelId());
        	newOption.setDescriptionId(option.getDescriptionId());
        	options.add(newOption);
        }
        return options;
    }
    

	private static ArrayList<LegalValue> createLegalValues(List<LegalValue> legalValues)
	{
		// A null source list becomes an empty list, so each copied option always receives a
		// non-null legal value list.
		if(legalValues == null)
		{
			return new ArrayList<LegalValue>();
		}		
		ArrayList<LegalValue> newLegalValues = new ArrayList<LegalValue>();
		for (LegalValue legalValue : legalValues)
		{
			// Each entry is rebuilt from its value, label and labelId only.
			newLegalValues.add(new LegalValue(legalValue.getValue(), 
					legalValue.getLabel(), 
					legalValue.getLabelId()));
		}
		return newLegalValues;
	}


    private static Schema createSchema(SchemaDefinition schemaDefinition)
    {
        Schema schema = new Schema();
        schema.setName(schemaDefinition.getName());
               
        // Fields are added in source order, and each type goes through the recursive
        // createFieldType.
        for (FieldDefinition field : schemaDefinition.getFields()) {
            Field newField = new Field();
            newField.setName(field.getName());
            newField.setType(createFieldType(field.getType()));
            schema.addField(newField);
        }
        
        return schema;
    }
    
    /**
     * Same per-field conversion as createSchema, but collected into a plain list for nested schema
     * field types.
     */
    private static ArrayList<Field> createFields(List<FieldDefinition> fields)
    {
        ArrayList<Field> newFields = new ArrayList<Field>();
        for (FieldDefinition field : fields) {
            Field newField = new Field();
            newField.setName(field.getName());
            newField.setType(createFieldType(field.getType()));
            newFields.add(newField);
        }
        return newFields;
    }
    
    private static FieldType createFieldType(FieldTypeDefinition fieldType)
    {
        // Checks run in the order concrete, list, schema. For example, a list of lists of a
        // concrete type becomes ListFieldType(ListFieldType(ConcreteFieldType)).
        if (fieldType instanceof ConcreteFieldTypeDefinition)
        {
            return new ConcreteFieldType(fieldType.getName());
        }
        
        if (fieldType instanceof ListFieldTypeDefinition)
        {
            ListFieldTypeDefinition listFieldType = (ListFieldTypeDefinition) fieldType;
            // Recurses into the element type, so nested lists convert at any depth.
            FieldType newFieldType = createFieldType(listFieldType.getType());
            return new ListFieldType(fieldType.getName(), newFieldType);
        }
        
        if (fieldType instanceof SchemaFieldTypeDefinition)
        {
            SchemaFieldTypeDefinition schemaFieldType = (SchemaFieldTypeDefinition) fieldType;
            // Nested fields go through createFields, which calls back into this method for each
            // field type.
            return new SchemaFieldType(fieldType.getName(), createFields(schemaFieldType.getFields()));
        }
        
        // Any other subtype, or a null type (instanceof is false for null), ends here; a null type
        // gives the message "Unsupported field type:null".
        throw new IllegalArgumentException("Unsupported field type:" + fieldType);
    }
}
