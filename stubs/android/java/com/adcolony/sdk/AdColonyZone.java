/* Stand-in for an AdColony zone, handed to an unfilled request. */
package com.adcolony.sdk;

public class AdColonyZone {
}
