/*
 * Runs a loopback HTTP server for tests, built on the first call to url and shared by all tests
 * after that. An accept thread hands each connection to its own thread, which reads the request
 * path and either sends a delayed playlist or an endless ICY stream. The stream is one second of
 * silent frames followed by a metadata block, over and over. waitFor advances the main looper
 * until a condition holds.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The tests' own station on 127.0.0.1: /radio is an endless silent MP3 stream with an ICY title
 * "Titolo N" after each second (Robolectric has no MP3 decoder, so the player keeps time by its
 * clock, as it does with the station stand-in); /radio.m3u names it after 300 ms, below the
 * header lines and with the CRLFs of a real playlist; any other path answers 404.
 */
class TestStation {
    /**
     * Counts playlist fetches so tests can check how often the app asked for it.
     */
    static final AtomicInteger playlistRequests = new AtomicInteger();
    /**
     * The ICY metadata interval is exactly one second of frames, so a new title follows each
     * second of audio.
     */
    private static final int METAINT = 417 * 40;
    private static ServerSocket server;

    /**
     * Synchronized so that racing callers, including serve's own call for the playlist body, start
     * only one server; port 0 takes any free port.
     */
    static synchronized String url(String path) throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        // One thread per connection, because /radio never ends and would otherwise
                        // block every later request.
                        new Thread(() -> serve(socket)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // Daemon threads don't keep the test JVM alive after the tests finish.
            accept.setDaemon(true);
            accept.start();
        }
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            // The request line reads as "GET /path HTTP/1.x", so the second token is the path.
            String path = in.readLine().split(" ")[1];
            while (!in.readLine().isEmpty()) ;
            OutputStream out = socket.getOutputStream();
            if (path.equals("/radio.m3u")) {
                playlistRequests.incrementAndGet();
                // The delay simulates a slow playlist fetch.
                Thread.sleep(300);
                // HTTP/1.0 with no Content-Length: closing the socket at the end of try marks the
                // end of the body.
                out.write(("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\r\n#EXTINF:-1,Radio\r\n" + url("/radio") + "\r\n").getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/radio")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: " + METAINT + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                stream(out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException | InterruptedException closedByTheApp) {
        }
    }

    private static void stream(OutputStream out) throws IOException {
        // 40 silent MPEG-1 layer III frames (128 kb/s, 44.1 kHz, 417 bytes each: a header, then
        // zeros) make up about one second
        byte[] second = new byte[METAINT];
        for (int frame = 0; frame < METAINT; frame += 417) {
            second[frame] = (byte) 0xFF;
            second[frame + 1] = (byte) 0xFB;
            second[frame + 2] = (byte) 0x90;
        }
        // The loop never ends by itself; only a failed write stops it.
        for (int n = 0; ; n++) {
            out.write(second);
            byte[] title = ("StreamTitle='Titolo " + n + "';").getBytes(StandardCharsets.US_ASCII);
            // The length byte counts 16-byte blocks, rounded up: "StreamTitle='Titolo 0';" is 23
            // bytes, so (23 + 15) / 16 = 2 blocks.
            int blocks = (title.length + 15) / 16;
            out.write(blocks);
            // copyOf pads the title with zero bytes to the full block size, 32 bytes in that
            // example.
            out.write(Arrays.copyOf(title, blocks * 16));
        }
    }

    /**
     * Runs the main looper until the condition holds, for 10 s at most.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of runMainLooper(10); the assert after the loop fails the test if
        // the condition still doesn't hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) AppStart.runMainLooper(10);
        assertTrue(condition.getAsBoolean());
    }
}
