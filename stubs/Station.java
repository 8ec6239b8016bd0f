/*
 * Stand-in for the radio station, which is outside: a small ICY (Shoutcast-style) server on this
 * machine that serves the low stream on port 8004 and the high one on 8002. To a GET that sends
 * "Icy-MetaData: 1" it answers with icy-metaint and audio bytes, and after every metaint bytes a
 * metadata block with StreamTitle='<the title it was started with>';.
 * Run alone: java stubs/Station.java "Artist - Song"
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Station implements AutoCloseable {
    public static final int LOW_PORT = 8004, HIGH_PORT = 8002, METAINT = 8192;

    private final List<ServerSocket> servers = new ArrayList<>();
    private final byte[] metadataBlock;

    public Station(String title) throws IOException {
        metadataBlock = metadataBlock(title);
        serve(LOW_PORT, 32);
        serve(HIGH_PORT, 128);
    }

    private void serve(int port, int bitrate) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        servers.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread listener = new Thread(() -> stream(client, bitrate));
                    listener.setDaemon(true);
                    listener.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void stream(Socket client, int bitrate) {
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
                metadata |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Station stand-in\r\n"
                    + "icy-br: " + bitrate + "\r\n" + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "")
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] audio = new byte[METAINT]; // silence
            while (true) {
                out.write(audio);
                if (metadata)
                    out.write(metadataBlock);
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // the listener hung up
        }
    }

    /** One length byte counting 16-byte units, then StreamTitle='...'; padded with zeros. */
    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = Arrays.copyOf(new byte[] {(byte) units}, 1 + units * 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers)
            server.close();
    }

    public static void main(String[] args) throws Exception {
        new Station(args.length > 0 ? args[0] : "");
        System.out.println("Station on 127.0.0.1:" + LOW_PORT + " (low) and :" + HIGH_PORT + " (high)");
        Thread.currentThread().join();
    }
}
