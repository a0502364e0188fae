// Stand-in for the network time servers that util/SntpClient asks (string sntp_servers, here
// "localhost"): an SNTP server (RFC 4330) on UDP 127.0.0.1:123 that answers each client request
// (mode 3) with a server reply (mode 4, stratum 1) carrying the machine's clock: originate = the
// request's transmit timestamp, receive = when it arrived, transmit = when the reply leaves.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

final class SntpServer {
    private static final int PORT = 123;
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private SntpServer() { }

    /** Binds the port (throws when it is taken or needs rights) and answers on a daemon thread. */
    static String start() throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread thread = new Thread(() -> serve(socket), "stand-in sntp");
        thread.setDaemon(true);
        thread.start();
        return "udp 127.0.0.1:" + PORT;
    }

    private static void serve(DatagramSocket socket) {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                long received = System.currentTimeMillis();
                if (packet.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue;
                }
                byte[] reply = new byte[48];
                reply[0] = (byte) ((buffer[0] & 0x38) | 4); // leap 0, client's version, mode 4
                reply[1] = 1; // stratum 1: the machine's clock is the reference
                reply[2] = buffer[2]; // poll
                reply[3] = (byte) -20; // precision about a microsecond
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4);
                writeTimeStamp(reply, 16, received); // reference
                System.arraycopy(buffer, 40, reply, 24, 8); // originate
                writeTimeStamp(reply, 32, received); // receive
                writeTimeStamp(reply, 40, System.currentTimeMillis()); // transmit
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                System.out.println("stand-in time server: " + e);
            }
        }
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        long fraction = ((time % 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
