// Stand-in for the obfuscated support-library local broadcast manager (see README).
package android.support.v4.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the obfuscated support-library local broadcast manager: broadcasts that stay in the
 * app. a(context) is the app's one instance, a(receiver, filter) registers, a(receiver)
 * unregisters, a(intent) sends: each receiver whose filter matches the action gets it on the main
 * thread.
 */
public class c {
    private static c instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private c(Context context) {
        this.context = context;
    }

    public static synchronized c a(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new c(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void a(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized boolean a(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
            if (entry.getValue().matchAction(intent.getAction())) {
                targets.add(entry.getKey());
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    receiver.onReceive(context, intent);
                }
            }
        });
        return !targets.isEmpty();
    }
}
