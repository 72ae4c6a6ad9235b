/*
 * Supplies the English text shown for each ErrorCode, from prompts and button labels to error
 * sentences; IapBase.checkResponse stores some of these texts in errorMessage when a request has
 * no message, cannot connect, fails to send or receive, or gets no server text.
 */
package com.cynetix.iap.strings;

/**
 * Text of each ErrorCode.
 */
public final class ErrorMessages {

	public static String get(ErrorCode code) {
		// A null code throws NullPointerException at ordinal(). The ordinal only indexes
		// ErrorCodeOrdinalMap's array; the number stored there picks the case, so the text depends
		// on that map, not on the enum's order.
		switch (ErrorCodeOrdinalMap.access$000()[code.ordinal()]) {
		// Cases 1 to 53 share one table of labels, prompts and error sentences.
		case 1: return "Processing...";
		case 2: return "Automatic payment";
		case 3: return "I agree to the automatic payment.";
		case 4: return "This item is paid automatically every month.";
		case 5: return "Checking your phone...";
		case 6: return "Cannot connect to the network. Please check your connection.";
		case 7: return "Sending or receiving failed. Please try again.";
		case 8: return "The purchase failed.";
		case 9: return "The item query failed.";
		case 10: return "Internet access is not available.";
		case 11: return "Please activate your USIM.";
		case 12: return "Please enter all 13 digits of your resident number.";
		case 13: return "User certification failed.";
		case 14: return "Please update to the full version.";
		case 15: return "A required parameter is missing.";
		case 16: return "The automatic payment could not be set up.";
		case 17: return "Do you want to pay for this item automatically every month?";
		case 18: return "Do you want to cancel the automatic payment?";
		case 19: return "T-Store app is not installed.";
		case 20: return "SMS number authentication failed.";
		case 21: return "The authentication SMS has been sent.";
		case 22: return "The authentication SMS could not be sent.";
		case 23: return "Dotori member information";
		case 24: return "Dotori count";
		case 25: return "Dotori inquiry";
		case 26: return "Culture-land inquiry";
		case 27: return "Do you want to delete the OCB card?";
		case 28: return "OCB inquiry";
		case 29: return "Register an OCB card";
		case 30: return "Register";
		case 31: return "Change card";
		case 32: return "Delete card";
		case 33: return "won";
		case 34: return "Use";
		case 35: return "In use";
		case 36: return "Cancel use";
		case 37: return "Monthly automatic payment";
		case 38: return "Secure payment";
		case 39: return "Total payment";
		case 40: return "Danal payment";
		// Same text as case 37, so two codes read alike to the user.
		case 41: return "Monthly automatic payment";
		case 42: return "Privacy policy";
		case 43: return "Request authorization";
		case 44: return "Number reclaimed";
		case 45: return "Request a number";
		case 46: return "Enter the security code";
		case 47: return "Authentication is not used.";
		case 48: return "Receive code";
		case 49: return "Last request";
		case 50: return "In development";
		case 51: return "Enter your T store password.";
		case 52: return "Please enter the password again.";
		case 53: return "Cancel";
		// Any number outside 1 to 53 returns null, so a caller can receive no text at all.
		default: return null;
		}
	}
}
