/*
 * Launcher adds this provider before Main runs.
 */
package cz.beltebex.vzp.signature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Windows JDK's SunMSCAPI provider. Its Windows-MY key store answers from a
 * PKCS12 file that plays the personal store (made by stubs/make-store, path in the system property
 * stubs.store), and its SHA256withRSA hands on to the JDK's own.
 */
public class WindowsStoreProvider extends Provider {

    public static final String STORE = "stubs.store";
    public static final String DEFAULT_STORE = "stubs/store.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    public WindowsStoreProvider() {
        super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store");
        // Only two services are registered, whereas SunMSCAPI also offers the Windows-ROOT store,
        // an RSA cipher and further signature algorithms.
        putService(new Service(this, "KeyStore", "Windows-MY", PersonalStore.class.getName(), null, null));
        putService(new Service(this, "Signature", "SHA256withRSA", Sha256WithRsa.class.getName(), null, null));
    }

    public static class PersonalStore extends KeyStoreSpi {

        private final Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();
        private final Map<String, X509Certificate[]> chains = new HashMap<String, X509Certificate[]>();
        private final Map<String, Key> keys = new HashMap<String, Key>();

        // As on Windows, neither a stream nor a password is needed.
        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            try (InputStream in = new FileInputStream(System.getProperty(STORE, DEFAULT_STORE))) {
                KeyStore file = KeyStore.getInstance("PKCS12");
                file.load(in, PASSWORD);
                for (String alias : Collections.list(file.aliases())) {
                    certificates.put(alias, file.getCertificate(alias));
                    if (file.isKeyEntry(alias)) {
                        keys.put(alias, file.getKey(alias, PASSWORD));
                        Certificate[] chain = file.getCertificateChain(alias);
                        chains.put(alias, Arrays.copyOf(chain, chain.length, X509Certificate[].class));
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(certificates.keySet());
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return certificates.containsKey(alias) && !keys.containsKey(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certificates.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return chains.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // These queries throw here, whereas SunMSCAPI's Windows-MY store answers isKeyEntry,
            // containsAlias and size.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static class Sha256WithRsa extends SignatureSpi {

        private final Signature jdk;

        public Sha256WithRsa() throws GeneralSecurityException {
            jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        }

        @Override
        protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            jdk.initSign(key);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            jdk.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            jdk.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return jdk.sign();
        }

        @Override
        protected void engineInitVerify(PublicKey key) {
            // Verification throws here, whereas SunMSCAPI's SHA256withRSA can also verify.
            throw new UnsupportedOperationException();
        }

        @Override
        protected boolean engineVerify(byte[] sig) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
