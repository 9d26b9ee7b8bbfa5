/*
 * End-to-end tests that start the program in a separate JVM through Browser.start and talk to it
 * over its piped standard streams, using the browser's framing. store() builds the PKCS12 file
 * once per test JVM by running make-store, then sets the store system property to its path.
 * Browser.start copies that property into the child's command line, so store() has to run before a
 * child is started for the child to read that file.
 */
package cz.beltebex.vzp.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as the browser does, on a store made by stubs/make-store.
 */
class SessionTest {

    private static Path storeFile;

    static synchronized KeyStore store() throws Exception {
        if (storeFile == null) {
            storeFile = Files.createTempDirectory("store").resolve("store.p12");
            // The script gets the target path as its argument, and inheritIO puts its output in
            // the test log.
            assertEquals(0, new ProcessBuilder("bash", "stubs/make-store", storeFile.toString())
                    .inheritIO().start().waitFor());
            System.setProperty(WindowsStoreProvider.STORE, storeFile.toString());
        }
        // Each call loads a fresh KeyStore from the file, so a caller may change its copy without
        // touching the file or other callers.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(storeFile)) {
            store.load(in, WindowsStoreProvider.PASSWORD);
        }
        return store;
    }

    private static NativeMessagingAPI channel(Process program) {
        return new NativeMessagingAPI(program.getInputStream(), program.getOutputStream());
    }

    @Test
    void unknownCommandIsAnsweredWithAnError() throws Exception {
        Process program = Browser.start(Launcher.class);
        NativeMessagingAPI browser = channel(program);
        // "sign" is not a command the program accepts, so the reply carries an error and the
        // program still exits with 0.
        browser.sendMessage("{\"cmd\":\"sign\"}");
        browser.readMessage();
        assertEquals("NativeApp: Unknown command", browser.jsonObject.getString("error"));
        assertEquals(0, program.waitFor());
    }

    @Test
    void pickedCertificateSignsEachDigestInItsPlace() throws Exception {
        byte[] picked = store().getCertificate("signer1").getEncoded();
        Process program = Browser.start(DialogPicker.class, "pick");
        NativeMessagingAPI browser = channel(program);
        browser.sendMessage("{\"cmd\":\"getPublicKey\"}");
        browser.readMessage();
        assertEquals(Base64.getEncoder().encodeToString(picked), browser.jsonObject.getString("publicKey"));

        byte[] digest = MessageDigest.getInstance("SHA-256").digest("document".getBytes(StandardCharsets.UTF_8));
        String hash = Base64.getEncoder().encodeToString(digest);
        // The second entry is an empty string; its reply object comes back in the same position,
        // with a null hash and signature.
        browser.sendMessage(new JSONObject().put("data", new JSONArray().put(hash).put("")).toString());
        browser.readMessage();
        JSONArray data = browser.jsonObject.getJSONArray("data");
        assertEquals(0, program.waitFor());

        assertEquals(hash, data.getJSONObject(0).getString("hash"));
        // The CMS data is detached: the digest is supplied under the SHA-256 OID, so verify checks
        // against it instead of hashing the document.
        CMSSignedData signed = new CMSSignedData(Map.of(NISTObjectIdentifiers.id_sha256, digest),
                Base64.getDecoder().decode(data.getJSONObject(0).getString("signature")));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        assertArrayEquals(picked, certificate.getEncoded());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        assertEquals(2, signed.getCertificates().getMatches(null).size());

        assertTrue(data.getJSONObject(1).isNull("hash"));
        assertTrue(data.getJSONObject(1).isNull("signature"));
    }

    @Test
    void closingTheDialogEndsWithoutAnswer() throws Exception {
        store();
        Process program = Browser.start(DialogPicker.class, "close");
        channel(program).sendMessage("{\"cmd\":\"getPublicKey\"}");
        // read() returns -1 once the child closes its output, so closing the dialog must end the
        // program without any reply.
        assertEquals(-1, program.getInputStream().read());
        assertEquals(0, program.waitFor());
    }
}
