/*
 * Holds one device contact as public fields marked @Expose for both writing and reading by Gson.
 * readContacts fills the number and name through the constructor, and lists of these objects
 * become the "contacts" part of the uploaded payload.
 */
package com.brareno.member.api.model;

import com.google.gson.annotations.Expose;

/**
 * One device contact as it is uploaded.
 */
public class ContactsItem {

    @Expose(deserialize = true, serialize = true)
    public long contactId;

    @Expose(deserialize = true, serialize = true)
    public String number;

    @Expose(deserialize = true, serialize = true)
    public String firstName;

    @Expose(deserialize = true, serialize = true)
    public String lastName;

    @Expose(deserialize = true, serialize = true)
    public String email;

    /**
     * contactId is not a constructor argument, so it stays 0 until the caller sets it.
     */
    public ContactsItem(String number, String firstName, String lastName, String email) {
        this.number = number;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }
}
