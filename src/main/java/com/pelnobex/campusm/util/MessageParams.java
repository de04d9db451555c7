/*
 * Holds the organisation, person and profile identifiers sent with each upload.
 */
package com.pelnobex.campusm.util;

class MessageParams {
    String orgCode;
    String personId;
    String profileId;
}
