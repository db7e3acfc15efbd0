// Stand-in for the simplyti service hook of a later framework version (not served by any registry), written from this project's callers.
package com.simplyti.service.hook;

import com.simplyti.util.concurrent.Future;

import io.netty.channel.EventLoop;

/**
 * Runs before the server stops, while its connections are still open.
 */
public interface ServerPreStopHook {

	Future<Void> executePreStop(EventLoop executor);

}
