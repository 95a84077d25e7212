package com.fendabex.adiscope.core.model;

/**
 * Answer of GET /offerwall/v2/sponsorship/validate/item/{itemId}/creatives/{creativesId}/user.
 * Nothing in the SDK reads it.
 */
public class SponsorshipValidateItem {
}
