/*
 * Runs one exchange with the browser through NativeMessagingAPI. First comes a getPublicKey
 * request, then the certificate choice in Gui and a reply carrying the encoded certificate. After
 * that, one message of Base64 hashes is answered with a CMS signature for each hash. Any
 * exception, including a stored selection error, is sent back as an error message, and the process
 * always exits at the end.
 */
package cz.beltebex.vzp.signature;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main {

    public static void main(String[] args) {
        NativeMessagingAPI browser = null;
        try {
            browser = NativeMessagingAPI.getInstance();
            browser.readMessage();

            String command = browser.jsonObject.getString("cmd");

            // Only getPublicKey is accepted; anything else reaches the catch and is answered with
            // "NativeApp: Unknown command".
            if (!"getPublicKey".equals(command)) {
                throw new IllegalArgumentException("Unknown command");
            } else {
                Signer signer = Signer.getInstance();
                KeyStore keyStore = Signer.getMSWindowsPersonalKeyStore();
                Gui gui = new Gui(signer.getCertificates(keyStore), signer, keyStore);
                // waiting for key-certificate selection
                while (!gui.certSelected.get()) {
                    Thread.sleep(100);
                }
                if (gui.selectionError != null) {
                    throw gui.selectionError;
                }
                String selectedAlias = gui.getChosenAlias();
                // No alias means no choice was made: the method returns without replying, and the
                // finally block still exits.
                if (selectedAlias == null || selectedAlias.isEmpty()) {
                    return;
                }

                JSONObject jsonResponse = new JSONObject();
                // The value is the Base64 of the whole encoded certificate, not of its public key
                // alone.
                String publicKeyBase64 = Base64.getEncoder().encodeToString(signer.getCertificate().getEncoded());
                System.err.println("publicKey: " + publicKeyBase64);
                jsonResponse.put("publicKey", publicKeyBase64);
                browser.sendMessage(jsonResponse.toString());

                // hash-message
                browser.readMessage();
                JSONArray hashArray = browser.jsonObject.getJSONArray("data");
                gui.setProgressbarMax(hashArray.length());
                JSONArray outputArray = new JSONArray();

                // sign CMS
                for (int i = 0; i < hashArray.length(); i++) {
                    // Adds 100 ms per item, so 10 hashes take at least one second.
                    Thread.sleep(100);
                    JSONObject jsonObject = new JSONObject();
                    String hash = hashArray.optString(i);
                    // An empty entry still yields an object with null hash and null signature, so
                    // output index i always answers input index i.
                    if (hash.isEmpty()) {
                        jsonObject.put("hash", JSONObject.NULL);
                        jsonObject.put("signature", JSONObject.NULL);
                        outputArray.put(jsonObject);
                        gui.setProgressbarValue(i + 1);
                    } else {
                        byte[] digest = Base64.getDecoder().decode(hash);
                        byte[] cms = signer.signCMS(digest, signer.getPrivateKey(), (X509Certificate[]) signer.getChain());

                        jsonObject.put("hash", hash);
                        String signatureBase64 = Base64.getEncoder().encodeToString(cms);
                        jsonObject.put("signature", signatureBase64);

                        outputArray.put(jsonObject);

                        gui.setProgressbarValue(i + 1);
                    }
                }

                jsonResponse = new JSONObject();
                jsonResponse.put("data", outputArray);

                System.err.println(jsonResponse.toString(3));

                browser.sendMessage(jsonResponse.toString());
            }
        } catch (Exception ex) {
            JSONObject jsonError = new JSONObject();
            jsonError.put("error", "NativeApp: " + ex.getMessage());
            try {
                browser.sendMessage(jsonError.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            // Also runs after the early return and after errors, ending the JVM and the dialog
            // with it.
            System.exit(0);
        }
    }
}
