/*
 * Initializes the media engine with values derived from the stored url and the socket's local
 * port, then starts it when init returns zero or more, otherwise closing the socket and reporting
 * ERROR.
 */
package app.gateway;

import app.net.util.NetUtils;

import java.util.concurrent.Callable;

public class EngineStartTask implements Callable<EngineConnection.StartResult> {
    private MediaEngine engine;
    private SocketHandler socketHandler;
    private boolean useSecure;
    private String url;

    public EngineStartTask(MediaEngine engine, SocketHandler socketHandler, boolean useSecure, String url) {
        this.engine = engine;
        this.socketHandler = socketHandler;
        this.useSecure = useSecure;
        this.url = url;
    }

    @Override
    public EngineConnection.StartResult call() {
        // A negative init result is the only failure; for example, 0 or 5 leads to start() and
        // ENGINE_STARTED.
        if (engine.init(NetUtils.getIpAddress(url),
                NetUtils.getNetmask(url),
                socketHandler.getLocalPort(),
                useSecure) >= 0) {
            engine.start();
            return EngineConnection.StartResult.ENGINE_STARTED;
        }
        // Closing the socket handler on failure stops its accept thread and reader, so nothing
        // keeps listening for an engine that never started.
        socketHandler.close();
        return EngineConnection.StartResult.ERROR;
    }
}
