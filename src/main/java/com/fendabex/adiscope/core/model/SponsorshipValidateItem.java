package com.fendabex.adiscope.core.model;

/** Answer of the sponsorship item validation route. */
public class SponsorshipValidateItem {
}
