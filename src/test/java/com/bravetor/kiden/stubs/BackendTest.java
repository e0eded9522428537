package com.bravetor.kiden.stubs;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

/** Rules of the backend replacement (stubs/server) that the app's jobs rest on, over plain HTTP and socket clients. */
public class BackendTest {
    static final String URL = "http://127.0.0.1:18080";

    @BeforeClass
    public static void up() {
        Backend.start();
    }

    static String post(String path, String... kv) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(b.toString().getBytes(UTF_8));
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    static Socket login(String user) throws IOException {
        Socket s = new Socket("127.0.0.1", 14528);
        s.setSoTimeout(5000);
        send(s, 100, user);
        assertEquals("100 success", read(s));
        return s;
    }

    static void send(Socket s, int code, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        o.writeInt(b.length);
        o.writeInt(code);
        o.write(b);
    }

    static String read(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] b = new byte[in.readInt()];
        int code = in.readInt();
        in.readFully(b);
        return code + " " + new String(b, UTF_8);
    }

    @Test
    public void seedUserLogsInOnlyWithItsPassword() throws IOException {
        String ok = post("/ashx/usercenter/PublicUserInfo.ashx", "method", "login", "name", "10002", "pwd", "123456");
        assertEquals("[{\"result\":\"sucess\",\"user\":\"Lily\",\"isBigVideo\":\"0\"}]", ok);
        assertFalse(post("/ashx/usercenter/PublicUserInfo.ashx", "method", "login", "name", "10002", "pwd", "x").contains("sucess"));
    }

    @Test
    public void privateMessageIsRelayedAndComesBackVerbatimOnlyPastMaxid() throws IOException {
        try (Socket a = login("10003"); Socket b = login("10001")) {
            String xml = "<PrivateMsg><FromCode>10003</FromCode><ToCode>10001</ToCode><Txt>hi & 你好 / \"x\"</Txt><Date>2024-01-01 10:00:00</Date></PrivateMsg>";
            send(a, 103, xml);
            assertEquals("103 " + xml, read(b));
            String all = post("/ashx/makefriends/userinfo.ashx", "method", "getChatMessage", "usercode", "10001", "maxid", "0");
            assertTrue(all.contains(xml.replace("\"", "\\\"")));
            Matcher m = Pattern.compile("\"ID\":\"(\\d+)\"").matcher(all);
            String last = null;
            while (m.find()) last = m.group(1);
            assertEquals("{\"chatMsg\":[]}", post("/ashx/makefriends/userinfo.ashx", "method", "getChatMessage", "usercode", "10001", "maxid", last));
        }
    }

    @Test
    public void uploadIsNamedByMd5AndServedFromTheSharedTree() throws Exception {
        byte[] data = "a picture's bytes".getBytes(UTF_8);
        String r = post("/ashx/makefriends/userinfo.ashx", "method", "publicUploadFileNew", "url", "/KD/Friend/",
                "imgdata", Base64.getMimeEncoder().encodeToString(data), "type", "png");
        String name = String.format("%032X.png", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        assertEquals("{\"result\":\"success\",\"fileName\":\"" + name + "\"}", r);
        assertArrayEquals(data, new URL(URL + "/tayoimg//KD/Friend/" + name).openStream().readAllBytes());
    }

    @Test
    public void commentPushes106ToThePostOwnerAndNotifiesOnce() throws IOException {
        try (Socket owner = login("10002")) {
            String post = post("/rbook/dongtai.ashx", "method", "saveAndroidDt", "usercode", "10002", "ititle", "Ride", "iContent", "x",
                    "picStr", "", "voicePath", "", "VideoPath", "", "atSome", "", "iview", "1");
            String id = post.replaceAll(".*\"ID\":\"(\\d+)\".*", "$1");
            String c = post("/rbook/dongtai.ashx", "method", "comment", "usercode", "10003", "Uid", id, "Comment", "nice");
            assertEquals("106 " + c.replaceAll(".*\"ID\":\"(\\d+)\".*", "$1"), read(owner));
            String n = post("/rbook/dongtai.ashx", "method", "commentnotification", "code", "10002", "id", "0");
            assertTrue(n.startsWith("{\"commentMsg\":[{") && n.contains("\"Comment\":\"nice\"") && n.contains("\"MotoMsgID\":\"" + id + "\""));
            assertEquals("{\"commentMsg\":[]}", post("/rbook/dongtai.ashx", "method", "commentnotification", "code", "10002", "id", "0"));
        }
    }
}
