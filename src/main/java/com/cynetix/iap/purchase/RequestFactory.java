/*
 * Every request method funnels through build with its command constant, so argument order is wire
 * order. The built message then serves as the reply holder: IapBase.checkResponse sends its
 * request bytes and parses the answer into it, which is why some methods create a subclass such as
 * EtcInfo whose parseHeader reads extra fields. readFields and text decode replies in the same
 * charset used for writing.
 */
package com.cynetix.iap.purchase;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Builds each request: the 12-byte header (HeaderBuilder, command number as msgCnt), then every
 * field as [1 byte length][MS949 text] (null is length 0). The returned message takes the reply.
 */
public final class RequestFactory {

	/**
	 * Tag passed to HeaderBuilder with every command.
	 */
	static final String HEAD = "IA";

	/**
	 * Each of these 21 numbers is used by exactly one request method below.
	 */
	static final int INIT = 1, IMEI_AUTH = 2, DEVICE_INIT = 3, PAYMENT_INFO = 4, QUERY_ITEM = 5,
			USER_INFO = 6, ETC_INFO = 7, CHARGE_ITEM = 8, CHARGE_TYPE2 = 9, CHARGE_TYPE3 = 10,
			CHARGE_SYNC = 11, ITEM_USE = 12, MEMBERSHIP = 13, PURCHASE_DISMISS = 14,
			OCB_CARD_UPDATE = 15, OCB_POINT_INFO = 16, CULTURE_LAND_CASH = 17, DOTORI_SMS_NUMBER = 18,
			DOTORI_SMS_AUTH = 19, SMS_AUTH_NUMBER = 20, SMS_AUTH = 21;

	/**
	 * Lengths count MS949 bytes, not characters: a Hangul syllable takes two bytes, an ASCII
	 * letter one.
	 */
	private static final Charset MS949 = Charset.forName("MS949");

	/**
	 * Generic so each caller gets back the exact message type it created, ready to parse its own
	 * reply.
	 */
	private static <T extends ResponseMessage> T build(T message, int command, Object... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = HeaderBuilder.buildHeader(HEAD, command);
		out.write(header, 0, header.length);
		for (Object field : fields) {
			// Non-null values go through String.valueOf, so 12 is sent as "12" and Boolean.TRUE as
			// "true"; null becomes a zero-length field.
			byte[] text = field == null ? new byte[0] : String.valueOf(field).getBytes(MS949);
			// The length must fit one byte, so 300 bytes of text are sent as length 255 followed
			// by their first 255 bytes.
			int length = Math.min(text.length, 255);
			out.write(length);
			out.write(text, 0, length);
		}
		message.request = out.toByteArray();
		return message;
	}

	/**
	 * Reads count length-prefixed MS949 fields from offset; null when the message is too short.
	 */
	static String[] readFields(byte[] message, int offset, int count) {
		String[] fields = new String[count];
		for (int i = 0; i < count; i++) {
			// Checks before reading that a length byte exists and fits the rest: with 10 bytes,
			// offset 8 and length 2, 2 > 10 - 8 - 1 = 1, so the result is null.
			if (offset >= message.length || (message[offset] & 0xFF) > message.length - offset - 1) {
				return null;
			}
			// Masked so lengths 128 to 255 read as positive, matching what build can write.
			int length = message[offset++] & 0xFF;
			fields[i] = new String(message, offset, length, MS949).trim();
			offset += length;
		}
		return fields;
	}

	static String text(ResponseMessage message) {
		// Null when there is no message or payload; otherwise the payload as trimmed MS949 text,
		// used as server error text and as an SMS request field.
		return message == null || message.getPayload() == null ? null : new String(message.getPayload(), MS949).trim();
	}

	public static InitConfirmMessage requestInit() {
		// A null appId, before IAPActivity.a(ao) sets it, goes out as an empty field.
		return build(new InitConfirmMessage(), INIT, IapBase.appId);
	}

	public static ResponseMessage requestImeiAuth(String imei) {
		return build(new ResponseMessage(), IMEI_AUTH, IapBase.appId, imei);
	}

	public static ResponseMessage createInitRequest(Context context) {
		return build(new ResponseMessage(), DEVICE_INIT, IapBase.appId, context.getPackageName());
	}

	public static ResponseMessage requestPaymentInfo(EtcInfo etcInfo, ExtraInfo extraInfo, String userKey, String ocbParam,
			String extra, int value1, int value2, int value3, int value4) {
		// Without an EtcInfo the token field goes out empty; the four ints travel as decimal text.
		return build(new ResponseMessage(), PAYMENT_INFO, etcInfo == null ? null : etcInfo.getToken(), userKey, ocbParam,
				extra, value1, value2, value3, value4);
	}

	public static ResponseMessage requestQueryItem(String itemId, String itemName, String extra1, String extra2) {
		return build(new ResponseMessage(), QUERY_ITEM, itemId, itemName, extra1, extra2);
	}

	public static ResponseMessage requestUserInfo(String itemId) {
		return build(new ResponseMessage(), USER_INFO, itemId);
	}

	public static EtcInfo requestEtcInfo(String itemId) {
		return build(new EtcInfo(), ETC_INFO, itemId);
	}

	public static ResponseMessage requestChargeItem(String itemId, String itemName, Boolean flag, String extra1,
			String extra2, Boolean extra3) {
		return build(new ResponseMessage(), CHARGE_ITEM, itemId, itemName, flag, extra1, extra2, extra3);
	}

	public static ResponseMessage requestChargeType2(String itemId, String itemName, String flag, int chargeType,
			String extra1, String extra2, boolean extra3, String extra4) {
		return build(new ResponseMessage(), CHARGE_TYPE2, itemId, itemName, flag, chargeType, extra1, extra2, extra3, extra4);
	}

	public static ResponseMessage requestChargeType3(String itemId, String itemName, String flag, int chargeType,
			String extra1, String extra2, boolean extra3, String extra4) {
		return build(new ResponseMessage(), CHARGE_TYPE3, itemId, itemName, flag, chargeType, extra1, extra2, extra3, extra4);
	}

	public static ResponseMessage requestChargeSync() {
		return build(new ResponseMessage(), CHARGE_SYNC, IapBase.appId);
	}

	public static ItemUseConfirmMessage requestItemUse(String itemId) {
		return build(new ItemUseConfirmMessage(), ITEM_USE, itemId);
	}

	public static ResponseMessage requestMembership(int mode, String itemId) {
		return build(new ResponseMessage(), MEMBERSHIP, mode, itemId);
	}

	public static ResponseMessage requestPurchaseDismiss(String itemId) {
		return build(new ResponseMessage(), PURCHASE_DISMISS, itemId);
	}

	public static ResponseMessage requestOcbCardUpdate(String cardId, String cardInfo) {
		return build(new ResponseMessage(), OCB_CARD_UPDATE, cardId, cardInfo);
	}

	public static OcbPointInfo requestOcbPointInfo(String userKey, String ocbParam) {
		return build(new OcbPointInfo(), OCB_POINT_INFO, userKey, ocbParam);
	}

	public static ResponseMessage createCultureLandCashRequest(String userKey, String pin, String serial) {
		return build(new ResponseMessage(), CULTURE_LAND_CASH, userKey, pin, serial);
	}

	public static DotoriSmsMessage createDotoriSmsNumberRequest(Context context, int type, String userKey) {
		return build(new DotoriSmsMessage(), DOTORI_SMS_NUMBER, context.getPackageName(), type, userKey);
	}

	public static ResponseMessage createDotoriSmsAuthRequest(Context context, String pin, String serial, String number,
			String userKey) {
		return build(new ResponseMessage(), DOTORI_SMS_AUTH, context.getPackageName(), pin, serial, number, userKey);
	}

	public static SmsAuthNumberMessage createSmsAuthNumberRequest(String param, int type, ResponseMessage userInfo,
			String extra) {
		// Sends the user info reply's payload text, empty when userInfo or its payload is null.
		return build(new SmsAuthNumberMessage(), SMS_AUTH_NUMBER, param, type, text(userInfo), extra);
	}

	public static SmsAuthNumberMessage createSmsAuthRequest(String param, String extra) {
		return build(new SmsAuthNumberMessage(), SMS_AUTH, param, extra);
	}
}
