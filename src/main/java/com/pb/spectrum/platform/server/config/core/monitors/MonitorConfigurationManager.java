package com.pb.spectrum.platform.server.config.core.monitors;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

/** This provides the ability to enable/disable specific monitors, along
 *  with reading whether they are enabled
 *                                   
 */
public interface MonitorConfigurationManager extends MonitorConfigurationProvider {

	/** Whether the given monitor is enabled 
	 */
	boolean isEnabled(MonitorType monitorType);

	/** Enables or disables the given monitor */
	void setEnabled(MonitorType monitorType, boolean enabled);
}
