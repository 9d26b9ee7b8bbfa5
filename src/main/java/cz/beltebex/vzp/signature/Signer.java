/*
 * Lists the current Windows user's certificates that have keys and are currently valid, and gives
 * each a display label. It also holds the key material chosen for one signing session and builds
 * detached CMS signatures over hashes supplied from outside. A single eager instance is shared.
 * Its privateKey, chain and certificate stay null until Gui's OK handler or selectAlias fills
 * them, and signCMS needs them set first. Private-key operations go through SunMSCAPI, while
 * digests are computed with Bouncy Castle.
 */
package cz.beltebex.vzp.signature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class Signer {

    protected final Properties properties = new Properties();

    /**
     * Created when the class loads; getInstance always returns this same object.
     */
    private static Signer instance = new Signer();

    private PrivateKey privateKey = null;
    private Certificate[] chain = null;
    private Certificate certificate = null;

    private Signer() {
        try {
            // An IOException is ignored, which leaves properties empty, so the version in
            // selectAlias's title prints as null.
            properties.load(getClass().getClassLoader()
                    .getResourceAsStream("main.properties"));
        } catch (IOException e) {
        }
    }

	public static Signer getInstance() {
	    return instance;
	}

    public static KeyStore getMSWindowsPersonalKeyStore()
            throws KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, CertificateException, IOException {
		// Windows-MY is the current user's personal store under SunMSCAPI. load gets no stream or
		// password because the operating system supplies the entries.
		KeyStore keystore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		keystore.load(null, null);
		return keystore;
	}

	/**
	 * Returns a map from alias to label, sorted by alias. Trusted certificate entries are skipped,
	 * so only key entries are offered. Certificates outside their validity right now are logged
	 * and dropped.
	 */
	protected TreeMap<String, String> getCertificates(KeyStore keyStore) throws KeyStoreException {
		TreeMap<String, String> certs = new TreeMap<String, String>();
		Map<String, Integer> occurence = new HashMap<String, Integer>();
		for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			if (!keyStore.isCertificateEntry(alias)) { // if entry is not
													   // trusted certification

				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
				try {
					cert.checkValidity();
					String label = getDisplayLabel(
							cert.getSubjectX500Principal().toString(),
							cert.getIssuerX500Principal().toString(),
							cert.getNotAfter());

					// Repeated labels get a running suffix so every value stays distinct: the
					// first keeps the plain label, the second gets " (1)" and the third " (2)",
					// following the keystore's enumeration order.
					if (!occurence.containsKey(label)) {
						certs.put(alias, label);
						occurence.put(label, 1);
					} else {
						certs.put(alias, label + " (" + occurence.get(label) + ")");
						occurence.put(label, occurence.get(label) + 1);
					}

				} catch (CertificateNotYetValidException ce) {
					System.err.println("skipping not yet valid certification "
							+ cert.getSubjectX500Principal().toString());
				} catch (CertificateExpiredException ce) {
					System.err.println("skipping expired certification "
							+ cert.getSubjectX500Principal().toString());
				}
			}
		}
		return certs;
	}

    /**
     * Modal alternative to Gui that offers the labels in a JOptionPane. It returns the chosen
     * alias, or an empty string on cancel, in which case the key fields keep their previous
     * values.
     */
    @SuppressWarnings("deprecation")
    protected String selectAlias(KeyStore keyStore) throws KeyStoreException,
            CertificateEncodingException, UnsupportedEncodingException,
            UnrecoverableKeyException, NoSuchAlgorithmException,
            ClassNotFoundException, InstantiationException,
            IllegalAccessException, UnsupportedLookAndFeelException {
        UIManager
                .setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		String chosenAlias = "";
		TreeMap<String, String> certs = getCertificates(keyStore);

		URL imgURL = getClass().getResource("/favicon-48x48.png");
		String selected = (String) JOptionPane.showInputDialog(
				null,
                "Vyberte, prosím, certifikát k podpisu:",
                "VZP EP2 podepisování " + properties.getProperty("project.version"),
                JOptionPane.QUESTION_MESSAGE,
                new ImageIcon(imgURL, "VZP icon"),
				certs.values().toArray(),
				null);
		Iterator<Map.Entry<String, String>> it = certs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			// Reference comparison works because the dialog returns one of the very String objects
			// it was given.
			if (selected == e.getValue()) {
				chosenAlias = e.getKey();
				break;
			}
		}
        System.err.println("You have selected key '" + chosenAlias + "'");
        if (!(chosenAlias == null || "".equals(chosenAlias))) {
            // SOA - assign pair(key, cert) to signer instance variables -//
            chain = keyStore.getCertificateChain(chosenAlias);
            privateKey = (PrivateKey) keyStore.getKey(chosenAlias, null);
            certificate = keyStore.getCertificate(chosenAlias);
            // EOA - assign pair(key, cert) to signer instance variables -//
        }
        return chosenAlias;
    }

    /**
     * Returns a DER-encoded CMS SignedData with no encapsulated content, signed with SHA256withRSA
     * by key under cert[0], with the whole array embedded. hash must already be the digest of the
     * external content. It becomes the messageDigest signed attribute, and because that attribute
     * is already present the generator keeps it.
     */
    @SuppressWarnings({ "deprecation", "resource" })
    protected byte[] signCMS(byte[] hash, PrivateKey key, X509Certificate[] cert)
            throws CertStoreException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, IOException, CMSException,
            OperatorCreationException, CertificateException {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
        signedAttrs
                .add(new Attribute(CMSAttributes.messageDigest, new DERSet(
                        new DEROctetString(hash))));

        // Building the signer on SunMSCAPI lets the key held by Windows perform the RSA operation.
        ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256withRSA")
                .setProvider("SunMSCAPI").build(key);
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(
                        new BouncyCastleProvider()).build())
                .setSignedAttributeGenerator(
                        new DefaultSignedAttributeTableGenerator(
                                new AttributeTable(signedAttrs))).build(
                        sha256Signer, cert[0]));

        gen.addCertificates(generatedCertStore(cert));

        // CMSAbsentContent makes the signature detached; the signed content itself never passes
        // through here.
        return gen.generate(new CMSAbsentContent())
                .toASN1Structure().getEncoded();
    }

    /**
     * Turns the chain into a store so that every certificate in it is embedded in the SignedData.
     */
    private static Store<?> generatedCertStore(X509Certificate[] certificateChain)
            throws CertificateEncodingException {
        List<Certificate> certificates = new ArrayList<Certificate>();
        certificates.addAll(Arrays.asList(certificateChain));
        return new JcaCertStore(certificates);
    }

	/**
	 * Builds "subjectCN, issuerCN, date" from two distinguished-name strings, each split on commas
	 * into trimmed KEY=VALUE parts. A value is cut at its next '=', and a repeated key keeps its
	 * last value. For example, subject "CN=A, O=B" and issuer "CN=C" give "A, C, " followed by
	 * validTo formatted as dd.MM.yyyy.
	 */
	private static String getDisplayLabel(
			String subject,
			String issuer,
			Date validTo
			) {
		String[] subParts = subject.split(",");
		String[] issParts = issuer.split(",");
		HashMap<String, String> subPartsMap = new HashMap<String, String>();
		HashMap<String, String> issPartsMap = new HashMap<String, String>();

		int col = 0;
		// col is 1 for the subject parts and 2 for the issuer parts, and it picks which map
		// receives each pair.
		for (String[] collection : Arrays.asList(subParts, issParts)) {
		    col++;
			for (int i=0; i<collection.length; i++) {
				if (collection[i] == null) {
					continue;
				}
				collection[i] = collection[i].trim();
				if (collection[i].isEmpty()) {
				    continue;
				}
                String[] dvojice = collection[i].split("=");

                if (dvojice.length >= 2) {
                    (col == 1 ? subPartsMap : issPartsMap).put(dvojice[0], dvojice[1]);
                }
			}
		}
		return
		        getMapValue(subPartsMap, "CN")
		        +
		        getMapValue(issPartsMap, "CN")
		        +
                new SimpleDateFormat("dd.MM.yyyy").format(validTo);
	}

	/**
	 * Appends ", " after a non-empty value. A missing or empty CN adds nothing, so the label
	 * starts with the next piece.
	 */
	private static String getMapValue(Map<String, String> partsMap, String key) {
        if (!(partsMap.get(key) == null || partsMap.get(key).isEmpty())) {
            return
                    partsMap.get(key)
                    +
                    ", ";
        } else {
            return "";
        }
	}

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getChain() {
        return chain;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setChain(Certificate[] chain) {
        this.chain = chain;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }
}
