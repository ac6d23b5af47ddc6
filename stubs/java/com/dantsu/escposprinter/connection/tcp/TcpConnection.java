/*
 * Stand-in for the ESC/POS printer library's TCP connection (the library is not served by any
 * registry reachable here): a real socket to a network printer, opened with a connect timeout.
 */
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection {
    private final String address;
    private final int port;
    private final int timeout;
    private Socket socket;
    private OutputStream stream;

    public TcpConnection(String address, int port, int timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
    }

    public void connect() throws EscPosConnectionException {
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(address, port), timeout);
            stream = newSocket.getOutputStream();
            socket = newSocket;
        } catch (IOException | IllegalArgumentException e) {
            try {
                newSocket.close();
            } catch (IOException ignored) {
            }
            throw new EscPosConnectionException("Unable to connect to " + address + ":" + port + " (" + e.getMessage() + ")");
        }
    }

    /**
     * Writes and flushes the bytes at once, and throws here when not connected; the library's
     * connection instead appends them to a buffer that send() later writes out.
     */
    public void write(byte[] bytes) throws EscPosConnectionException {
        if (stream == null) {
            throw new EscPosConnectionException("Not connected to " + address + ":" + port);
        }
        try {
            stream.write(bytes);
            stream.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to " + address + ":" + port + " (" + e.getMessage() + ")");
        }
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        stream = null;
    }
}
