/*
 * Checks that JsonSocketReader reassembles @-delimited frames split across TCP reads. A loopback
 * ServerSocket links the reader's accepted socket to a client socket that writes two frames in two
 * chunks. The cut falls 10 characters before the end, so after the first write the second frame is
 * incomplete. The reader runs on its own thread and posts through an EventHub to a Sink, whose
 * list the test thread polls.
 */
package app.gateway;

import static org.junit.Assert.assertEquals;

import com.bratetix.vipcomelit.events.channel.ChannelMessage;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frames cut across socket reads reach the hub once each. */
@RunWith(RobolectricTestRunner.class)
public class JsonSocketReaderTest {

    public static class Sink {
        /**
         * CopyOnWriteArrayList is used because the list is appended from the thread that posts the
         * event while the test thread reads it.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(ChannelMessage message) {
            messages.add(message.getMessage());
        }
    }

    private static String frame(String message) {
        // Each frame is JSON wrapped in @ marks, and the message is inserted unescaped, so only
        // plain strings can be used.
        return "@{\"unit_type_id\":-1,\"msg_type_id\":2,\"msg_data\":{\"channel_id\":1,\"message\":\"" + message + "\"}}@";
    }

    @Test
    public void framesSplitAcrossReadsArePostedOnce() throws Exception {
        EventHub hub = new EventHub();
        Sink sink = new Sink();
        hub.register(sink);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket engine = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            JsonSocketReader reader = new JsonSocketReader(server.accept(), ChannelMessage::new, hub);
            Thread thread = new Thread(reader);
            thread.start();
            String two = frame("a") + frame("b");
            // The cut lands inside the tail of frame("b"), so the first write holds frame "a"
            // whole and frame "b" only in part.
            int cut = two.length() - 10;
            OutputStream out = engine.getOutputStream();
            out.write(two.substring(0, cut).getBytes(StandardCharsets.UTF_8));
            out.flush();
            // This pause makes it likely that the first chunk is read on its own before the rest
            // arrives.
            Thread.sleep(200);
            out.write(two.substring(cut).getBytes(StandardCharsets.UTF_8));
            out.flush();
            long end = System.currentTimeMillis() + 5000;
            while (sink.messages.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
            // The extra wait after both messages arrive gives a duplicate post time to show up as
            // a third entry.
            Thread.sleep(200);
            reader.close();
            thread.join(2000);
        }
        // Comparing the exact list checks both the order and that each frame was posted once.
        assertEquals(List.of("a", "b"), sink.messages);
    }
}
