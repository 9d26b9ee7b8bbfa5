/*
 * Round-trips one framed message over in-memory streams. The hand-built frame must decode to the
 * same JSON, and sending the same string must reproduce the frame byte for byte.
 */
package cz.beltebex.vzp.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class NativeMessagingAPITest {

    @Test
    void framesUtf8JsonWithItsByteLengthInNativeOrder() throws Exception {
        // "ž" is one character but two UTF-8 bytes, so the prefix matches only if both sides count
        // bytes.
        String json = "{\"cmd\":\"podpis ž\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] framed = ByteBuffer.allocate(4 + body.length).order(ByteOrder.nativeOrder())
                .putInt(body.length).put(body).array();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NativeMessagingAPI channel = new NativeMessagingAPI(new ByteArrayInputStream(framed), out);

        channel.readMessage();
        assertEquals("podpis ž", channel.jsonObject.getString("cmd"));

        channel.sendMessage(json);
        assertArrayEquals(framed, out.toByteArray());
    }
}
