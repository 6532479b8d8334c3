package com.fendabex.adiscope.core.model;

/** Answer of the sponsorship info route. */
public class SponsorshipInfo {
}
