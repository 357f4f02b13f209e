// Stand-in for the app's backend, which cannot be had; written from the app's own calls.
// HTTPS :443 for ad.backend.example and adworker.backend.example (panel, connect, comment),
// HTTP :80 for update-server.example (update and the file it names), and the UDP VPN servers
// that the data file names: they answer IPv4 pings sent through the AES tunnel.
// Start it by itself: java stubs/backend/stub/Backend.java stubs/backend.properties
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public final Properties data = new Properties();
    private final File dir;
    private final Set<String> commented = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> tunAddresses = new ConcurrentHashMap<>();
    // nonce of a connect -> the key and iv handed out for it, newest last
    private final Map<String, byte[][]> sessions = new LinkedHashMap<>();
    private final List<DatagramSocket> vpnSockets = new ArrayList<>();
    private HttpsServer https;
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        new Backend(new File(args.length > 0 ? args[0] : "stubs/backend.properties")).start();
    }

    public Backend(File dataFile) throws IOException {
        dir = dataFile.getAbsoluteFile().getParentFile();
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
    }

    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "backend.p12"))) {
            keys.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "backend".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::api);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::update);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        for (int i = 0; i < serverCount(); i++) {
            for (String[] server : vpnServers(i)) {
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(server[0], Integer.parseInt(server[1])));
                vpnSockets.add(socket);
                new Thread(() -> relay(socket)).start();
            }
        }
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        vpnSockets.forEach(DatagramSocket::close);
    }

    private int serverCount() {
        return Integer.parseInt(data.getProperty("servers"));
    }

    // address, port, prob of each VPN server of the server at that index
    private List<String[]> vpnServers(int index) {
        List<String[]> servers = new ArrayList<>();
        for (String entry : data.getProperty("server." + index + ".vpn", "").trim().split("\\s+")) {
            if (!entry.isEmpty()) {
                servers.add(entry.split(":"));
            }
        }
        return servers;
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String uuid = params.get("uuid");
        String path = exchange.getRequestURI().getPath();
        String body;
        if (uuid == null || uuid.isEmpty()) {
            body = failure("uuid is missing");
        } else if (data.getProperty("maintenance") != null) {
            body = failure(data.getProperty("maintenance"));
        } else if (path.equals("/panel")) {
            body = panel(uuid);
        } else if (path.equals("/connect")) {
            body = connect(uuid, params.get("vpn_id"), params.get("nonce"));
        } else if (path.equals("/comment")) {
            commented.add(uuid);
            body = "{\"succ\":true}";
        } else {
            send(exchange, 404, "application/json", failure("unknown request").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private String panel(String uuid) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < serverCount(); i++) {
            list.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1)
                    .append(",\"vpn_id\":").append(data.getProperty("server." + i + ".vpn_id"))
                    .append(",\"name\":").append(quote(data.getProperty("server." + i + ".name")))
                    .append(",\"icon_name\":").append(quote(data.getProperty("server." + i + ".icon_name"))).append("}");
        }
        String tips = data.getProperty("tips", "");
        return "{\"succ\":true,\"is_vip\":" + data.getProperty("is_vip") + ",\"deadtime\":" + data.getProperty("deadtime")
                + ",\"is_show_ad\":" + data.getProperty("is_show_ad") + ",\"update_checker\":" + data.getProperty("update_checker")
                + ",\"show_comment_tip\":" + !commented.contains(uuid) + ",\"download_url\":" + quote(data.getProperty("download_url"))
                + ",\"vpn_list\":[" + list + "]" + (tips.isEmpty() ? "" : ",\"tips\":" + quote(tips)) + "}";
    }

    private String connect(String uuid, String vpnId, String nonce) {
        int index = -1;
        for (int i = 0; i < serverCount(); i++) {
            if (vpnId == null ? i == 0 : vpnId.equals(data.getProperty("server." + i + ".vpn_id"))) {
                index = i;
            }
        }
        List<String[]> servers = index < 0 ? new ArrayList<>() : vpnServers(index);
        if (servers.isEmpty()) {
            return failure("no VPN server for vpn_id " + vpnId);
        }
        byte[][] keyIv;
        synchronized (sessions) {
            // both hosts get the same nonce for one connect: they hand out the same key
            keyIv = sessions.computeIfAbsent(String.valueOf(nonce), n -> new byte[][]{random(16), random(16)});
        }
        int host = tunAddresses.computeIfAbsent(uuid, u -> tunAddresses.size() + 2);
        StringBuilder info = new StringBuilder();
        for (String[] server : servers) {
            info.append(info.length() == 0 ? "" : ",").append("{\"address\":").append(quote(server[0]))
                    .append(",\"port\":").append(server[1]).append(",\"prob\":").append(server[2]).append("}");
        }
        return "{\"succ\":true,\"tun_config\":\"10.8." + (host / 250) + "." + (host % 250) + "/24\""
                + ",\"aes_crypto_key\":" + quote(Base64.getEncoder().encodeToString(keyIv[0]))
                + ",\"aes_crypto_iv\":" + quote(Base64.getEncoder().encodeToString(keyIv[1]))
                + ",\"vpn_server_info\":[" + info + "]}";
    }

    private void update(HttpExchange exchange) throws IOException {
        String file = data.getProperty("update.file");
        if (exchange.getRequestURI().getPath().equals("/update")) {
            String body = "{\"versionCode\":" + data.getProperty("update.versionCode")
                    + ",\"url\":" + quote("http://update-server.example:80/" + file)
                    + ",\"updateMessage\":" + quote(data.getProperty("update.message")) + "}";
            send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } else if (exchange.getRequestURI().getPath().equals("/" + file)) {
            byte[] body = Files.readAllBytes(new File(dir, file).toPath());
            // like a web server with compression on: gzip when the request accepts it
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                    out.write(body);
                }
                body = gzipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            send(exchange, 200, "application/vnd.android.package-archive", body);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void relay(DatagramSocket socket) {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                List<byte[][]> keys;
                synchronized (sessions) {
                    keys = new ArrayList<>(sessions.values());
                }
                for (int i = keys.size() - 1; i >= 0; i--) {
                    byte[] packet;
                    try {
                        packet = crypt(Cipher.DECRYPT_MODE, keys.get(i), datagram.getData(), datagram.getLength());
                    } catch (GeneralSecurityException e) {
                        continue;
                    }
                    if (!isIpv4(packet)) {
                        continue;
                    }
                    byte[] reply = echoReply(packet);
                    if (reply != null) {
                        byte[] out = crypt(Cipher.ENCRYPT_MODE, keys.get(i), reply, reply.length);
                        socket.send(new DatagramPacket(out, out.length, datagram.getSocketAddress()));
                    }
                    break;
                }
            } catch (IOException | GeneralSecurityException e) {
                return;
            }
        }
    }

    private static boolean isIpv4(byte[] packet) {
        int headerLength = packet.length > 0 ? (packet[0] & 0x0f) * 4 : 0;
        return packet.length >= 20 && (packet[0] >> 4 & 0x0f) == 4 && headerLength >= 20
                && headerLength <= packet.length && checksum(packet, 0, headerLength) == 0;
    }

    // The echo reply to an ICMP echo request (addresses swapped, type 0, checksums anew), else null.
    private static byte[] echoReply(byte[] request) {
        int headerLength = (request[0] & 0x0f) * 4;
        if (request[9] != 1 || request.length < headerLength + 8 || request[headerLength] != 8) {
            return null;
        }
        byte[] reply = request.clone();
        System.arraycopy(request, 12, reply, 16, 4);
        System.arraycopy(request, 16, reply, 12, 4);
        reply[headerLength] = 0;
        putChecksum(reply, headerLength + 2, checksum(reply, headerLength, reply.length - headerLength, headerLength + 2));
        putChecksum(reply, 10, checksum(reply, 0, headerLength, 10));
        return reply;
    }

    public static int checksum(byte[] data, int offset, int length) {
        return checksum(data, offset, length, -1);
    }

    // Internet checksum over data[offset, offset + length), the two bytes at skip counted as zero.
    private static int checksum(byte[] data, int offset, int length, int skip) {
        long sum = 0;
        for (int i = offset; i < offset + length; i += 2) {
            if (i == skip) {
                continue;
            }
            sum += (data[i] & 0xff) << 8 | (i + 1 < offset + length ? data[i + 1] & 0xff : 0);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) ~sum & 0xffff;
    }

    public static void putChecksum(byte[] data, int at, int checksum) {
        data[at] = (byte) (checksum >> 8);
        data[at + 1] = (byte) checksum;
    }

    private static byte[] crypt(int mode, byte[][] keyIv, byte[] data, int length) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
        return cipher.doFinal(data, 0, length);
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String failure(String reason) {
        return "{\"succ\":false,\"reason\":" + quote(reason) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
