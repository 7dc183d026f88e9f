package tw.com.galmevel.view;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * Looks for the user's cameras on the local network: a UDP broadcast query, each camera answers
 * with its MAC address. query_ip gives a found camera's LAN address, or null. The property
 * galmevel.lan_broadcast points the query elsewhere (tests: this machine).
 */
public class doLocalCameraExplorerThread extends Thread {
    public static final int DISCOVERY_PORT = 8899;
    private static final HashMap<String, String> cameraIps = new HashMap<>();

    public static synchronized String query_ip(String mac) {
        // Keys are lowercased on both sides, so "AA:BB" finds "aa:bb".
        return mac == null ? null : cameraIps.get(mac.toLowerCase());
    }

    public static synchronized void reset() {
        cameraIps.clear();
    }

    private static synchronized void found(String mac, String ip) {
        cameraIps.put(mac.toLowerCase(), ip);
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // Each receive waits at most 1.5 s; the first silent wait throws and ends the search.
            socket.setSoTimeout(1500);
            byte[] query = "galmevel_discover".getBytes();
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(System.getProperty("galmevel.lan_broadcast", "255.255.255.255")), DISCOVERY_PORT));
            byte[] buffer = new byte[256];
            while (true) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                // getLength bounds the text, as the reused buffer keeps bytes of longer earlier
                // answers; trim drops padding and line ends.
                String mac = new String(answer.getData(), 0, answer.getLength()).trim();
                if (!mac.isEmpty()) found(mac, answer.getAddress().getHostAddress());
            }
        } catch (Exception e) {
            // the search ends when no camera answers any more
        }
    }
}
