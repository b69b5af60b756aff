package com.pb.spectrum.platform.server.config.core.connection.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.core.license.impl.XMLEncryptor;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The stored form of a resource connection definition. The value of the masked option (a password)
 * is kept encrypted, as "ENC(...)", under an AES key kept as the stored license's key is
 * (data/connection-store.key), and is listed only in that form; a value given in that form again
 * is kept as it is. The runtime recovers the value through reveal when it opens the connection.
 */
@NodeEntity(name = "PersistentResourceConnectionDefinition")
public class PersistentResourceConnectionDefinition implements Serializable {
    private static final String HIDDEN_PREFIX = "ENC(";
    private static final String KEY_FILE = "connection-store.key";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Id
    private String id;
    private String name;
    private boolean readOnly;
    private String type;
    private String typeName;
    private Map<String, String> options = new HashMap<>();

    public PersistentResourceConnectionDefinition(ResourceConnectionDefinition definition, String maskedPropertyName) {
        this.id = definition.getId();
        this.name = definition.getName();
        this.readOnly = definition.getReadOnly();
        this.type = definition.getResourceConnectionType().getType();
        this.typeName = definition.getResourceConnectionType().getName();
        definition.getOptions().forEach(o -> options.put(o.getName(),
                o.getName().equals(maskedPropertyName) ? hide(o.getValue()) : o.getValue()));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    private static String hide(String value) {
        if (value == null || value.startsWith(HIDDEN_PREFIX)) {
            return value;
        }
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, XMLEncryptor.key(KEY_FILE), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return HIDDEN_PREFIX + Base64.getEncoder().encodeToString(stored) + ")";
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt the masked option", e);
        }
    }

    /** The value as it was given when it is kept encrypted; any other value as it is. */
    public static String reveal(String value) {
        if (value == null || !value.startsWith(HIDDEN_PREFIX)) {
            return value;
        }
        try {
            byte[] stored = Base64.getDecoder().decode(value.substring(HIDDEN_PREFIX.length(), value.length() - 1));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, XMLEncryptor.key(KEY_FILE), new GCMParameterSpec(128, stored, 0, 12));
            return new String(cipher.doFinal(stored, 12, stored.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt the masked option", e);
        }
    }
}
