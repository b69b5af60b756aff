/*
 * Turns license XML into an encrypted document and back. encrypt parses the text, replaces the
 * whole document element with an EncryptedData element under AES-128-GCM, and serializes the
 * result. decrypt finds the first EncryptedData element and restores the original content. Both
 * use the key named "license-store.key" from key(). key() caches keys per name in a static map,
 * and creates and writes a random 128-bit key file only when none exists. Data stays decryptable
 * across restarts only while that file is kept.
 */
package com.pb.spectrum.platform.server.config.core.license.impl;

import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.utils.EncryptionConstants;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Encrypts the stored license as W3C XML Encryption (an xenc:EncryptedData element, AES-GCM) and
 * decrypts it. The AES key is generated on first use and kept in the server's data folder,
 * <code>data/license-store.key</code> below the server directory (g1.server.dir, relative to
 * g1.server.home); other stored secrets keep their keys the same way, each in a file of its own.
 */
public class XMLEncryptor {
    /**
     * Shared by all instances and guarded by the synchronized key(). Each file is read once per
     * JVM, so a later change to a key file is not seen until restart.
     */
    private static final Map<String, SecretKey> keys = new HashMap<>();

    public String encrypt(String xml) throws LicenseConfigurationException {
        try {
            SecretKey key = key("license-store.key");
            Document document = parse(xml);
            // AES_128_GCM matches the 128-bit key that key() generates.
            XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128_GCM);
            cipher.init(XMLCipher.ENCRYPT_MODE, key);
            // With content false, the document element itself is encrypted, not only its children.
            // The returned document holds EncryptedData in its place.
            return write(cipher.doFinal(document, document.getDocumentElement(), false));
        } catch (Exception e) {
            throw new LicenseConfigurationException("Failed to encrypt license", e);
        }
    }

    public String decrypt(String encrypted) throws LicenseConfigurationException {
        try {
            SecretKey key = key("license-store.key");
            Document document = parse(encrypted);
            // Looked up by namespace and local name, which works only because parse is
            // namespace-aware. Only the first match is decrypted.
            Element data = (Element) document.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS,
                EncryptionConstants._TAG_ENCRYPTEDDATA).item(0);
            if (data == null) {
                throw new LicenseConfigurationException("The stored license is not encrypted");
            }
            // No algorithm is given here; when decrypting, XMLCipher takes it from the
            // EncryptedData's EncryptionMethod.
            XMLCipher cipher = XMLCipher.getInstance();
            cipher.init(XMLCipher.DECRYPT_MODE, key);
            return write(cipher.doFinal(document, data));
        } catch (LicenseConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseConfigurationException("Failed to decrypt license", e);
        }
    }

    public static synchronized SecretKey key(String name) throws Exception {
        SecretKey key = keys.get(name);
        if (key == null) {
            // The XML security library is initialized before the first XMLCipher use. key() runs
            // before getInstance in both encrypt and decrypt.
            org.apache.xml.security.Init.init();
            File dir = new File(System.getProperty("g1.server.dir", "."));
            // A relative server dir is resolved against g1.server.home when that is set. Example:
            // dir "server" with home "/opt/s" gives /opt/s/server/data/license-store.key. With
            // neither property set, the key lands in data/ below the working directory.
            if (!dir.isAbsolute() && System.getProperty("g1.server.home") != null) {
                dir = new File(System.getProperty("g1.server.home"), dir.getPath());
            }
            File file = new File(new File(dir, "data"), name);
            // A key is generated only when the file is missing. Replacing or deleting the file
            // leaves data encrypted under the old key unreadable.
            if (!file.exists()) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), generator.generateKey().getEncoded());
            }
            // The file's raw bytes become the AES key, so the file length decides the key size.
            key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
            keys.put(name, key);
        }
        return key;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String write(Document document) throws Exception {
        StringWriter writer = new StringWriter();
        // The identity transform serializes the whole DOM back to text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
