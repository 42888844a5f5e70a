/*
 * Checks ShareManage under Robolectric with a module from ShareManageExample.host(true). Test
 * files are written into the app's files folder. Each test then asserts on what the device shadow
 * captured: the register broadcast from init, WeChat entry extras from shareFile2WX, ACTION_SEND
 * content URIs from the V3 and V2 methods, a toast when WeChat is absent, and the order of
 * callbacks.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareManageTest {
    /**
     * Only these bytes are compared. The expected MIME types come from file extensions, not from
     * the content.
     */
    private static final byte[] CONTENT = "%PDF".getBytes();
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private final ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Each entry joins a callback's code with the first character of its message, so the tests
     * check the order and outcome of the steps.
     */
    private final List<String> callbacks = new ArrayList<>();
    private final ShareManage module = ShareManageExample.host(true);

    private String write(String name) throws IOException {
        return Files.write(new File(dir, name).toPath(), CONTENT).toString();
    }

    /**
     * init with appid wx1 runs before every share. The result is the next started activity, or
     * null if the call started none.
     */
    private Intent shareFile2WX(String options) {
        module.init(JSONObject.parseObject("{'appid':'wx1'}"));
        module.shareFile2WX(JSONObject.parseObject(options));
        return device.getNextStartedActivity();
    }

    private Intent shareFile2WX_V3(String path, String shareType, String newFileName) {
        module.shareFile2WX_V3(path, shareType, data -> {
            JSONObject result = (JSONObject) data;
            callbacks.add(result.getString("code") + result.getString("message").charAt(0));
        }, newFileName);
        return device.getNextStartedActivity();
    }

    /**
     * The expected URI is the FileProvider authority plus "/root" plus the file's canonical path,
     * for example .../root/<canonical files dir>/chat.pdf.
     */
    private void assertSends(Intent intent, String type, String fileName) throws IOException {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals(Uri.parse("content://io.dcloud.uniplugin.fileprovider.authority/root" + new File(dir, fileName).getCanonicalPath()),
                intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void initRegistersTheAppWithWeChat() {
        module.init(JSONObject.parseObject("{'appid':'wx1'}"));
        // init's register broadcast must be the first broadcast the module sends.
        Intent register = device.getBroadcastIntents().get(0);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
        assertEquals("weixin://registerapp?appid=wx1", register.getStringExtra("_mmessage_content"));
    }

    @Test
    public void shareFile2WXSendsTheFileToTheScene() throws IOException {
        String path = write("a.pdf");
        String[] scenes = {",'scene':'favorite'", ",'scene':'timeline'", ""};
        for (int scene = 0; scene < 3; scene++) {
            Intent intent = shareFile2WX("{'fullPath':'" + path + "'" + scenes[scene] + "}");
            assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", intent.getComponent().getClassName());
            // The scene extra is 2 - scene: favorite gives 2, timeline gives 1, and no scene gives
            // 0.
            assertEquals(2 - scene, intent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertArrayEquals(CONTENT, intent.getByteArrayExtra("_wxfileobject_fileData"));
            // Without a fileName option the title is the file's own name; the check after the loop
            // shows fileName overriding it.
            assertEquals("a.pdf", intent.getStringExtra("_wxobject_title"));
        }
        Intent named = shareFile2WX("{'fullPath':'" + path + "','fileName':'b.pdf'}");
        assertEquals("b.pdf", named.getStringExtra("_wxobject_title"));
    }

    @Test
    public void shareFile2WXFindsAUniPathInTheAppsFolder() throws IOException {
        // uniPath _doc/c.pdf with uniAppId __UNI__1 has to resolve to apps/__UNI__1/doc/c.pdf
        // under this package's Android/data folder on external storage.
        File doc = new File(Environment.getExternalStorageDirectory(), "Android/data/io.dcloud.uniplugin/apps/__UNI__1/doc/c.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), CONTENT);
        Intent intent = shareFile2WX("{'uniPath':'_doc/c.pdf','uniAppId':'__UNI__1'}");
        assertArrayEquals(CONTENT, intent.getByteArrayExtra("_wxfileobject_fileData"));
        assertEquals("c.pdf", intent.getStringExtra("_wxobject_title"));
    }

    @Test
    public void shareFile2WXRejectsAMissingPathOrAppId() {
        // The module signals bad input by throwing NullPointerException with these messages; a
        // file that does not exist also ends in a NullPointerException.
        assertEquals("文件路径不能为空！", assertThrows(NullPointerException.class, () -> shareFile2WX("{}")).getMessage());
        assertEquals("DCloud AppId不能为空！",
                assertThrows(NullPointerException.class, () -> shareFile2WX("{'uniPath':'_doc/c.pdf'}")).getMessage());
        assertThrows(NullPointerException.class, () -> shareFile2WX("{'fullPath':'/no/such.pdf'}"));
    }

    @Test
    public void shareFile2WX_V3SharesTheRenamedFile() throws IOException {
        Intent chat = shareFile2WX_V3(write("a.pdf"), "wx_chat", "chat");
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", chat.getComponent().getClassName());
        assertSends(chat, "application/pdf", "chat.pdf");
        // One successful call reports six callback entries in this order before returning.
        assertEquals(Arrays.asList("2001", "2002", "2003", "2004", "2005", "2006"), callbacks);

        // An empty newFileName keeps the original name. The "weixin" type targets the
        // com.tencent.mm package only, while "wx_chat" names the component.
        Intent weixin = shareFile2WX_V3(write("b.png"), "weixin", "");
        assertEquals("com.tencent.mm", weixin.getPackage());
        assertSends(weixin, "image/png", "b.png");

        // Any other shareType wraps the ACTION_SEND intent in a chooser, with the rename applied
        // and the extension kept.
        Intent chooser = shareFile2WX_V3(write("c.txt"), "other", "notes");
        assertSends(chooser.getParcelableExtra(Intent.EXTRA_INTENT), "text/plain", "notes.txt");
    }

    @Test
    public void shareFile2WX_V3WithoutWeChatShowsAToast() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
        // With the package removed nothing is started, and only the toast reports the problem.
        assertNull(shareFile2WX_V3(write("a.pdf"), "weixin", ""));
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFile2WX_V3EndsABadNameOrAMissingFileInAFailure() throws IOException {
        assertNull(shareFile2WX_V3(write("a.pdf"), "weixin", "../x"));
        assertNull(shareFile2WX_V3("/no/such.pdf", "weixin", ""));
        // A name such as "../x" or a missing file stops after two progress entries with a 400
        // entry, and no activity starts.
        assertEquals(Arrays.asList("2001", "2002", "400分", "2001", "2002", "400分"), callbacks);
    }

    @Test
    public void shareFile2WX_V2StartsTheChooser() throws IOException {
        module.shareFile2WX_V2(write("d.nomime"));
        Intent chooser = device.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertSends(chooser.getParcelableExtra(Intent.EXTRA_INTENT), "*/*", "d.nomime");
    }
}
