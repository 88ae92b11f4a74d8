/*
 * Runs a server socket on a loopback ephemeral port and hands each accepted connection to a
 * JsonSocketReader on its own thread, with the given parser and event hub. open submits call() to
 * the executor; call closes any previous state, binds, starts the accept thread and reports
 * OPENED, or CLOSED if binding fails. Only one connection is served at a time, because a newly
 * accepted client replaces the previous reader. close tears down in order: the server socket, the
 * accept thread, the reader, then the reader thread, waiting up to one second for each thread.
 */
package app.gateway;

import android.util.Log;

import app.gateway.parse.MessageParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class SocketHandler implements Callable<SocketHandler.SocketState> {
    private ServerSocket serverSocket;
    private JsonSocketReader reader;

    private Thread acceptThread;
    private Thread readerThread;

    /**
     * Loop flag for the accept thread; set true after a successful bind and set false by close or
     * when accept throws.
     */
    private boolean running = false;

    private final TaskRunner executor;
    private final MessageParser requestHandler;
    private final EventHub eventHub;

    public enum SocketState {
        CLOSED,
        OPENED
    }

    public SocketHandler(TaskRunner executor, MessageParser requestHandler, EventHub eventHub) {
        super();
        this.executor = executor;
        this.requestHandler = requestHandler;
        this.eventHub = eventHub;
    }

    @Override
    public SocketState call() {
        // Closing first means repeated open calls release the previous socket and threads before a
        // new bind.
        close();

        Log.i("JsonSocketHandler", "request start started");

        try {
            serverSocket = new ServerSocket();
            // Address reuse has to be set before bind to take effect.
            serverSocket.setReuseAddress(true);
            // Port 0 lets the system choose a free port, which getLocalPort later reports; the
            // loopback address limits connections to the local device.
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("JsonSocketHandler", "request start completed with error on socket");
            return SocketState.CLOSED;
        }

        running = true;

        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // accept blocks until a client connects; closing serverSocket from close
                        // makes it throw, which ends the loop through the catch below.
                        Socket clientSocket = serverSocket.accept();
                        Log.d("JsonSocketHandler", "### CLIENT ACCEPTED: " +
                                clientSocket.getLocalAddress().getCanonicalHostName() + " ###");

                        // A new connection replaces the previous one, so release the old reader first.
                        if (reader != null) {
                            reader.close();
                        }
                        if (readerThread != null) {
                            readerThread.interrupt();
                        }
                        reader = new JsonSocketReader(clientSocket, requestHandler, eventHub);
                        readerThread = new Thread(reader);
                        readerThread.start();
                    } catch (IOException e) {
                        Log.i("JsonSocketHandler", "socket closed");
                        running = false;
                    }
                }
            }
        });

        acceptThread.start();

        Log.i("JsonSocketHandler", "request start completed");

        return SocketState.OPENED;
    }

    /* package-private */ EventHub getEventHub() {
        return eventHub;
    }

    /* package-private */ TaskRunner getExecutor() {
        return executor;
    }

    /* package-private */ int getLocalPort() {
        // serverSocket is null before a successful call() and after close, so this works only
        // while the socket is open.
        return serverSocket.getLocalPort();
    }

    public Future<SocketState> open() {
        return executor.submit(this);
    }

    public void close() {
        Log.i("JsonSocketHandler", "request stop started");

        running = false;

        try {
            if (serverSocket != null) {
                // The server socket must close before the join below, because the accept thread
                // stays blocked in accept until then.
                serverSocket.close();
                serverSocket = null;
                Log.i("JsonSocketHandler", "server socket closed");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (acceptThread != null) {
            try {
                // Waits at most one second; the field is cleared even if the thread is still
                // alive, but stays set if the join is interrupted.
                acceptThread.join(1000);
                acceptThread = null;
                Log.i("JsonSocketHandler", "thread accept stopped");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (reader != null) {
            reader.close();
            reader = null;
            Log.i("JsonSocketHandler", "socket reader stopped");
        }

        try {
            if (readerThread != null) {
                readerThread.interrupt();
                readerThread.join(1000);
                readerThread = null;
                Log.i("JsonSocketHandler", "socket reader thread stopped");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("JsonSocketHandler", "request stop completed");
    }
}
