package com.renvirex.xmobile.platform1.util;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import timber.log.Timber;

/**
 * Sends a test message to a socket address and logs the reply. The hosts are the system properties
 * xmobile.screenshot.destinationHost and xmobile.screenshot.sourceHost, with these defaults.
 *
 */
public class ScreenshotAdbTask extends AsyncTask<Void, Void, String> {

    private static final String DESTINATION_HOST = System.getProperty("xmobile.screenshot.destinationHost", "192.168.3.146");
    private static final int DESTINATION_PORT = 8888;
    private static final int SOURCE_PORT = 8888;
    private static final String SOURCE_HOST = System.getProperty("xmobile.screenshot.sourceHost", "192.168.2.87");

    String textOut = "test";
    String textIn = "";

    @Override
    protected String doInBackground(Void... arg0) {
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;

        Socket socket = null;
        try {
            Timber.v("connecting to socket");
            // Binding the local side to the source address and port fails with IOException unless the
            // device holds that address. The port can also be in use by an earlier socket.
            socket = new Socket(InetAddress.getByName(DESTINATION_HOST), DESTINATION_PORT, InetAddress.getByName(SOURCE_HOST), SOURCE_PORT);
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(socket.getInputStream());

            // writeUTF sends a two-byte length before the text, so the peer must reply with
            // readUTF-style framing too, or readUTF will fail or block.
            dataOutputStream.writeUTF(textOut);
            textIn = dataInputStream.readUTF();
            Timber.v("input:%s", textIn);
        } catch (UnknownHostException e) {
            Timber.e(e.toString());
        } catch (IOException e) {
            Timber.e(e.toString());
        } finally {
            // Closing the socket also closes its streams, so the later close calls have no further
            // effect.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Timber.e(e.toString());
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    Timber.e(e.toString());
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                    Timber.e(e.toString());
                }
            }
        }
        // Always returns an empty string; the reply is kept only in textIn.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
