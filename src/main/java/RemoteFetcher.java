import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RemoteFetcher implements Runnable {
    // our connection is an HttpConnection with an associated InputStream and OutputStream
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;

    // flag that indicates whether we are processing a request from the queue.
    boolean running = false;

    // request type of the request currently being processed. This value is copied from
    // the pendingIds[] queue.
    int requestType;

    // request mode set by enqueue(); only mode 2 performs a fetch.
    private byte requestMode;

    // Size of pending request text payload for each slot.
    private short[] pendingLengths;

    // request text bytes for each queued slot.
    private byte[][] pendingPayloads;

    // request id for each queued slot.
    private int[] pendingIds;

    // request bytes of the currently dequeued request
    private byte[] payload;

    // request text that enqueue() copies into a free slot.
    String requestText;

    // 0 when done, 1 or 2 while a request is in progress, negative on error
    byte resultCode;

    int requestId;

    private byte[] keyBytes;
    private int keyIndex;

    private byte failureCode;

    // owning session
    Session owner;

    private String[] urlParts;
    long lastConnectTime = 0L;

    public RemoteFetcher() {
        pendingLengths = new short[3];
        pendingPayloads = new byte[3][];
        keyIndex = 0;
        pendingIds = new int[3];
        running = false;
        keyBytes = new byte[15];
        urlParts = new String[11];
        resultCode = 0;
        requestId = 0;
        clearPending();
    }
    public final void run() {
        int slot = 0; // pending slot index
        for (int cycles = 0; cycles < 3; ++cycles) {
            if (pendingLengths[slot] > 0) {
                resultCode = 2; 
                payload = new byte[pendingLengths[slot]];

                for (int pos = 0; pos < payload.length; ++pos) {
                    payload[pos] = pendingPayloads[slot][pos];
                }

                pendingLengths[slot] = 0;
                pendingPayloads[slot] = null;
                requestType = pendingIds[slot];

                // execute the request. If 'fetch()' is unsuccessful, 
                // stop running.
                if (!fetch()) {
                    break;
                }

                // scan all three slots again after a processed request.
                cycles = -1;
            }
            slot = (slot + 1) % 3;
        }

        running = false;
    }

    final void clearPending() {
        for (int i = 0; i < 0x3; ++i) {
            pendingLengths[i] = 0;
        }
    }
    final void enqueue(byte mode) {
        requestMode = mode;

        for (int slot = 0; slot < 0x3; ++slot) {
            if (pendingLengths[slot] != 0) {
                continue;
            }

            pendingPayloads[slot] = new byte[requestText.length()];

            for (int pos = 0; pos < pendingPayloads[slot].length; ++pos) {
                pendingPayloads[slot][pos] = (byte)requestText.charAt(pos);
            }
            pendingIds[slot] = requestId;
            // the length marks the slot filled for run(): set it last
            pendingLengths[slot] = (short)requestText.length();

            if (!running) {
                running = true;
                new Thread(this).start();
            }

            break;
        }
    }

    private boolean fetch() {
        owner.checkByte = 1;
        owner.progress.stage = 700000;

        try {
            if (requestMode == 2) {
                // payload present?
                if (payload != null) {
                    failureCode = 0;

                    // build the URL parts from the owner's text table once
                    if (urlParts[0] == null || urlParts[0] == "") {
                        for (int i = 0; i < 11; ++i) { 
                            urlParts[i] = ""; 
                            int startOffset = owner.offsets[158 + i]; 
                            int endOffset = owner.offsets[158 + i + 1];

                            for (int k = startOffset; k < endOffset; ++k) {
                                urlParts[i] += (char)(owner.textBytes[k] & 255);
                            }
                        }
                    }

                    String baseUrl = urlParts[0];  

                    owner.checkByte = (byte)(owner.offsets[159] - owner.offsets[158]);
                    owner.progress.stage = 701000;

                    // derive the response key from the first URL part and the owner's xor seed.
                    for (int j = 0; j < keyBytes.length; j++) {
                        keyBytes[j] = (byte) (baseUrl.charAt(j) ^ owner.xorSeed >> (8 * (j % 4)));
                    }

                    owner.progress.stage = 702000;

                    // request URL: the owner's base URL followed by the payload characters
                    String getUrl = owner.baseUrl();

                    for (int j = 0; j < payload.length; ++j) {
                        getUrl += (char)(payload[j] & 255);
                    }

                    payload = null;
                    owner.progress.stage = 703000;

                    // counter of connection retries.
                    int retries = 0;

                    do {
                        lastConnectTime = System.currentTimeMillis();
                        int token = owner.activeToken = owner.tokenSource.nextToken(-1) & 0x7FFFFFFF;

                        owner.progress.stage = 704000;

                        connection = (HttpConnection)Connector.open(getUrl);

                        // a newer request replaced this one
                        if (token != owner.activeToken) {
                            connection.close();
                            connection = null;
                            return false;
                        }
                        resultCode = 1;
                        owner.progress.stage = 704100;
                        connection.setRequestMethod("GET");

                        owner.progress.stage = 704200;
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpConnection.HTTP_OK) {
                            owner.progress.stage = 704300;

                            inputStream = connection.openInputStream();

                            owner.progress.stage = 704400;

                            // response length as a big-endian int
                            int responseLength = (inputStream.read() << 24) | (inputStream.read() << 16) | (inputStream.read() << 8) | inputStream.read();

                            if (token != owner.activeToken)
                            {
                                inputStream.close();
                                connection.close();
                                inputStream = null;
                                connection = null;
                                return false;
                            }

                            if (responseLength < 0 || responseLength > owner.buffer.length) {
                                throw new IOException("Invalid response length");
                            }

                            int checksum = 0;

                            owner.progress.stage = 704500;

                            keyIndex = 0;
                            for (int i = 0; i < responseLength; i++) {
                                owner.buffer[i] = (byte)readKeyedByte();
                                checksum ^= owner.buffer[i];
                            }

                            owner.progress.stage = 704600;

                            if (checksum + owner.checkByte == 0) {
                                break;
                            }
                        }
                    } while (++retries < 1);

                    owner.progress.stage = 705000;

                    if (retries >= 1) {
                        failureCode = 1;
                        throw new IOException("Too many connection retries");
                    }

                    owner.progress.stage = 706000;

                    lastConnectTime = 0L;

                    // the first response byte becomes the owner's status
                    if (requestType == owner.skipType) {
                        owner.skipType = -1;
                        owner.status = 0;
                    } else {
                        owner.status = owner.buffer[0];
                        owner.mode = 1;
                        owner.cursorA = 0;
                        owner.cursorB = 0;
                    }
                    if (owner.reconnectFlag > 0) {
                        owner.reconnectFlag = (byte) (owner.status > 0 ? 2 : 0);
                    }

                    owner.refresh();

                    if (requestType == 30 && owner.progress.phase == 1) {
                        owner.progress.phase = 2;
                        owner.lastFlag = -1;
                    }
                }

                resultCode = 0;
            } else {
                resultCode = 0;
            }

        } catch (SecurityException ex) {
            resultCode = -1;
            owner.progress.stage = owner.progress.stage - resultCode;
            if (owner.log.length() < 50) {
                owner.log += owner.progress.stage + "_";
            }
            ex.printStackTrace();
        } catch (ConnectionNotFoundException ex) {
            resultCode = -2;
            owner.progress.stage = owner.progress.stage - resultCode;
            if (owner.log.length() < 50) {
                owner.log += owner.progress.stage + "_";
            }
            ex.printStackTrace();
        } catch (IOException ex) {
            resultCode = -5;
            owner.progress.stage = owner.progress.stage - (resultCode - failureCode);
            if (owner.log.length() < 50) {
                owner.log += owner.progress.stage + "_";
            }
            ex.printStackTrace();
        } catch (Exception ex) {
            resultCode = -8;
            owner.progress.stage = owner.progress.stage - resultCode;
            if (owner.log.length() < 50) {
                owner.log += owner.progress.stage + "_";
            }
            ex.printStackTrace();
        }

        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception exs) {
            exs.printStackTrace();
        }

        // drop the connection state.
        connection = null;
        inputStream = null;
        outputStream = null;

        lastConnectTime = 0L;
        if (requestMode == 2 && resultCode < 0 && !owner.progress.aborted &&
                requestType != 60 && requestType != 0 && requestType != 39 && requestType != 31 && requestType != 30) {
            owner.postEvent(63, true);
        }
        owner.lastTime = System.currentTimeMillis();
        if (requestMode == 2 && resultCode < 0) {
            owner.status = 0;
        } 
        return true;
    }

    // read one byte from the response and xor it with the rolling key
    private int readKeyedByte() {
        int value = 0;

        try {
            value = inputStream.read() ^ keyBytes[keyIndex];
            keyIndex = (keyIndex + 1) % keyBytes.length;
        } catch (IOException ex) {
        }

        // returns 0 on read error
        return value;
    }
}
