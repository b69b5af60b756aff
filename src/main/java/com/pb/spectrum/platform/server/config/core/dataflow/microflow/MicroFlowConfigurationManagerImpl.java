/*
 * Holds two microflow runner settings: a runner multiplier, and whether a job fails on a microflow
 * exception. Both are exposed as JMX attributes and marked as persistent under the
 * MicroFlowConfigurationManager name. Only the setters carry DistributedMethod, and start does
 * nothing.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.microflow;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.distributed.DistributedMethod;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.config:manager=MicroFlowConfigurationManager",
				 description = "MicroFlow Configuration Manager")
@PersistentManager(persistName="MicroFlowConfigurationManager")
public class MicroFlowConfigurationManagerImpl implements MicroFlowConfigurationProvider {
	/**
	 * Starts at 1.0 and is returned by the getter until a setter call replaces it.
	 */
	private double multiplier = 1.0;
	/**
	 * Defaults to true until setFailJobOnMicroFlowException changes it.
	 */
	private boolean failJobOnMicroFlowException = true;

	public void start() {
	}
	
	@PersistentAttribute
	@ManagedAttribute(description = "MicroFlow runner multiplier")
	@DistributedMethod
	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}
	
	@PersistentAttribute
	@ManagedAttribute(description = "MicroFlow runner multiplier")
	public double getMultiplier() {
		return multiplier;
	}

	@PersistentAttribute
	@ManagedAttribute(description = "Fail Job on MicroFlow Exception")
	@DistributedMethod
	public void setFailJobOnMicroFlowException(boolean value) {
		this.failJobOnMicroFlowException = value;
	}
	
	@PersistentAttribute
	@ManagedAttribute(description = "Fail Job on MicroFlow Exception")
	public boolean isFailJobOnMicroFlowException() {
		return this.failJobOnMicroFlowException;
	}
}
