/*
 * Frames JSON over two byte streams. readMessage blocks for one length-prefixed message and stores
 * it in jsonObject, replacing the previous one. sendMessage writes a prefix and body, then flushes
 * so the peer gets them at once. getInstance lazily builds one shared channel on standard input
 * and output, and the package-private constructor lets tests pass other streams.
 */
package cz.beltebex.vzp.signature;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The browser's channel: each message is a 4-byte length in the machine's native byte order,
 * followed by that many bytes of UTF-8 JSON.
 */
public class NativeMessagingAPI {

    private static NativeMessagingAPI instance;

    private final DataInputStream in;
    private final OutputStream out;

    /**
     * The last message read.
     */
    public JSONObject jsonObject;

    NativeMessagingAPI(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    public static synchronized NativeMessagingAPI getInstance() {
        if (instance == null) {
            instance = new NativeMessagingAPI(System.in, System.out);
        }
        return instance;
    }

    public void readMessage() throws IOException {
        byte[] length = new byte[4];
        // readFully throws EOFException if the stream ends before the prefix or body is complete,
        // which is how a peer that has closed shows up.
        in.readFully(length);
        byte[] message = new byte[ByteBuffer.wrap(length).order(ByteOrder.nativeOrder()).getInt()];
        in.readFully(message);
        jsonObject = new JSONObject(new String(message, StandardCharsets.UTF_8));
    }

    public void sendMessage(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(bytes.length).array());
        out.write(bytes);
        out.flush();
    }
}
