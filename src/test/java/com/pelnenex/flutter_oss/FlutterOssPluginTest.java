/*
 * Drives the OSS plugin over the "plugins.flutter.io/flutter_oss" channel the way the Dart side
 * would, against a local OssServer that each test instance builds for bucket "photos" and closes
 * after its test. A test attaches the plugin through the v1 registerWith or the v2
 * onAttachedToEngine, then makes calls with DartSide.call, which runs the main looper until the
 * answer string arrives. downloadFile answers before the transfer ends and reports progress and
 * outcome as calls back to Dart, so download waits for downloadSuccess or downloadFailure in
 * dart.events. HostExample reuses attachAndInit and object.
 */
package com.pelnenex.flutter_oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import host.DartSide;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import oss.OssServer;

/**
 * Robolectric supplies the Android classes, the application, its cache directory and the main
 * looper that DartSide.waitFor runs.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterOssPluginTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DartSide dart = new DartSide("plugins.flutter.io/flutter_oss");
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, closed by
     * stopService.
     */
    private final OssServer oss;

    public FlutterOssPluginTest() throws Exception {
        oss = new OssServer("photos");
    }

    @After
    public void stopService() {
        oss.close();
    }

    /** Attaches the plugin as the v2 engine does and calls init; answers init's answer. */
    public static String attachAndInit(DartSide dart, Context app, String endPoint, String bucket) {
        FlutterOssPlugin plugin = new FlutterOssPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, dart.messenger));
        // Map.of gives an immutable map; copying it into a HashMap hands the plugin a mutable one.
        return dart.call("init", new HashMap<>(Map.of("endPoint", endPoint, "bucket", bucket,
                "accessKey", "key-id", "secretKey", "key-secret")));
    }

    /**
     * Any init answer other than exactly "success initFinished" fails the test before its own
     * steps run.
     */
    private void attachAndInit(String bucket) {
        assertEquals("success initFinished", attachAndInit(dart, app, oss.endPoint(), bucket));
    }

    /**
     * Argument map for uploadFile and downloadFile, with the file passed as a path string:
     * object("album/up.bin", new File(cache, "up.bin")) gives {objectKey=album/up.bin,
     * localFile=<cache>/up.bin}.
     */
    public static HashMap<String, Object> object(String objectKey, File localFile) {
        return new HashMap<>(Map.of("objectKey", objectKey, "localFile", localFile.getPath()));
    }

    private String download(String objectKey, File localFile) {
        String answer = dart.call("downloadFile", object(objectKey, localFile));
        // waitFor returns quietly after 10 s, so a download that never ends shows up as a failed
        // assertion afterwards rather than here.
        DartSide.waitFor(() -> dart.received("downloadSuccess") || dart.received("downloadFailure"));
        return answer;
    }

    @Test
    public void registerWithAnswersVersionLogAndNotImplemented() {
        // The v1 path, with no init; the answers hold without a client, and an unknown method such
        // as deleteFile gets notImplemented.
        FlutterOssPlugin.registerWith(new PluginRegistry.Registrar(app, dart.messenger));
        assertEquals("success Android " + Build.VERSION.RELEASE, dart.call("getPlatformVersion", null));
        assertEquals("success enableLogSuccess", dart.call("enableLog", null));
        assertEquals("notImplemented", dart.call("deleteFile", null));
    }

    @Test
    public void uploadedFileDownloadsWithProgress() throws Exception {
        attachAndInit("photos");
        File local = new File(app.getCacheDir(), "up.bin");
        byte[] bytes = "a photo's bytes".getBytes();
        Files.write(local.toPath(), bytes);
        // The expected answer ends with the object key, so a change to the key must change it too.
        assertEquals("success https://files.oss.example/album/up.bin", dart.call("uploadFile", object("album/up.bin", local)));

        File copy = new File(app.getCacheDir(), "down.bin");
        // "success " is "success " plus an empty string; a null result would read "success null".
        assertEquals("success ", download("album/up.bin", copy));
        assertTrue(dart.received("beginToDownload") && dart.received("downloadSuccess"));
        // reduce keeps the last downloading event; for the 15-byte content it must read 15 of 15.
        // The sizes are cast to long because a Map holding Integer 15 does not equal one holding
        // Long 15.
        MethodCall progress = dart.events.stream().filter(call -> call.method.equals("downloading")).reduce((a, b) -> b).get();
        assertEquals(Map.of("currentSize", (long) bytes.length, "totalSize", (long) bytes.length, "localPath", copy.getPath()),
                progress.arguments);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void withoutClientUploadAndDownloadFail() {
        // Registered without init, so the plugin has no client.
        FlutterOssPlugin.registerWith(new PluginRegistry.Registrar(app, dart.messenger));
        File local = new File(app.getCacheDir(), "none.bin");
        assertEquals("error 0 Client == null", dart.call("uploadFile", object("k", local)));
        assertEquals("success ", download("k", local));
        // The list must be exactly one call, so not even beginToDownload may come before the
        // failure.
        assertEquals(List.of("downloadFailure"), dart.events.stream().map(call -> call.method).toList());
    }

    @Test
    public void missingFileAndMissingObjectFail() throws Exception {
        attachAndInit("photos");
        File local = new File(app.getCacheDir(), "absent.bin");
        // The local file was never written, so upload fails; the object was never uploaded, so the
        // download must fail and leave no file behind.
        assertEquals("error 0 file == null", dart.call("uploadFile", object("absent.bin", local)));
        download("absent.bin", local);
        assertTrue(dart.received("downloadFailure") && !local.exists());
    }

    @Test
    public void downloadCutShortFails() throws Exception {
        // Port 0 takes any free port, the backlog is one, and only loopback is bound;
        // try-with-resources closes the socket when the test ends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).lines()
                            .takeWhile(line -> !line.isEmpty()).count();
                    // The response promises 10 bytes but sends 3 and then closes, so the body is
                    // cut short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes());
                } catch (IOException e) {
                    // A Runnable cannot throw checked exceptions; this only ends the server
                    // thread, not the test.
                    throw new UncheckedIOException(e);
                }
            }).start();
            // Init points the plugin at this socket instead of the OssServer.
            attachAndInit(dart, app, "http://127.0.0.1:" + server.getLocalPort(), "photos");
            File local = new File(app.getCacheDir(), "cut.bin");
            download("cut.bin", local);
            assertTrue(dart.received("downloadFailure") && !local.exists());
        }
    }

    @Test
    public void uploadToBucketNotServedFails() throws Exception {
        // Init with "videos" still answers success; the upload then fails because the server was
        // built only for "photos".
        attachAndInit("videos");
        File local = new File(app.getCacheDir(), "clip.bin");
        Files.write(local.toPath(), new byte[] {1, 2, 3});
        assertEquals("error 0 uploadFailure", dart.call("uploadFile", object("clip.bin", local)));
    }
}
