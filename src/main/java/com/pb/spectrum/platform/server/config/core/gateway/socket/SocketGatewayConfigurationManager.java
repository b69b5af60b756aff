package com.pb.spectrum.platform.server.config.core.gateway.socket;

/**
 * Tuning of the socket gateway: its thread pool and its server socket backlog.
 */
public interface SocketGatewayConfigurationManager
{
}
