package com.pb.spectrum.platform.server.config.core.platform;

/**
 * Kind of an item deployed on an agent runtime. No kind is named yet: only AgentRuntimeInstance,
 * which nothing uses, refers to this type.
 */
public enum DeployableType {
}
