/*
 * Read-only card data for the loyalty screens. It holds the title, balance, photo, expiry date,
 * rules, the stores where the card is valid, and the service paths of the card and its prizes.
 * Only the store list is guarded against null.
 */
package br.com.ralvefen.carambolah.models;

import br.com.ralvefen.common.models.Model;
import br.com.ralvefen.common.models.Store;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A loyalty card with the user's balance; the URIs are paths under the service root.
 */
public class LoyaltyCard extends Model {

    private String title;
    /**
     * It is a Double, not a double, so a missing balance stays null and callers must check before
     * unboxing.
     */
    private Double balance;
    private String photo;
    private Date validUntil;
    private String rules;
    private String resourceUri;
    private String prizesUri;
    private List<Store> validStores = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public Double getBalance() {
        return balance;
    }

    public String getPhoto() {
        return photo;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public String getRules() {
        return rules;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public String getPrizesUri() {
        return prizesUri;
    }

    public List<Store> getValidStores() {
        // A null list is replaced by an empty one and stored, so later calls return that same
        // list.
        if (validStores == null) {
            validStores = new ArrayList<>();
        }
        return validStores;
    }
}
