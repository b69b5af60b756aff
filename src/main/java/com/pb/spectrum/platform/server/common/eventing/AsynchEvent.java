package com.pb.spectrum.platform.server.common.eventing;

/**
 * An event delivered on a thread of the dispatcher, after fireEvent has returned.
 */
public abstract class AsynchEvent extends Event {
}
