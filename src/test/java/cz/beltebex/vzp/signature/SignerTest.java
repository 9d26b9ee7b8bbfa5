/*
 * Checks Signer.getCertificates on a store from SessionTest.store() that has a copy of signer2's
 * key entry added as signer3, giving three valid entries that share one label.
 */
package cz.beltebex.vzp.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class SignerTest {

    @Test
    void listsValidKeyEntriesSortedByAliasWithRepeatedLabelsNumbered() throws Exception {
        // The store also holds a trusted CA, an expired and a not yet valid entry.
        KeyStore store = SessionTest.store();
        // This entry is added only to the loaded copy; the file the other tests read stays
        // unchanged.
        store.setKeyEntry("signer3", store.getKey("signer2", WindowsStoreProvider.PASSWORD),
                WindowsStoreProvider.PASSWORD, store.getCertificateChain("signer2"));

        TreeMap<String, String> certificates = Signer.getInstance().getCertificates(store);

        // make-store issues the signers yesterday for 365 days.
        String label = "Test Signer, Test CA, "
                + DateTimeFormatter.ofPattern("dd.MM.yyyy").format(LocalDate.now().plusDays(364));
        assertEquals(List.of("signer1", "signer2", "signer3"), List.copyOf(certificates.keySet()));
        // Compared as a set, since which alias gets the plain label and which get (1) and (2) is
        // not asserted.
        assertEquals(Set.of(label, label + " (1)", label + " (2)"), Set.copyOf(certificates.values()));
    }
}
