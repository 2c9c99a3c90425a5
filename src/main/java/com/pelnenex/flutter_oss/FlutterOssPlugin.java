/*
 * Exposes an Alibaba Cloud OSS client to Flutter over the "plugins.flutter.io/flutter_oss"
 * channel. "init" stores the bucket and builds the shared client on a background thread, and
 * "uploadFile" and "downloadFile" then use that client and bucket, so init has to finish first. An
 * upload answers its call's Result when the transfer ends. A download answers its Result at once,
 * then reports start, progress, success or failure by invoking Dart methods on the same channel.
 */
package com.pelnenex.flutter_oss;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class FlutterOssPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Null until init's background thread builds it. uploadFile rejects the call while it is null,
   * and downloadFile sends "downloadFailure" instead.
   */
  private OSSClient client;
  private MethodChannel channel;
  private Context context;
  /**
   * Set by init and used as the target bucket of every put and get request.
   */
  private String bucket;
  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one the Dart side opens. registerWith sets up the same
    // channel for the other embedding.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),"plugins.flutter.io/flutter_oss");
    context = flutterPluginBinding.getApplicationContext();
    channel.setMethodCallHandler(this);
  }

  // Registration for the v1 embedding.
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // Builds its own plugin instance and sets context and channel directly, since this path never
    // calls onAttachedToEngine.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "plugins.flutter.io/flutter_oss");
    final FlutterOssPlugin plugin = new FlutterOssPlugin();
    plugin.context = registrar.context();
    plugin.channel = channel;
    channel.setMethodCallHandler(plugin);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("init")) {
      // init also turns on OSS SDK logging, the same as the separate "enableLog" call.
      OSSLog.enableLog();
      HashMap<String, Object> obj = (HashMap<String, Object>)call.arguments;
      final String endPoint = (String)obj.get("endPoint");
      final String bucket = (String)obj.get("bucket");
      final String accessKeyId = (String)obj.get("accessKey");
      final String accessKeySecret = (String)obj.get("secretKey");
      this.bucket = bucket;
      // Requests are signed locally: the SDK passes each request's content here, and it is signed
      // with the key pair from init that this closure captures.
      OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
        @Override
        public String signContent(String content) {
          return OSSUtils.sign(accessKeyId, accessKeySecret, content);

        }
      };
      // The client is built on a background thread, and "initFinished" is returned on the main thread
      // once client is assigned, so an upload sent right after init finds it.
      final Activity activity = new Activity();
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // If construction throws, the stack trace is printed and client keeps its earlier
            // value, yet "initFinished" is still sent below.
            client = new OSSClient(context, endPoint, credentialProvider);
          } catch (Exception e) {
            e.printStackTrace();
          }
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              result.success("initFinished");
            }
          });
        }
      });
      thread.start();
    } else if (call.method.equals("enableLog")) {
      OSSLog.enableLog();
      result.success("enableLogSuccess");
    } else if (call.method.equals("uploadFile")) {
      if (client != null) {
        HashMap<String, Object> obj = (HashMap<String, Object>)call.arguments;
        final String objectKey = (String)obj.get("objectKey");
        String localFile = (String)obj.get("localFile");
        // A missing local file is rejected with error code "0" before any request is built.
        File file = new File(localFile);
        if (!file.exists()) {
          result.error("0", "file == null", null);
          return;
        }
        // The SDK reads the file from the localFile path and stores it under objectKey in the
        // bucket kept from the last init.
        PutObjectRequest put = new PutObjectRequest(bucket, objectKey, localFile);
        final Activity activity = new Activity();
        client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
          @Override
          public void onSuccess(PutObjectRequest request, PutObjectResult res) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Replies with a fixed base address plus the object key; for example, key
                // "a/b.png" gives that base followed by "a/b.png".
                result.success("https://files.oss.example/" + request.getObjectKey());
              }
            });
          }

          @Override
          public void onFailure(PutObjectRequest request, ClientException cliExc, ServiceException serExc) {
            // 请求异常
            if (cliExc != null) {
              // 本地异常如网络异常等
              cliExc.printStackTrace();
            }
            if (serExc != null) {
              // 服务异常
              Log.e("ErrorCode", serExc.getErrorCode());
              Log.e("RequestId", serExc.getRequestId());
              Log.e("HostId", serExc.getHostId());
              Log.e("RawMessage", serExc.getRawMessage());
            }
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                result.error("0", "uploadFailure", null);
              }
            });
          }
        });
      } else {
        Log.d("FlutterOssPlugin", "onFailure: Client == null");
        result.error("0", "Client == null", null);
      }
    } else if (call.method.equals("downloadFile")) {
      // Unlike uploadFile, this reads the arguments and deletes any old file before checking
      // client. A failed download therefore leaves no file at localFile.
      HashMap<String, Object> obj = (HashMap<String, Object>)call.arguments;
      final String objectKey = (String)obj.get("objectKey");
      final String localFile = (String)obj.get("localFile");
      File file = new File(localFile);
      if (file.exists()) {
        file.delete();
      }
      final Activity activity = new Activity();
      GetObjectRequest get = new GetObjectRequest(bucket, objectKey);
      // Each progress step is pushed to Dart as a "downloading" call carrying a map of
      // currentSize, totalSize and localPath, for example 512, 2048 and the target path.
      get.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
        @Override
        public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {

          OSSLog.logDebug("getobj_progress: " + currentSize + "  total_size: " + totalSize, false);
          final HashMap<String, Object> progress = new HashMap<>();
          progress.put("currentSize", currentSize);
          progress.put("totalSize", totalSize);
          progress.put("localPath", localFile);
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              channel.invokeMethod("downloading", progress);
            }
          });

        }
      });
      if (client != null) {
        // Flutter channel methods are meant for the platform's main thread, so every channel call
        // in these callbacks goes through activity.runOnUiThread.
        client.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
          @Override
          public void onSuccess(GetObjectRequest request, GetObjectResult res) {// 请求成功
            InputStream inputStream = res.getObjectContent();
            // The whole object is held in memory, in a buffer sized from the reported content
            // length, before anything is written. A read that fails or ends early is reported as
            // "downloadFailure".
            byte[] buffer = new byte[(int) res.getContentLength()];
            int count = 0;

            // Each read asks for the space left in the buffer. A 1000-byte object read as 600 and
            // then 400 bytes ends with count at 1000.
            while (count < res.getContentLength()) {
              try {
                int bytesRead = inputStream.read(buffer, count, buffer.length - count);
                if (bytesRead == -1) {
                  throw new EOFException("Object content ended after " + count + " bytes");
                }
                count += bytesRead;
              } catch (Exception e) {
                OSSLog.logInfo(e.toString());
                IOUtils.safeClose(inputStream);
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    channel.invokeMethod("downloadFailure", localFile);
                  }
                });
                return;
              }
            }
            IOUtils.safeClose(inputStream);
            try {
              // The buffer is written in one piece. An exception while opening, writing or closing
              // the file is caught below and reported as "downloadFailure".
              FileOutputStream fileOutputStream = new FileOutputStream(localFile);
              try {
                fileOutputStream.write(buffer);
              } finally {
                fileOutputStream.close();
              }
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  channel.invokeMethod("downloadSuccess", localFile);
                }
              });
            } catch (final Exception e) {
              OSSLog.logInfo(e.toString());
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  channel.invokeMethod("downloadFailure", localFile);
                }
              });
            }
          }

          @Override
          public void onFailure(GetObjectRequest request, ClientException cliExc, ServiceException serExc) {
            // 请求异常
            if (cliExc != null) {
              // 本地异常如网络异常等
              cliExc.printStackTrace();
            }
            if (serExc != null) {
              // 服务异常
              Log.e("ErrorCode", serExc.getErrorCode());
              Log.e("RequestId", serExc.getRequestId());
              Log.e("HostId", serExc.getHostId());
              Log.e("RawMessage", serExc.getRawMessage());
            }
            // Client and service failures both reach Dart the same way, as "downloadFailure" with
            // the local path.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                channel.invokeMethod("downloadFailure", localFile);
              }
            });
          }
        });
        // Queued after asyncGetObject has accepted the request, to tell Dart the download has
        // started.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            channel.invokeMethod("beginToDownload", localFile);
          }
        });
      } else {
        // With no client, Dart gets "downloadFailure" through the channel while the call itself
        // still succeeds below.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            channel.invokeMethod("downloadFailure", localFile);
          }
        });
      }

      // The call's Result is answered at once with an empty string. The download's outcome reaches
      // Dart only through the channel methods above.
      result.success("");
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {

  }
}
