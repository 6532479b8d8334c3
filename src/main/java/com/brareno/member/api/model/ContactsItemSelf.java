/*
 * Extends ContactsItem with a country ISO code, so the user's own contact carries its country
 * alongside number, names and email.
 */
package com.brareno.member.api.model;

import com.google.gson.annotations.Expose;

public class ContactsItemSelf extends ContactsItem{

    @Expose(deserialize = true, serialize = true)
    public String countryIso;

    public ContactsItemSelf(String countryIso, String number, String firstName, String lastName, String email) {
        super(number, firstName, lastName, email);
        this.countryIso = countryIso;
    }
    @Override
    public String toString() {
        // Includes the inherited contactId, which the constructor does not set.
        return "ContactsItemSelf{" +
                "contactId=" + contactId +
                ", countryIso='" + countryIso + '\'' +
                ", number='" + number + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
