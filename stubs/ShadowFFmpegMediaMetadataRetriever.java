/*
 * Stand-in for the native part of wseemann.media.FFmpegMediaMetadataRetriever, whose static
 * initializer loads Android .so files that the JVM can't. A Robolectric shadow (robolectric.properties
 * registers it): it reads the first ICY metadata block of the stream at the data source, and
 * extractMetadata answers from its key='value' pairs.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import wseemann.media.FFmpegMediaMetadataRetriever;

@Implements(FFmpegMediaMetadataRetriever.class)
public class ShadowFFmpegMediaMetadataRetriever {
    private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';");

    private final Map<String, String> metadata = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void setDataSource(String path) throws IllegalArgumentException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                in.skipNBytes(Integer.parseInt(connection.getHeaderField("icy-metaint")));
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher pair = PAIR.matcher(new String(block, StandardCharsets.UTF_8));
                while (pair.find())
                    metadata.put(pair.group(1), pair.group(2));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("setDataSource failed: " + path, e);
        }
    }

    @Implementation
    protected String extractMetadata(String key) {
        return metadata.get(key);
    }

    @Implementation
    protected void release() {
        metadata.clear();
    }
}
