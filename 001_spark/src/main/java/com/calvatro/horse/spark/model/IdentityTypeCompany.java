/*
 * Pairs an identity type code with a company id, both plain strings with no checks.
 */
package com.calvatro.horse.spark.model;

public class IdentityTypeCompany {

    private String identity_type_code;

    private String company_id;

    public String getIdentity_type_code() {
        return identity_type_code;
    }

    public void setIdentity_type_code(String identity_type_code) {
        this.identity_type_code = identity_type_code;
    }

    public String getCompany_id() {
        return company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }
}
