/*
 * Ties a search keyword and search site to a set of UniqueProduct entries. The set can be read or
 * written directly, or through getReferenceId and setReferenceId as one semicolon-joined string of
 * UniqueProduct JSON keys.
 */
package com.calvatro.horse.spark.model;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SearchKeyword {
    private Long id;
    private Long searchSiteId;
    private String searchKeyword;
    private Set<UniqueProduct> clientProducts;
    /**
     * Starts at 0 rather than null, so a fresh keyword reports status 0.
     */
    private Integer status = 0;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSearchSiteId() {
        return searchSiteId;
    }

    public void setSearchSiteId(Long searchSiteId) {
        this.searchSiteId = searchSiteId;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }


    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Prefixes each key with a semicolon and drops the first character, so keys K1 and K2 give
     * K1;K2. A null or empty set gives the empty string, and key order follows HashSet iteration.
     */
    public String getReferenceId() {
        if (clientProducts != null) {
            StringBuffer buf = new StringBuffer();

            for (UniqueProduct p : clientProducts) {
                buf.append(";");
                buf.append(p.getJsonKey());
            }
            if (buf.length() > 0)
                return buf.substring(1);
        }
        return "";
    }

    /**
     * A blank string clears the set to null. Otherwise entries whose parsed site id or product
     * code is null are dropped, so a string with no usable entries leaves an empty set, not null.
     */
    public void setReferenceId(String referenceId) {
        if (StringUtils.isBlank(referenceId)) {
            this.clientProducts = null;
        } else {
            Set<UniqueProduct> set = new HashSet<>();
            String[] jsons = referenceId.split(";");
            for (String json : jsons) {
                UniqueProduct p = new UniqueProduct().setJsonKey(json);
                if (p.getSiteId() == null || p.getProductCode() == null)
                    continue;
                set.add(p);
            }
            this.clientProducts = set;
        }
    }

    public Set<UniqueProduct> getClientProducts() {
        return clientProducts;
    }

    public void setClientProducts(Set<UniqueProduct> clientProducts) {
        this.clientProducts = clientProducts;
    }

    /**
     * Creates the set on first use, so adding to a keyword whose set is null works instead of
     * throwing.
     */
    public void addClientProduct(UniqueProduct clientProduct) {
        if (clientProducts == null) {
            clientProducts = new HashSet<>();
        }
        clientProducts.add(clientProduct);
    }
}
