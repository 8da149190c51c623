/*
 * Stand-in for the tracks' host: not part of the app. It makes a few small WAV files (plain sine
 * tones) in a temporary folder and serves them over HTTP on localhost, where the playlist's
 * resource array (res/values/arrays.xml) points.
 *
 * Run: java stubs/TrackHost.java [port]   (default port 8765; Ctrl-C stops it)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Writes three one-second tones at startup, then answers each request under /tracks/ using only
 * the last segment of its path; a name that is not a file in the temporary folder gets 404, and
 * anything else gets the whole file as audio/wav, with headers only for HEAD.
 */
public class TrackHost {

    private static final int SAMPLE_RATE = 8000;

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
        File folder = Files.createTempDirectory("tracks").toFile();
        folder.deleteOnExit();
        writeTone(new File(folder, "morning.wav"), 523);
        writeTone(new File(folder, "river.wav"), 392);
        writeTone(new File(folder, "evening.wav"), 262);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tracks/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            File file = new File(folder, name);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : data.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("serving " + folder + " at http://localhost:" + server.getAddress().getPort() + "/tracks/");
    }

    // one second of a 16-bit mono sine tone as a WAV file
    private static void writeTone(File file, int frequency) throws IOException {
        int samples = SAMPLE_RATE;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000));
        }
        file.deleteOnExit();
        Files.write(file.toPath(), buffer.array());
    }
}
