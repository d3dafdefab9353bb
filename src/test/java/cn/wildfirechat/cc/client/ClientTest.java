package cn.wildfirechat.cc.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.*;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs in target/run/bin (see pom.xml); one MockWebServer is both the IM server and the checker.
public class ClientTest {
    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void startServer() throws IOException {
        server.start();
        System.setProperty("checker.url", server.url("/cc").toString());
    }

    private static String run(String... args) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Client.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    private static void write(String path, String text) throws IOException {
        Files.createDirectories(Paths.get(path).getParent());
        Files.write(Paths.get(path), text.getBytes(UTF_8));
    }

    private static Map<String, String> parts(RecordedRequest request) throws IOException {
        String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
        MultipartReader reader = new MultipartReader(request.getBody(), boundary);
        Map<String, String> parts = new HashMap<>();
        for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
            String name = part.headers().get("Content-Disposition").replaceAll("^form-data; name=\"(\\w+)\".*", "$1");
            parts.put(name, part.body().readUtf8());
        }
        return parts;
    }

    @Test
    public void imCheckUploadsGitLicenseAndConf() throws Exception {
        String port = String.valueOf(server.getPort());
        write("../config/wildfirechat.license", "license-bytes");
        write("../config/wildfirechat.conf", "http_port 80");
        Files.deleteIfExists(Files.createDirectories(Paths.get("../lib")).resolve("netty-utility-4.1.68.Final.jar"));

        // Without the netty-utility jar the check stops before uploading.
        server.enqueue(new MockResponse().setBody("version-0"));
        assertTrue(run("1", "im.example", port).contains("读取git.properties失败!"));
        assertEquals("/api/version", server.takeRequest().getPath());

        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("../lib/netty-utility-4.1.68.Final.jar"))) {
            jar.putNextEntry(new JarEntry("git.properties"));
            jar.write("git.commit.id=abc".getBytes(UTF_8));
        }
        server.enqueue(new MockResponse().setBody("version-1"));
        server.enqueue(new MockResponse().setBody("im-report"));
        String printed = run("1", "im.example", port);
        assertTrue(printed.contains("version-1"));
        assertTrue(printed.contains("im-report"));
        assertEquals("/api/version", server.takeRequest().getPath());
        RecordedRequest check = server.takeRequest();
        assertEquals("POST /cc/imcheck/im.example HTTP/1.1", check.getRequestLine());
        Map<String, String> parts = parts(check);
        assertEquals("git.commit.id=abc", parts.get("git"));
        assertEquals("license-bytes", parts.get("license"));
        assertEquals("http_port 80", parts.get("config"));
    }

    @Test
    public void adminCheckUploadsApplicationProperties() throws Exception {
        write("./application.properties", "server.port=8080");
        server.enqueue(new MockResponse().setBody("admin-report"));
        assertTrue(run("2").contains("admin-report"));
        RecordedRequest check = server.takeRequest();
        assertEquals("POST /cc/admincheck/ HTTP/1.1", check.getRequestLine());
        assertEquals("server.port=8080", parts(check).get("config"));
    }

    @Test
    public void wrongArgumentsPrintUsage() throws Exception {
        for (String[] args : new String[][] {{}, {"1"}, {"3"}, {"x"}, {"1", "h", "x"}}) {
            assertTrue(run(args).contains("参数不对"));
        }
    }
}
