package com.cynetix.iap.purchase;

/**
 * OCB point reply; the points come as the payload text. Payload of 1134.
 */
public final class OcbPointInfo extends ResponseMessage {
}
