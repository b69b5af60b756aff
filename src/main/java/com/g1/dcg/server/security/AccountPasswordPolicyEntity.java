package com.g1.dcg.server.security;

import com.pb.spectrum.api.persistence.EntityManager;

/**
 * Keeps the account password policy in the store and checks passwords against it.
 */
public class AccountPasswordPolicyEntity {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void start() {
        entityManager.registerEntity(AccountPasswordPolicy.class);
    }

    /**
     * @return a copy of the stored policy; advanced control off when none is stored
     */
    public AccountPasswordPolicy getPasswordPolicy() {
        AccountPasswordPolicy stored = entityManager.find(AccountPasswordPolicy.class, AccountPasswordPolicy.ID);
        return stored != null ? stored : new AccountPasswordPolicy();
    }

    public void updatePasswordPolicy(AccountPasswordPolicy policy) {
        entityManager.persist(policy);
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
}
