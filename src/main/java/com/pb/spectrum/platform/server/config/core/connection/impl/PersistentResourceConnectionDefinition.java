package com.pb.spectrum.platform.server.config.core.connection.impl;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The stored form of a resource connection definition. The value of the masked option (a password)
 * is kept encrypted, as "ENC(...)", and is listed only in that form; a value given in that form
 * again is kept as it is.
 */
@NodeEntity(name = "PersistentResourceConnectionDefinition")
public class PersistentResourceConnectionDefinition implements Serializable {
    private static final String HIDDEN_PREFIX = "ENC(";
    private static final SecretKey KEY = newKey();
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
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return HIDDEN_PREFIX + Base64.getEncoder().encodeToString(stored) + ")";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt the masked option", e);
        }
    }

    private static SecretKey newKey() {
        try {
            return KeyGenerator.getInstance("AES").generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
