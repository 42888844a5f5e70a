/*
 * Drives ShareManage the way a uni-app page would, under Robolectric, with system properties as
 * input. host builds an activity, can register a com.tencent.mm package, and wraps the activity in
 * a UniSDKInstance. run then reads a JSON list of calls and invokes each matching @UniJSMethod by
 * reflection. After each call it prints what the call left behind: started activities, the latest
 * toast and broadcasts. The optional properties are sdcard (external storage root), wechat and
 * calls. ShareManageTest reuses host(true) for its module.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// Plays the uni-app host on Robolectric: calls ShareManage's @UniJSMethod methods as a page would (see README).
@RunWith(RobolectricTestRunner.class)
public class ShareManageExample {

    /**
     * The activity and package manager are Robolectric's, so an installed WeChat is only a
     * PackageInfo entry that the module sees when it queries packages.
     */
    static ShareManage host(boolean weChatInstalled) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (weChatInstalled) {
            PackageInfo weChat = new PackageInfo();
            weChat.packageName = "com.tencent.mm";
            shadowOf(activity.getPackageManager()).installPackage(weChat);
        }
        ShareManage module = new ShareManage();
        // A device puts getExternalFilesDir in a "files" folder, as the module's paths expect; Robolectric does not.
        module.mUniSDKInstance = new UniSDKInstance(new ContextWrapper(activity) {
            @Override
            public File getExternalFilesDir(String type) {
                return new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/files/" + type);
            }
        });
        return module;
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // Pointing external storage at a real folder lets the calls share files that exist on the
        // machine.
        if (System.getProperty("sdcard") != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("sdcard")));
        }
        // WeChat counts as installed unless the property is exactly "false"; it is also installed
        // when the property is missing.
        ShareManage module = host(!"false".equals(System.getProperty("wechat")));
        // One printing callback is shared by every call, so callback output follows the call that
        // printed its "> " line.
        UniJSCallback callback = data -> System.out.println("callback: " + data);
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
        // Each item must be an array with the method name first and the page's arguments after it,
        // for example ["shareFile2WX_V3","/sdcard/a.pdf","weixin","x"]; an item that is not an
        // array fails the cast.
        for (Object item : JSON.parseArray(System.getProperty("calls", "[]"))) {
            JSONArray call = (JSONArray) item;
            System.out.println("> " + call);
            // Every public overload with that name and the annotation is invoked, and a name that
            // matches none does nothing.
            for (Method method : ShareManage.class.getMethods()) {
                if (!method.getName().equals(call.getString(0)) || !method.isAnnotationPresent(UniJSMethod.class)) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                // i walks the parameters while a walks the JSON arguments, and a advances only for
                // non-callback parameters. For (String, String, UniJSCallback, String) and the
                // example above, args become "/sdcard/a.pdf", "weixin", callback, "x". Missing
                // arguments become null and extra ones are ignored.
                for (int i = 0, a = 1; i < types.length; i++) {
                    args[i] = types[i] == UniJSCallback.class ? callback : a < call.size() ? call.getObject(a++, types[i]) : null;
                }
                try {
                    method.invoke(module, args);
                } catch (Exception e) {
                    // Unwrapping InvocationTargetException prints the module's own exception, and
                    // the remaining calls still run.
                    System.out.println("exception: " + (e instanceof InvocationTargetException ? e.getCause() : e));
                }
            }
            // Draining the queue keeps earlier calls' activities from being printed again under
            // later calls.
            for (Intent intent; (intent = device.getNextStartedActivity()) != null; ) {
                System.out.println("activity started: " + describe(intent, ""));
            }
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                // Resetting means a toast is printed only under the call that showed it; 112 does
                // the same for broadcasts.
                ShadowToast.reset();
            }
            for (Intent intent : device.getBroadcastIntents()) {
                System.out.println("broadcast: " + describe(intent, ""));
            }
            device.clearBroadcastIntents();
        }
    }

    /**
     * Byte arrays print only their length. A nested Intent, such as a chooser's EXTRA_INTENT, is
     * described recursively with four more spaces of indent.
     */
    private static String describe(Intent intent, String indent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append("\n    ").append(indent).append(key).append('=').append(value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]"
                        : value instanceof Intent ? describe((Intent) value, indent + "    ") : value);
            }
        }
        return text.toString();
    }
}
