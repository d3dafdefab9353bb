/*
 * Command-line checker for a server's configuration, picking one of two modes from its first
 * argument. Mode 1 prints the local /api/version reply for the given port, then uploads
 * git.properties read from a bundled jar plus the license and config files to a remote checker,
 * with the host in the URL path. Mode 2 uploads ./application.properties instead. Both modes print
 * whatever body the checker returns; the checker's base URL comes from the checker.url system
 * property, with a built-in default.
 */
package cn.wildfirechat.cc.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Client {
    /**
     * Can be overridden at launch, e.g. java -Dchecker.url=... -jar; mode 1 appends
     * /imcheck/{host} and mode 2 appends /admincheck/ to it.
     */
    private static final String CHECKER_BASE_URL = System.getProperty("checker.url", "https://checker.example/cc");

    public static void main(String[] args) {
        if (args.length == 1 || args.length == 3) {
            // The 1-to-9 digit pattern keeps parseInt within int range; any other text, e.g.
            // "abc", becomes 0 and falls through to the usage message.
            int type = args[0].matches("\\d{1,9}") ? Integer.parseInt(args[0]) : 0;
            switch (type) {
                case 1:
                    // Type 1 needs both host and port, so "1" alone or a non-numeric port such as
                    // "80a" only prints usage.
                    if (args.length != 3 || !args[2].matches("\\d{1,9}")) {
                        showUsage();
                        break;
                    }
                    System.out.println("IM Server配置检查");
                    String host = args[1];
                    int port = Integer.parseInt(args[2]);
                    System.out.println("Host: " + host);
                    System.out.println("Port: " + port);

                    // The version probe always targets localhost on the given port; the host
                    // argument is used only in the checker URL.
                    String localhostApiVersion = apiVersion("localhost", port);
                    System.out.println("本地访问/api/version结果");
                    System.out.println(localhostApiVersion);
                    checkImConfig(host);
                    break;
                case 2:
                    System.out.println("管理后台配置检查");
                    checkAdminConfig();
                    break;
                default:
                    showUsage();
                    break;
            }
        } else {
            showUsage();
        }

        System.out.println();
        System.out.println();
    }

    private static void showUsage() {
        System.out.println("参数不对");
        System.out.println("im server 配置检查: java -jar wf-config-checker-client-0.0.1.jar 1 {Host} {Port} ");
        System.out.println("管理后台配置检查: java -jar wf-config-checker-client-0.0.1.jar 2 ");
    }

    private static void checkAdminConfig() {
        // The three-minute read timeout lets the upload wait that long for the checker's reply.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(3, TimeUnit.MINUTES)
                .build();
        String url = CHECKER_BASE_URL + "/admincheck/" ;
        File confFile = new File("./application.properties");
        // A missing file ends the process with status -1 before any request is built.
        if (!confFile.exists()){
            System.out.println("配置文件 application.properties 需要放到当前目录下");
            System.exit(-1);
        }

        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("config", confFile.getName(),
                        RequestBody.create(confFile, MediaType.parse("application/octet-stream")))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .build();
        try {
            Response response = client.newCall(request).execute();
            System.out.println("==========配置检查结果=============");
            System.out.println(response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void checkImConfig(String host) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .readTimeout(3, TimeUnit.MINUTES)
                .build();
        String url = CHECKER_BASE_URL + "/imcheck/" + host;
        // Both paths are relative to the working directory, so the tool must be run from a
        // directory beside config and lib.
        File licenseFile = new File("../config/wildfirechat.license");
        File confFile = new File("../config/wildfirechat.conf");
        byte[] gitBytes = readGitPropertiesFile();
        // Without git.properties nothing is uploaded, even if the license and config files exist.
        if (gitBytes == null) {
            System.out.println("读取git.properties失败!");
            return;
        }
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("git", "git.properties",
                        RequestBody.create(gitBytes, MediaType.parse("application/octet-stream")))
                .addFormDataPart("license", licenseFile.getName(),
                        RequestBody.create(licenseFile, MediaType.parse("application/octet-stream")))
                .addFormDataPart("config", confFile.getName(),
                        RequestBody.create(confFile, MediaType.parse("application/octet-stream")))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .build();
        try {
            Response response = client.newCall(request).execute();
            System.out.println("==========配置检查结果=============");
            System.out.println(response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Reads git.properties bundled inside the server's netty-utility jar; null if unavailable.
    private static byte[] readGitPropertiesFile() {
        String inputFile = "jar:file:../lib/netty-utility-4.1.68.Final.jar!/git.properties";
        JarURLConnection conn = null;
        try {
            URL inputURL = new URL(inputFile);
            // An exception here is swallowed, leaving conn null so the method returns null below.
            conn = (JarURLConnection) inputURL.openConnection();
        } catch (IOException e) {
        }

        if (conn == null)
            return null;

        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            byte[] bytes = new byte[4096];
            int len;
            // read returns -1 at end of stream, which ends the loop; each pass copies only the len
            // bytes actually read.
            while ((len = in.read(bytes)) > 0) {
                bos.write(bytes, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
        }
        return null;
    }

    private static String apiVersion(String host, int port) {
        OkHttpClient client = new OkHttpClient();
        String url = "http://" + host + ":" + port + "/api/version";

        Request request = new Request.Builder()
                .url(url)
                .build();
        // try-with-resources closes the response; on any exception the stack trace is printed and
        // null is returned, which main prints as "null".
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
