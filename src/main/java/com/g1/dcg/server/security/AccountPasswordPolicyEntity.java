package com.g1.dcg.server.security;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;

import java.io.Serializable;

/**
 * Keeps the account password policy in the store and checks passwords against it.
 */
public class AccountPasswordPolicyEntity {

    private static final String POLICY_ID = "accountPasswordPolicy";

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void start() {
        entityManager.registerEntity(StoredPolicy.class);
    }

    /**
     * @return a copy of the stored policy; advanced control off when none is stored
     */
    public AccountPasswordPolicy getPasswordPolicy() {
        AccountPasswordPolicy policy = new AccountPasswordPolicy();
        StoredPolicy stored = entityManager.find(StoredPolicy.class, POLICY_ID);
        if (stored != null) {
            policy.setEnableAdvanceControl(stored.isEnableAdvanceControl());
            policy.setMinLength(stored.getMinLength());
        }
        return policy;
    }

    public void updatePasswordPolicy(AccountPasswordPolicy policy) {
        StoredPolicy stored = new StoredPolicy();
        stored.setId(POLICY_ID);
        stored.setEnableAdvanceControl(policy.isEnableAdvanceControl());
        stored.setMinLength(policy.getMinLength());
        entityManager.persist(stored);
    }

    /**
     * @return false when advanced control is on and the password is missing or shorter than the
     *         minimum length
     */
    public boolean validate(UserAccount account) {
        AccountPasswordPolicy policy = getPasswordPolicy();
        if (!policy.isEnableAdvanceControl()) {
            return true;
        }
        String password = account.getPassword();
        return password != null && password.length() >= policy.getMinLength();
    }

    /**
     * The stored form of the policy: one row with a fixed id.
     */
    @NodeEntity(name = "AccountPasswordPolicy")
    public static class StoredPolicy implements Serializable {

        private static final long serialVersionUID = 1L;

        @Id
        private String id;
        private boolean enableAdvanceControl;
        private int minLength;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isEnableAdvanceControl() {
            return enableAdvanceControl;
        }

        public void setEnableAdvanceControl(boolean enableAdvanceControl) {
            this.enableAdvanceControl = enableAdvanceControl;
        }

        public int getMinLength() {
            return minLength;
        }

        public void setMinLength(int minLength) {
            this.minLength = minLength;
        }
    }
}
