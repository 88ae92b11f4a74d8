/*
 * A serializable bean for one account record, with plain getters and setters that perform no
 * checks. The boxed Long id starts as null, and the primitive active flag starts as false.
 */
package net.torlevia.tcc.model;

import java.io.Serializable;

public class LaureateAccount implements Serializable {

    /**
     * Boxed so that a record without an id reads as null rather than as 0.
     */
    private Long id;
    private String accountId;
    private String memberAccountType;
    private String relationWithMainAccount;
    private boolean active;

    public String getAccountId() {
        return accountId;
    }

    public Long getId() {
        return id;
    }

    public String getMemberAccountType() {
        return memberAccountType;
    }

    public String getRelationWithMainAccount() {
        return relationWithMainAccount;
    }

    public boolean isActive() {
        return active;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMemberAccountType(String memberAccountType) {
        this.memberAccountType = memberAccountType;
    }

    public void setRelationWithMainAccount(String relationWithMainAccount) {
        this.relationWithMainAccount = relationWithMainAccount;
    }

}
