/*
 * Exposes JS-callable methods of a uni-app module that share a local file to WeChat. init builds
 * and registers the IWXAPI handle that shareFile2WX later uses to send the file bytes as a WeChat
 * file message to a chosen scene. shareFile2WX_V3, also reached through shareFile2WX_V2, instead
 * renames the file in its directory, wraps it in a FileProvider content URI and starts an
 * ACTION_SEND intent aimed at WeChat or a chooser. It reports numbered progress steps through a
 * kept-alive callback. init must run before shareFile2WX, since only init sets iwxapi.
 */
package io.dcloud.uniplugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShareManage extends UniModule {
    private String APP_ID;
    /**
     * Set only by init and read only by shareFile2WX.
     */
    private IWXAPI iwxapi;

    @UniJSMethod(uiThread = false)
    public void init(JSONObject options) {
        APP_ID = options.getString("appid");
        iwxapi = WXAPIFactory.createWXAPI(mUniSDKInstance.getContext(), APP_ID, false);
        // The registration result is only logged; nothing later checks it.
        boolean result = iwxapi.registerApp(APP_ID);
        UniLogUtils.e("微信注册结果：" + result);
    }

    /**
     * Sends a {code, message} object to JS; invokeAndKeepAlive lets one callback receive several
     * progress messages and then a final one. A null callback, as passed from shareFile2WX_V2,
     * skips reporting.
     */
    private void invokeCallBack(UniJSCallback callback, int code, String message) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("message", message);
            callback.invokeAndKeepAlive(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void shareFile2WX_V3(String filePath, String shareType, UniJSCallback callback, String newFileName) {
        try {
            filePath = filePath.replace("file://", "");
            invokeCallBack(callback, 200, "1. 准备开始调起分享，文件=[" + filePath + "]");
            UniLogUtils.e("全路径：" + filePath);
            String packageName = mUniSDKInstance.getContext().getPackageName();
            invokeCallBack(callback, 200, "2. 准备开始调起分享，包名=[" + packageName + "]");

            // 获取文件扩展名
            String fileExtension = getFileExtension(filePath);

            // 获取新的文件名（如果newFileName不为空，则使用传入的文件名）
            String finalFileName = TextUtils.isEmpty(newFileName) ? getFileNameWithoutExtension(filePath) + fileExtension : newFileName + fileExtension;
            // Rejects names that would leave the source directory or act as a directory alias:
            // with newFileName "a/b" and extension ".pdf", getName() gives "b.pdf", which differs
            // from "a/b.pdf", so the share stops with code 400.
            if (!finalFileName.equals(new File(finalFileName).getName()) || ".".equals(finalFileName) || "..".equals(finalFileName)) {
                throw new IOException("文件名无效");
            }

            // 更改文件名
            File file = new File(filePath);
            // The renamed file stays in the original directory; only its name changes.
            File newFile = new File(file.getParent(), finalFileName);

            // renameTo moves the original file, so after this point the source no longer exists
            // under its old name; a false return goes to the 400 branch.
            if (file.renameTo(newFile)) {
                String newFilePath = newFile.getAbsolutePath();
                String mimeType = Utils.getFileMimeType(newFilePath);
                invokeCallBack(callback, 200, "3. 准备开始调起分享，文件类型=[" + mimeType + "]");
                // The authority must match a FileProvider declared as the package name plus
                // .fileprovider.authority, otherwise getUriForFile throws and the callback gets
                // code 400.
                Uri uriForFile = FileProvider.getUriForFile(mUniSDKInstance.getContext(), packageName + ".fileprovider.authority", newFile);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                // The receiving app needs this flag to open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                invokeCallBack(callback, 200, "4. 准备开始调起分享，配置完成");

                boolean weChatInstalled = isWeChatInstalled();
                invokeCallBack(callback, 200, "5. 准备开始调起分享，判断是否有微信客户端=[" + weChatInstalled + "]，分享方式=[" + shareType + "]");
                if (weChatInstalled) {
                    // wx_chat targets one WeChat activity by class name, weixin only restricts the
                    // intent to the WeChat package, and any other type, such as "other" from
                    // shareFile2WX_V2, shows a system chooser.
                    if ("wx_chat".equals(shareType)) {
                        shareIntent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                        mUniSDKInstance.getContext().startActivity(shareIntent);
                        invokeCallBack(callback, 200, "6. 调起分享");
                    } else if ("weixin".equals(shareType)) {
                        shareIntent.setPackage("com.tencent.mm");
                        mUniSDKInstance.getContext().startActivity(shareIntent);
                        invokeCallBack(callback, 200, "6. 调起分享");
                    } else {
                        mUniSDKInstance.getContext().startActivity(Intent.createChooser(shareIntent, "分享到"));
                        invokeCallBack(callback, 200, "6. 调起分享");
                    }
                } else {
                    // Without WeChat no intent starts and the callback gets no further message
                    // after step 5, whatever shareType is.
                    Toast.makeText(mUniSDKInstance.getContext(), "未安装微信客户端", Toast.LENGTH_SHORT).show();
                }
            } else {
                throw new IOException("重命名文件失败");
            }
        } catch (Exception e) {
            // Any exception, including the IOExceptions above, is reported as code 400 with the
            // exception text rather than reaching JS as an error.
            invokeCallBack(callback, 400, "分享过程出现异常：" + e);
        }
    }

    // 获取文件扩展名
    private String getFileExtension(String filePath) {
        // Takes everything from the last dot in the whole path, dot included: /x/report.pdf gives
        // .pdf, and a path with no dot gives an empty string.
        int dotIndex = filePath.lastIndexOf('.');
        return dotIndex == -1 ? "" : filePath.substring(dotIndex);
    }

    // 获取不带扩展名的文件名
    private String getFileNameWithoutExtension(String filePath) {
        int startIndex = filePath.lastIndexOf('/');
        int endIndex = filePath.lastIndexOf('.');
        // For /x/report.pdf, startIndex 2 and endIndex 9 give report; with no dot, or with the
        // last dot before the last slash, the result is empty.
        if (endIndex == -1 || startIndex > endIndex) {
            return "";
        }
        return filePath.substring(startIndex + 1, endIndex);
    }

    @UniJSMethod(uiThread = false)
    public void shareFile2WX_V2(String fullPath) {
        // Delegates with type "other", no callback and no new name, so the file keeps its base
        // name and a chooser is shown.
        shareFile2WX_V3(fullPath, "other", null, "");
    }

    private boolean isWeChatInstalled() {
        PackageManager manager = mUniSDKInstance.getContext().getPackageManager();
        try {
            // Presence of the WeChat package is enough; getPackageInfo throws
            // NameNotFoundException when it is absent.
            manager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @UniJSMethod(uiThread = false)
    public void shareFile2WX(JSONObject options) {
        // An explicit fullPath wins; otherwise one is built from uniPath and uniAppId, each
        // required and rejected with a NullPointerException thrown to the caller.
        String fullPath = options.getString("fullPath");
        if (null == fullPath || "".equals(fullPath)) {
            String uniPath = options.getString("uniPath");
            String uniAppId = options.getString("uniAppId");

            if (null == uniPath || "".equals(uniPath)) {
                throw new NullPointerException("文件路径不能为空！");
            } else if (null == uniAppId || "".equals(uniAppId)) {
                throw new NullPointerException("DCloud AppId不能为空！");
            } else {
                String newUniPath = uniPath;
                // A leading underscore on uniPath is dropped before joining, so _doc/a.pdf becomes
                // doc/a.pdf.
                if (newUniPath.startsWith("_")) {
                    newUniPath = newUniPath.substring(1);
                }
                String path = mUniSDKInstance.getContext().getExternalFilesDir("xx").getPath();
                // Dropping 8 characters from a path ending in files/xx leaves it ending at the
                // parent directory with its trailing separator, so apps/uniAppId/uniPath is
                // appended there.
                path = path.substring(0, (path.length() - 8));
                fullPath = path + "apps" + File.separator + uniAppId + File.separator + newUniPath;
                UniLogUtils.e("最终文件路径：" + fullPath);
            }
        }

        String fileName = options.getString("fileName");
        if (null == fileName || "".equals(fileName)) {
            // Without a fileName option the last path segment is used, e.g. /sdcard/a.pdf gives
            // a.pdf.
            String[] patharrs = fullPath.split("/");
            fileName = patharrs[patharrs.length - 1];
            if (null == fileName || "".equals(fileName)) {
                throw new NullPointerException("文件路径中无法获取文件名！(请更改路径或手动传入文件名)");
            }
        }
        File file = new File(fullPath);
        UniLogUtils.e("微信分享包名：" + mUniSDKInstance.getContext().getPackageName() + "  文件名：" + fileName + "  fullPath=" + fullPath);
        Uri uriForFile = FileProvider.getUriForFile(mUniSDKInstance.getContext(), mUniSDKInstance.getContext().getPackageName() + ".fileprovider.authority", file);
        // Read access to the content URI is granted to the WeChat package, while the message
        // itself carries the file bytes read below.
        mUniSDKInstance.getContext().grantUriPermission("com.tencent.mm", uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        WXFileObject fileObject = new WXFileObject();             //初始化文件对象
        // The whole file is loaded into memory; null from inputStreamToByte means the read failed.
        fileObject.fileData = inputStreamToByte(fullPath);       //fullpath文件路径
        if (null == fileObject.fileData) {
            throw new NullPointerException("文件读取失败！");
        }
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = fileObject;
        msg.title = fileName;
        String scene = options.getString("scene");
        //构造Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A millisecond timestamp serves as the transaction string for this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // favorite and timeline pick those scenes; a missing or any other scene, null included,
        // sends to a chat session.
        if (null != scene && "favorite".equals(scene)) {
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        } else if ("timeline".equals(scene)) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            // 分享到聊天界面
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // Relies on the handle created by init.
        iwxapi.sendReq(req);
    }

    /**
     * Reads the file one byte at a time into a growing buffer and logs its size; any exception is
     * printed and turned into a null return.
     */
    public static byte[] inputStreamToByte(String filePath) {
        try {
            FileInputStream fis = new FileInputStream(filePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b;
            while ((b = fis.read()) != -1) {
                bos.write(b);
            }
            fis.close();
            byte[] byteArray = bos.toByteArray();
            bos.close();
            UniLogUtils.e("文件大小：" + byteArray.length);
            return byteArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
