// Stand-in for the Google Cast SDK remote display service: startService creates the service and
// runs its presentation on the local default display instead of a cast device.
package com.google.android.gms.cast;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.Display;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public abstract class CastRemoteDisplayLocalService extends Service {
    private static CastRemoteDisplayLocalService instance;

    public abstract void onCreatePresentation(Display display);

    public abstract void onDismissPresentation();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static CastRemoteDisplayLocalService getInstance() {
        return instance;
    }

    public static void startService(Context context, Class<? extends CastRemoteDisplayLocalService> serviceClass,
                                    String applicationId, CastDevice device, NotificationSettings settings,
                                    Callbacks callbacks) {
        stopService();
        CastRemoteDisplayLocalService service;
        try {
            // The service is only built by reflection and given a base context, so the system
            // never starts it and its onCreate never runs, unlike the SDK, which starts an Android
            // service.
            service = serviceClass.newInstance();
        } catch (ReflectiveOperationException e) {
            callbacks.onRemoteDisplaySessionError(new Status(CommonStatusCodes.ERROR, e.toString()));
            return;
        }
        service.attachBaseContext(context.getApplicationContext());
        instance = service;
        callbacks.onServiceCreated(service);
        service.onCreatePresentation(((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY));
        callbacks.onRemoteDisplaySessionStarted(service);
    }

    public static void stopService() {
        if (instance != null) instance.onDismissPresentation();
        instance = null;
    }

    public interface Callbacks {
        void onServiceCreated(CastRemoteDisplayLocalService service);
        void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service);
        void onRemoteDisplaySessionError(Status errorReason);
        void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service);
    }

    public static class NotificationSettings {
        public static class Builder {
            /**
             * The intent is ignored and no notification is posted.
             */
            public Builder setNotificationPendingIntent(PendingIntent pendingIntent) {
                return this;
            }

            public NotificationSettings build() {
                return new NotificationSettings();
            }
        }
    }
}
