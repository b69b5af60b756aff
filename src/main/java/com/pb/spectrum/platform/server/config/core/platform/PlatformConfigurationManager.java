/*
 * Declares the platform configuration contract, which extends the provider with version groups and
 * the runtime host and port, and names the ACL type that implementations register and check reads
 * against.
 */
package com.pb.spectrum.platform.server.config.core.platform;

import com.pb.spectrum.platform.server.config.api.platform.PlatformConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;

import java.util.List;

public interface PlatformConfigurationManager extends PlatformConfigurationProvider {
  /** ACL type associated with this entity */  
  public static final String PLATFORM_CONFIG_ACL_TYPE = "Platform.System Platform Configuration";
  
  public List<VersionGroup> getVersionGroups();
  public String getRuntimeHostname();
  public int getRuntimePort();
}
