/*
 * Keeps two pieces of monitor configuration: an integer bitmask saying which monitors are on, and
 * a set of included flow names that is persisted as a single "|"-joined string. The string and the
 * set are kept in step. Setting the string re-parses it into the set through updateIncludedFlows.
 * Setting the set rebuilds the string through updateIncludedFlowString, which calls
 * setIncludedFlowString and so parses it again. Changing the flow set also switches the StageUsage
 * bit: a non-empty set turns it on and an empty set turns it off. A separate boolean records
 * whether preview tracking is on.
 */
package com.pb.spectrum.platform.server.config.core.monitors.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;
import com.pb.spectrum.platform.server.config.core.monitors.MonitorConfigurationManager;

import java.util.HashSet;
import java.util.Set;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=MonitorConfigurationManager", description = "Configuration for enabling/disabling monitors")
@PersistentManager(persistName = "monitorConfiguration")
public class MonitorConfigurationManagerImpl implements MonitorConfigurationManager {

	private static final String FLOW_NAME_DELIMITER = "|";
	
	/**
	 * Each monitor owns the bit given by its getValue, which updateMonitorStatus ORs in or masks
	 * out; the value starts at zero, so no bits are set.
	 */
	private int monitorStatus = 0; 
	private boolean previewTrackingEnabled = false;
	/**
	 * Derived from includedFlowString and replaced as a whole on every update, never changed in
	 * place.
	 */
	private Set<String> includedFlows;
	private String includedFlowString;
	
	/**
	 * Rebuilds the flow set from the persisted string. Until this or a flow setter runs
	 * includedFlows is null, so getIncludedFlowNames and flowUnexposed would throw
	 * NullPointerException.
	 */
	public void start() {
		updateIncludedFlows();
    }
		
	@PersistentAttribute
    @DistributedMethod
	public void setMonitorStatus(int value) {
		this.monitorStatus = value;
	}
	
	@PersistentAttribute
	@ManagedAttribute(description = "Numeric bitwise status of enabled monitors")
	public int getMonitorStatus() { 
		return this.monitorStatus; 
	}
	
	@PersistentAttribute
	@ManagedAttribute(description = "Return enabled jobs/services")
	public String getIncludedFlowString() {
		return this.includedFlowString;
	}
			
	@PersistentAttribute
    @DistributedMethod
	public void setIncludedFlowString(String value) {
		this.includedFlowString = value;
		// This is also how a persisted string gets back into the set, since the persistence
		// framework calls this setter.
		updateIncludedFlows();
	}
		
	public void setIncludedFlowNames(Set<String> flows) {		
		// The new set replaces the old one even when flows is null, so a null argument clears the
		// flows and leaves the StageUsage bit unchanged.
		includedFlows = new HashSet<String>();		
		if (flows != null) {
			includedFlows.addAll(flows);
			// The "*" wildcard is dropped once real names are present: {"*", "A"} becomes {"A"},
			// while {"*"} on its own is kept.
			if (includedFlows.size() > 1) {
				includedFlows.remove("*");
			}
			if (includedFlows.size() > 0) {
				enableFlowMonitors(true);
			} else {
				enableFlowMonitors(false);
			}
		}
		// Rebuilding the string parses it again, so afterwards the set holds only trimmed,
		// non-blank names.
		updateIncludedFlowString();
	}
	
	public Set<String> getIncludedFlowNames() {
		// Returns a copy, so callers can edit it without changing stored state.
		return new HashSet<String>(includedFlows);
	}
		
	@ManagedOperation(description = "Enable/disable specified monitor")
	@ManagedOperationParameters ({
		@ManagedOperationParameter(name = "monitorName", description = "String name of monitor (StageUsage, ServiceRequest)"),
		@ManagedOperationParameter(name = "enabled", description = "true to enable, false to disable")
	})
	public void setEnabled(String monitorName, boolean enabled) {			
		setEnabled(MonitorType.valueOf(monitorName), enabled);
		// Only StageUsage resets the flow list. Enabling gives {"*"} and turns StageUsage on;
		// disabling empties it and turns StageUsage off.
		if (MonitorType.valueOf(monitorName) != MonitorType.StageUsage) {
			return;
		}
		Set<String> includedNames = new HashSet<String>();
		if (enabled) {
			includedNames.add("*");
		}
		setIncludedFlowNames(includedNames);
	}	
	
	@ManagedOperation(description = "Get status of specified monitor")
	@ManagedOperationParameters ({
		@ManagedOperationParameter(name = "monitorName", description = "String name of monitor (StageUsage, ServiceRequest)"),
	})
	public boolean isEnabled(String monitorName) {		
		return isEnabled(MonitorType.valueOf(monitorName));
	}
	
	@ManagedAttribute(description = "Determine if monitoring for preview/inspection is enabled")
	@PersistentAttribute
	public boolean getPreviewTrackingEnabled() { 
		return previewTrackingEnabled; 
	}
	
	@ManagedAttribute(description = "Enable/Disable monitoring for preview/inspection")
	@PersistentAttribute
    @DistributedMethod
	public void setPreviewTrackingEnabled(boolean isEnabled) {
		this.previewTrackingEnabled = isEnabled;
	}
	
	@Override
	public boolean isEnabled(MonitorType monitor) { 
		return MonitorType.isSet(monitor, getMonitorStatus()); 
	}
	
	@Override
	public void setEnabled(MonitorType monitor, boolean enabled) { 
		updateMonitorStatus(monitor, enabled); 
	}
	
	@ManagedAttribute(description = "Return enabled monitors")
	public Set<MonitorType> getEnabledMonitors() { 
		return MonitorType.valueOf(getMonitorStatus());
	}		
	
	// Removes the given flow from the monitored flows
	public void flowUnexposed(String flowName) {
		// Works on a copy and stores it through setIncludedFlowNames, so removing the last flow
		// turns StageUsage off; an absent name still causes the string to be rewritten.
		Set<String> localNames = getIncludedFlowNames();		
		localNames.remove(flowName);
		setIncludedFlowNames(localNames);
	}

	private void enableFlowMonitors(boolean enabled) {
		setEnabled(MonitorType.StageUsage, enabled);
	}
	
	private void updateMonitorStatus(MonitorType monitorType, boolean enabled) {
		int localMonitorStatus = getMonitorStatus();
		if (enabled) {
			setMonitorStatus(localMonitorStatus | monitorType.getValue());
		} else {
			setMonitorStatus(localMonitorStatus & ~monitorType.getValue());
		}
	}
	
	private void updateIncludedFlows() {
		String localFlowString = getIncludedFlowString();
		String[] tokens;
		if (localFlowString != null) {
			// Example: " A | B||" splits into " A ", " B " and an empty token (split drops only
			// trailing empties), which gives {"A", "B"} after trimming and filtering.
			tokens = localFlowString.split("[" + FLOW_NAME_DELIMITER + "]");
		} else {
			tokens = new String[0];
		}
		
		Set<String> localNames = new HashSet<String>();		
		// Blank tokens are skipped, and repeated names collapse into one entry.
		for (String token : tokens) {
			String trimmed = token.trim();
			if (trimmed.length() > 0) {
				localNames.add(trimmed);
			}
		}
		
		includedFlows = localNames;
	}
	
	private void updateIncludedFlowString() {
		StringBuilder builder = new StringBuilder();
		boolean appendDelimiter = false;		
		// The order of a HashSet is not fixed, so names can come out in any order; a blank name
		// still adds a delimiter, which the parse later discards.
		for (String flowName : getIncludedFlowNames()) {
			if (appendDelimiter) {
				builder.append(FLOW_NAME_DELIMITER);
			}
			String trimmed = flowName.trim(); 
			if (trimmed.length() > 0) {
				builder.append(trimmed);				
			}	
			appendDelimiter = true;
		}
		setIncludedFlowString(builder.toString());
	}
	
}
