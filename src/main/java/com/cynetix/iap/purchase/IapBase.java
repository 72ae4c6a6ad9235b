package com.cynetix.iap.purchase;

import android.content.Context;

import com.cynetix.iap.strings.ErrorCode;
import com.cynetix.iap.strings.ErrorMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Owner of the purchase tasks: runs them one at a time, sends their requests to the billing server
 * and reports each result code through onResult.
 */
public class IapBase {

	/** Billing server as "host:port"; the system property cynetix.iap.server overrides it. */
	static final String SERVER = "127.0.0.1:7070";

	private static final int TIMEOUT = 10000;

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static String appId, userKey, token, key, secret;
	public static String queryItemId, queryItemName, queryExtra1, queryExtra2, ocbParam;
	public static boolean ignoreLimitError = false, limitExceeded = false;
	public static EtcInfo etcInfo;
	public static ExtraInfo extraInfo;
	public static OcbPointInfo ocbPointInfo;
	public static ResponseMessage userInfo, cultureLandResponse;
	public static DotoriSmsMessage smsResponse;

	public final Context context;
	public String imei, purchaseData;
	public MessageType state;
	public int subErrorCode = 0;
	public String errorMessage;
	public ResponseMessage response, syncResponse;
	public ItemUseConfirmMessage itemUseResponse;
	public SmsAuthNumberMessage smsAuthMessage;

	public IapBase(Context context) {
		this.context = context;
	}

	/** Receives each result code with its payload, on the task's thread. */
	protected void onResult(int code, Object payload) {
	}

	public final Future<?> execute(Callable<?> task) {
		return executor.submit(task);
	}

	public final void authorize() {
		execute(new ImeiAuthTask(this, 0));
	}

	public final void queryItem(String itemId, String itemName, String extra1, String extra2) {
		execute(new QueryItemTask(this, 0, itemId, itemName, extra1, extra2, null, 0, 0, 0, 0));
	}

	public final void chargeItem(String itemId, String itemName, String extra1, String extra2) {
		execute(new ChargeItemTask(this, itemId, itemName, Boolean.FALSE, extra1, extra2, Boolean.FALSE));
	}

	/**
	 * Starts a job; false (nothing sent) until a(ao) has given the app ID.
	 */
	boolean prepareRequest(int type, String pin, String key) {
		subErrorCode = 0;
		errorMessage = null;
		return appId != null;
	}

	static void notifyResult(IapBase owner, int code, Object payload) {
		owner.onResult(code, payload);
	}

	/**
	 * Sends the message's request and parses the reply into it. True when the reply's code is 0;
	 * else subErrorCode holds it (-11 connect, -12 send, -13 receive, -10 malformed reply) and
	 * errorMessage the server's text.
	 */
	static boolean checkResponse(IapBase owner, ResponseMessage message) {
		if (message == null) {
			return fail(owner, -10, ErrorMessages.get(ErrorCode.ERROR_NONE_PARAMETER_STRING));
		}
		String server = System.getProperty("cynetix.iap.server", SERVER);
		int colon = server.lastIndexOf(':');
		HostPort address = new HostPort(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
		byte[] reply;
		Socket socket = new Socket();
		try {
			try {
				socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), TIMEOUT);
				socket.setSoTimeout(TIMEOUT);
			} catch (IOException e) {
				return fail(owner, -11, ErrorMessages.get(ErrorCode.ERROR_NETWORK_CONNECT_CHECK_STRING));
			}
			try {
				socket.getOutputStream().write(message.request);
				socket.shutdownOutput();
			} catch (IOException e) {
				return fail(owner, -12, ErrorMessages.get(ErrorCode.ERROR_NETWORK_SEND_RECV_CHECK_STRING));
			}
			try {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				reply = out.toByteArray();
			} catch (IOException e) {
				return fail(owner, -13, ErrorMessages.get(ErrorCode.ERROR_NETWORK_SEND_RECV_CHECK_STRING));
			}
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		if (reply.length == 0) {
			return fail(owner, -13, ErrorMessages.get(ErrorCode.ERROR_NETWORK_SEND_RECV_CHECK_STRING));
		}
		try {
			message.parseHeader(reply);
		} catch (RuntimeException e) {
			// A reply too short for its header and length byte.
			message.setCommandCode((byte) -10);
		}
		if (message.getCommandCode() == 0) {
			owner.subErrorCode = 0;
			return true;
		}
		String text = RequestFactory.text(message);
		return fail(owner, message.getCommandCode(), text == null || text.length() == 0
				? ErrorMessages.get(ErrorCode.ERROR_NETWORK_SEND_RECV_CHECK_STRING) : text);
	}

	private static boolean fail(IapBase owner, int code, String text) {
		owner.subErrorCode = code;
		owner.errorMessage = text;
		return false;
	}
}
