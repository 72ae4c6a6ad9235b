// Stand-in for the T store billing server (plain JDK, in-process on 127.0.0.1): reads the request
// packets com.cynetix.iap writes and answers in the reply layout it reads. Charges answer unpaid
// unless a test calls setPaid(true). It keeps a user key per phone (IMEI) it authorised, numbers
// the serials and tokens it issues, and sends a fresh SMS code on each number request; the auth
// request must bring that code back (tests read it with lastSmsCode(), as the phone would).
package com.cynetix.iap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class TStoreServer {
    // Command numbers as the client's RequestFactory numbers them.
    public static final int INIT = 1, IMEI_AUTH = 2, ETC_INFO = 7, CHARGE_ITEM = 8, CHARGE_TYPE2 = 9,
            CHARGE_TYPE3 = 10, ITEM_USE = 12, DOTORI_SMS_NUMBER = 18, DOTORI_SMS_AUTH = 19, SMS_AUTH_NUMBER = 20,
            SMS_AUTH = 21;
    private static final Charset MS949 = Charset.forName("MS949");

    private final ServerSocket socket;
    private final Thread thread;
    private volatile boolean paid = false;
    /** Commands answered with a given code instead of 0. */
    public final Map<Integer, Integer> failures = new ConcurrentHashMap<>();
    /** When set, every reply is cut after its command code byte. */
    public volatile boolean shortReply = false;
    /** Each request received: its command number, then its fields. */
    public final List<String[]> requests = new ArrayList<>();
    /** User key of each phone (IMEI) authorised, and of the last one. */
    private final Map<String, String> users = new HashMap<>();
    private String user;
    /** SMS codes sent and not yet used: code -> the number (LG U+) or serial (Dotori) it was sent for. */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private volatile String lastSmsCode;
    private long issued = 0;
    private int smsSent = 0;

    private TStoreServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    client.getOutputStream().write(answer(readAll(client.getInputStream())));
                } catch (IOException e) {
                    // closed
                }
            }
        }, "TStoreServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static TStoreServer start() throws IOException {
        return new TStoreServer();
    }

    /** "127.0.0.1:port", the value of the client's cynetix.iap.server setting. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** For tests: the SMS code last sent, as the phone received it. */
    public String lastSmsCode() {
        return lastSmsCode;
    }

    public void stop() throws IOException, InterruptedException {
        socket.close();
        thread.join();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private byte[] answer(byte[] request) {
        int command = Integer.parseInt(new String(request, 2, 10, MS949).trim());
        List<String> fields = new ArrayList<>();
        fields.add(String.valueOf(command));
        for (int at = 12; at < request.length; at += 1 + (request[at] & 0xFF)) {
            fields.add(new String(request, at + 1, request[at] & 0xFF, MS949));
        }
        synchronized (requests) {
            requests.add(fields.toArray(new String[0]));
        }
        int code = 0;
        String text = "";
        String smsFor = null;
        if (failures.containsKey(command)) {
            code = failures.get(command);
            text = "Error " + code;
        } else if ((command == INIT || command == IMEI_AUTH) && fields.get(fields.size() - 1).isEmpty()) {
            code = 1;
            text = command == INIT ? "Unknown app." : "Unknown phone.";
        } else if ((command == CHARGE_ITEM || command == CHARGE_TYPE2 || command == CHARGE_TYPE3) && !paid) {
            code = 9;
            text = "Payment was not completed.";
        } else if (command == ETC_INFO && user == null) {
            code = 1;
            text = "Unknown phone.";
        } else if (command == SMS_AUTH && (smsFor = smsCodes.remove(fields.get(1))) == null
                || command == DOTORI_SMS_AUTH && !smsCodes.remove(fields.get(2), fields.get(3))) {
            code = 1;
            text = "Wrong SMS code.";
        }
        if (command == IMEI_AUTH && code == 0) {
            user = users.computeIfAbsent(fields.get(2), imei -> "U" + (users.size() + 1));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I');
        out.write('I');
        byte[] sequence = String.valueOf(command + 1).getBytes(MS949);
        out.write(sequence, 0, sequence.length);
        out.write(new byte[10 - sequence.length], 0, 10 - sequence.length);
        out.write(code);
        if (shortReply) {
            return out.toByteArray();
        }
        writeField(out, text);
        if (command == INIT) {
            out.write(0);
            writeFixed(out, String.format("%014d", ++issued), 14);
            out.write(0);
        } else if (command == ETC_INFO) {
            writeField(out, user == null ? "" : user);
            writeField(out, "T" + ++issued);
        } else if (command == ITEM_USE) {
            writeFixed(out, fields.get(1), 10);
            writeFixed(out, "Item " + fields.get(1), 30);
            out.write(1);
        } else if (command == DOTORI_SMS_NUMBER) {
            // The serial of this SMS and its number among those sent.
            String serial = String.valueOf(++issued);
            if (code == 0) smsCodes.put(sendSms(), serial);
            writeField(out, serial);
            writeField(out, String.valueOf(smsSent));
        } else if (command == SMS_AUTH_NUMBER) {
            // The code goes to the number the request gave; the reply names that number.
            if (code == 0) smsCodes.put(sendSms(), fields.get(1));
            writeField(out, fields.get(1));
        } else if (command == SMS_AUTH) {
            writeField(out, smsFor == null ? "" : smsFor);
        }
        return out.toByteArray();
    }

    private String sendSms() {
        smsSent++;
        lastSmsCode = String.format("%06d", random.nextInt(1000000));
        return lastSmsCode;
    }

    private static void writeField(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(MS949);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeFixed(ByteArrayOutputStream out, String text, int size) {
        byte[] bytes = text.getBytes(MS949);
        byte[] field = new byte[size];
        System.arraycopy(bytes, 0, field, 0, Math.min(size, bytes.length));
        out.write(field, 0, size);
    }
}
