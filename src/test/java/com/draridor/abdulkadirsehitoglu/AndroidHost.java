package com.draridor.abdulkadirsehitoglu;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part under Robolectric, which only records service starts and binds: each
 * service is created once, gets every intent started for it, and hands its own binder to
 * bindService. The device has mounted storage and a media player that plays any source for
 * DURATION_MS. Nothing here is the app's.
 */
public final class AndroidHost
{
    public static final int DURATION_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public AndroidHost()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 10));
        installBinders();
        freshProcess();
    }

    /**
     * Each test runs as a new process would: the support library's broadcast manager, a static
     * singleton, would otherwise still hold the receivers of an earlier test's activities.
     */
    private static void freshProcess()
    {
        try
        {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type.getName());
        if (service == null)
        {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Delivers started intents and runs the main looper until nothing has happened for a while.
     */
    public void settle()
    {
        int quiet = 0;
        for (int round = 0; (round < 500) && (quiet < 10); round++)
        {
            quiet = step() ? 0 : quiet + 1;
            pause();
        }
    }

    /**
     * Settles until the condition holds, failing after timeoutMillis.
     */
    public void runUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            step();
            pause();
        }
        settle();
    }

    private boolean step()
    {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            busy = true;
            service(classOf(intent)).onStartCommand(intent, 0, ++startId);
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle())
        {
            busy = true;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return busy;
    }

    private static void pause()
    {
        try
        {
            Thread.sleep(20);
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent)
    {
        try
        {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric looks a bind up in a map by intent; this map asks the service for its binder
     * the first time an intent is bound.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void installBinders()
    {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        try
        {
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            Map original = (Map) field.get(instrumentation);
            field.set(instrumentation, new HashMap(original)
            {
                @Override
                public Object getOrDefault(Object key, Object defaultValue)
                {
                    Intent intent = ((Intent.FilterComparison) key).getIntent();
                    if (!containsKey(key) && (intent.getComponent() != null))
                    {
                        IBinder binder = service(classOf(intent)).onBind(intent);
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
                    }
                    return super.getOrDefault(key, defaultValue);
                }
            });
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
