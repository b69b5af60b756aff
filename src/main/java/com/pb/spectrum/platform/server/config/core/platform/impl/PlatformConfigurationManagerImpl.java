/*
 * Serves platform configuration as a JMX managed bean whose collaborators arrive through setters,
 * and whose start method registers the platform ACL type named in the PreAuthorize checks on the
 * getters. Version information is assembled as a list of groups: server, system, services, then
 * the runtime group when the Hazelcast cluster reports members. Host, port and gateway settings
 * are read from JVM system properties. All setters must run before start and before any getter,
 * because the fields are dereferenced without null checks.
 */
package com.pb.spectrum.platform.server.config.core.platform.impl;

import com.g1.dcg.component.VersionInfo;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.common.cluster.AgentRuntimeIdentifier;
import com.pb.spectrum.platform.server.common.cluster.ClusterManager;
import com.pb.spectrum.platform.server.config.api.platform.PlatformGatewayConfiguration;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;
import com.pb.spectrum.platform.server.config.api.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.Version;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.platform.PlatformConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.platform.PlatformRuntimeProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;

@ManagedResource(objectName="com.pb.spectrum.platform.config:manager=PlatformConfigurationManager",
description="Platform Configuration Manager")
public class PlatformConfigurationManagerImpl implements PlatformConfigurationManager {

  /** logging reference */
  private static final Log LOG = LogFactory.getLog(PlatformConfigurationManager.class);
  
  /** The default HTTP port property */
  private static final String DEFAULT_PORT_PROPERTY   = "spectrum.http.port";
  
  /** The runtime hostname property */
  private static final String RUNTIME_HOSTNAME_PROPERTY = "spectrum.runtime.hostname";
  
  /** The runtime port property */
  private static final String RUNTIME_PORT_PROPERTY     = "spectrum.runtime.port";

  /** The transaction hostname property */
  private static final String TRANSACTION_HOSTNAME_PROPERTY = "spectrum.transaction.hostname";
  
  /** The transaction port property */
  private static final String TRANSACTION_PORT_PROPERTY     = "spectrum.transaction.port";
  
  /** The label used to identify server information */
  private static final String SERVER_INFO_LABEL = "Server Information";
  
  /** The label used to identify system information */
  private static final String SYSTEM_INFO_LABEL = "System Information";
  
  /** The label used to identify service information */
  private static final String SERVICE_INFO_LABEL = "Service Information";

  /** Label used to identify the server */
  private static final String SERVER_LABEL = "Server";
  
  /** Label used to identify java version */
  private static final String JAVA_LABEL   = "Java";
  
  /** Label used to identify java vendor */
  private static final String JAVA_VENDOR_LABEL = "Java Vendor";
  
  /** Label used to identify OS version */
  private static final String OS_LABEL     = "OS";
  
  /** Label used to identify OS name */
  private static final String OS_NAME_LABEL = "OS Name";
  
  /** The java vendor property */
  private static final String JAVA_VENDOR_PROPERTY  = "java.vendor";

  /** The java version property */
  private static final String JAVA_VERSION_PROPERTY = "java.version";
  
  /** The OS name property */
  private static final String OS_NAME_PROPERTY      = "os.name";
  
  /** The OS version property */
  private static final String OS_VERSION_PROPERTY   = "os.version";
  
  /**
   * Read once, when the class is loaded, from spectrum.http.port, falling back to 8080. A
   * non-numeric value throws NumberFormatException during class initialization, so the class
   * cannot be used at all.
   */
  private static final int DEFAULT_PORT = Integer.valueOf(System.getProperty(DEFAULT_PORT_PROPERTY, "8080"));
  
  /** The stage configuration manager. */
  private StageConfigurationManager stageConfigManager;
  
  /** The platform runtime provider */
  private PlatformRuntimeProvider platformRuntimeProvider;

  /** ACL configuration manager */
  private AclConfigurationManager aclConfigurationManager;

  /**
   * Used only to count cluster members, which decides whether getVersionGroups asks the runtime
   * provider for its group.
   */
  private HazelcastInstance hz;

  /**
   * Supplies the identifier that getAgentRuntimeIdentifier returns.
   */
  private ClusterManager clusterManager;
  
  public void setStageConfigurationManager(
      StageConfigurationManager configManager) {
    stageConfigManager = configManager;
  }
  
  public void setPlatformRuntimeProvider(PlatformRuntimeProvider runtimeProvider) {
    this.platformRuntimeProvider = runtimeProvider;
  }  
  
  public void setAclConfigurationManager(AclConfigurationManager configMgr) {
    this.aclConfigurationManager = configMgr;
  }

  public void setClusterManager(ClusterManager mgr) {
    this.clusterManager = mgr;
  }

  public void setHazelcastInstance(HazelcastInstance hz) {
    this.hz = hz;
  }
  
  @SystemMethod
  public void start() throws Exception {
    // Registers the type named by PLATFORM_CONFIG_ACL_TYPE, the same string the PreAuthorize
    // expressions on this class refer to.
    aclConfigurationManager.registerType(
        PLATFORM_CONFIG_ACL_TYPE, 
        1, 
        true);
  }

  @Override
  @PreAuthorize("hasDefaultPermission('" + PlatformConfigurationManager.PLATFORM_CONFIG_ACL_TYPE 
      + "', 'READ')")
  public AgentRuntimeIdentifier getAgentRuntimeIdentifier() {
    return clusterManager.getNodeIdentifier();
  }

  /** {@inheritDoc} */
  @ManagedAttribute(description="Retrieve Version Information")
  @Override
  @PreAuthorize("hasDefaultPermission('" + PlatformConfigurationManager.PLATFORM_CONFIG_ACL_TYPE 
      + "', 'READ')")
  public List<VersionGroup> getVersionGroups() {
    // The three local groups are added outside the try, so a failure in any of them propagates to
    // the caller instead of being logged.
    List<VersionGroup> groups = new ArrayList<VersionGroup>();
    groups.add(getServerGroup());
    groups.add(getSystemGroup());
    groups.add(getServiceGroup());
    try {
      // The runtime group is appended last, and only when at least one member is reported. With no
      // members the list holds three groups; with members and a working provider it holds four.
      // Any exception from Hazelcast or the provider is logged as a warning, and the three local
      // groups are still returned.
      if ( hz.getCluster().getMembers().size() > 0 ) {
          groups.add(platformRuntimeProvider.getVersionGroup());
      }
    } catch (Exception e) {
      LOG.warn("Unable to obtain runtime status information", e);
    }
    return groups;
  }
  
  private VersionGroup getServerGroup() {
    // The server group always holds exactly one entry, carrying the display version constant.
    VersionInfo versionInfo = new VersionInfo(SERVER_LABEL, CommonSystemUtils.DISPLAY_VERSION);
    List<VersionInfo> versionInfos = new ArrayList<VersionInfo>();
    versionInfos.add(versionInfo);
    return new VersionGroup(SERVER_INFO_LABEL, versionInfos);
  }
  
  private VersionGroup getSystemGroup() {
    List<VersionInfo> versionInfos = new ArrayList<VersionInfo>(0);
    // Java instance
    VersionInfo versionInfo = new VersionInfo(JAVA_LABEL, System.getProperty(JAVA_VERSION_PROPERTY));
    versionInfo.addAttribute(JAVA_VENDOR_LABEL, System.getProperty(JAVA_VENDOR_PROPERTY));
    versionInfos.add(versionInfo);
    
    // OS instance
    versionInfo = new VersionInfo(OS_LABEL, System.getProperty(OS_VERSION_PROPERTY));
    versionInfo.addAttribute(OS_NAME_LABEL, System.getProperty(OS_NAME_PROPERTY));
    versionInfos.add(versionInfo);
    
    return new VersionGroup(SYSTEM_INFO_LABEL, versionInfos);
  }
  
  private VersionGroup getServiceGroup() {
    // Retrieve all stages
    Collection<StageMetadata> stages = stageConfigManager.getStages();
    List<VersionInfo> versionInfos = new ArrayList<VersionInfo>();
    // Get all stage versions for stages defined as services
    for (StageMetadata stage : stages) {
      // Only stages flagged as services are listed. Other stages are skipped, so the group may be
      // empty.
      if (stage.isService()) {
        Version version = stage.getVersion();
        // The version string is empty when either the Version object or its inner value is null.
        // For example, a service with no version shows "" rather than "null". Entries follow the
        // iteration order of getStages.
        versionInfos.add(new VersionInfo(stage.getName(),
          ((version != null) && (version.getVersion() != null))
            ? version.toString() : ""));
      }
    }
    return new VersionGroup(SERVICE_INFO_LABEL, versionInfos);
  }
  
  /** {@inheritDoc} */
  @Override
  @PreAuthorize("hasDefaultPermission('" + PlatformConfigurationManager.PLATFORM_CONFIG_ACL_TYPE 
      + "', 'READ')")
  public String getRuntimeHostname() {
    String runtimeHost;
    try {
      // The local host name is looked up only when the property is not set.
      runtimeHost = System.getProperty(RUNTIME_HOSTNAME_PROPERTY);
      if (runtimeHost == null) {
        runtimeHost = InetAddress.getLocalHost().getHostName();
      }
    } catch (UnknownHostException e) {
      // Only the local host lookup can throw here, so this path is taken only when the property is
      // unset. The full stack trace is written, at error level, only when debug logging is
      // enabled.
      LOG.warn("Error obtaining runtime hostname.  " +
      		"Returning localhost by default");
      runtimeHost = "localhost";
      if (LOG.isDebugEnabled()) {
        LOG.error("Unable to get localhost hostname", e);
      }
    }
    return runtimeHost;
  }
  
  /** {@inheritDoc} */
  @Override
  @PreAuthorize("hasDefaultPermission('" + PlatformConfigurationManager.PLATFORM_CONFIG_ACL_TYPE 
      + "', 'READ')")
  public int getRuntimePort() {
    // The property falls back to DEFAULT_PORT. With neither property set, this yields "8080",
    // which parses to 8080. A non-numeric value throws NumberFormatException to the caller.
    String portStr = System.getProperty(RUNTIME_PORT_PROPERTY, String.valueOf(DEFAULT_PORT));
    return ((portStr != null) ? Integer.parseInt(portStr) : -1);
  }
  
  /**
   * Returns the runtime and transaction gateway settings. Access is checked
   * with a hasPermission call against the 'platform' target and the platform
   * configuration ACL type.
   */
  @ManagedAttribute(description="Retrieve Platform Gateway Information")
  @PreAuthorize("hasPermission('platform', '" + 
      PlatformConfigurationManager.PLATFORM_CONFIG_ACL_TYPE + "', 'READ')")
  public PlatformGatewayConfiguration getPlatformGatewayConfiguration() {
    PlatformGatewayConfiguration config = new PlatformGatewayConfiguration();
    // The raw property values are copied without fallbacks, so any unset property leaves its field
    // null. This differs from getRuntimeHostname and getRuntimePort. Ports are passed as unparsed
    // strings.
    config.setRuntimeHost(System.getProperty(RUNTIME_HOSTNAME_PROPERTY));
    config.setRuntimePort(System.getProperty(RUNTIME_PORT_PROPERTY));
    config.setTransactionHost(System.getProperty(TRANSACTION_HOSTNAME_PROPERTY));
    config.setTransactionPort(System.getProperty(TRANSACTION_PORT_PROPERTY));
    return config;
  }
}
