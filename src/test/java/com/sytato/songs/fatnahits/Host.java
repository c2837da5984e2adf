package com.sytato.songs.fatnahits;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of a device that Robolectric does not do for this app: it delivers every started
 * intent to the real service (one running instance per class, as on a device), answers binds with
 * the real service's binder, and idles the main looper between steps. An IntentService's work
 * runs on its own worker thread, as on a device, and each delivery waits for it to finish.
 */
final class Host {

    /** The services the app binds; they stay alive while the app runs. */
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application app;
    /** The duration of each source the run has read, as MediaPlayer learns it from the file. */
    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Starts the run afresh for the current test's application, with the bound services ready. */
    private static void prepare() {
        if (app == RuntimeEnvironment.getApplication()) return;
        app = RuntimeEnvironment.getApplication();
        running.clear();
        try {
            // A new application is a new process: the broadcast manager, the manager's playlist
            // and the cache registry of the last one are gone.
            Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            manager.setAccessible(true);
            manager.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio535669_PlaylistManager.setCurrentPlaylist(null);
        startId = 0;
        DataSource.setFileDescriptorTransform(Host::readTagsAt);
        // The devices this app targets (API 28) keep MediaStore entries by file path, which
        // Robolectric's media provider refuses; the content resolver's own record stands in.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // A device's shared storage is mounted; Robolectric starts with none.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media.clear();
        ShadowMediaPlayer.setMediaInfoProvider(media::get);
        for (Class<?> cls : BOUND) {
            @SuppressWarnings("unchecked")
            Service service = service((Class<? extends Service>) cls);
            // The screen binds AudioCacheService with its START intent; every other bind is the player's.
            Intent bind = new Intent("com.sytato.songs.fatnahits.AudioCache.action.START", null, app, cls);
            if (cls == AudioCacheService.class)
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), service.onBind(bind));
            else
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                        service.onBind(new Intent(app, cls)));
        }
    }

    /** The running instance of a service class, created when none runs. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        prepare();
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Launches an activity through create, start, resume and a first layout, and lets it settle. */
    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        prepare();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        settle();
        return controller;
    }

    /** Delivers started intents and runs the main looper until neither has anything left. */
    static void settle() {
        prepare();
        ShadowApplication shadowApp = shadowOf(app);
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowApp.peekNextStartedService() == null) return;
                continue;
            }
            deliver(intent);
        }
    }

    /** Hands one started intent to its service, as the system would. */
    static void deliver(Intent intent) {
        prepare();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = service(cls);
            shadowOf(Looper.getMainLooper()).idle();
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The worker runs onHandleIntent on its own thread; wait until its queue is empty.
                Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
                looperField.setAccessible(true);
                shadowOf((Looper) looperField.get(service)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(service).isStoppedBySelf() && !isBound(cls)) {
                running.remove(cls).destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells the media retriever the tags of a file the run made, as a device reads them from it. */
    static void readTags(File file) throws IOException {
        tellTags(file.getPath(), Files.readAllBytes(file.toPath()));
    }

    /** Tells the media player and retriever what the stream at an address holds, as a device reads it. */
    static void readTags(String url, byte[] data) {
        tellTags(url, data);
    }

    /** The retriever's key for a descriptor (as Robolectric's own), with the tags found there told. */
    private static String readTagsAt(FileDescriptor fd, long offset) {
        String key = fd.toString() + offset;
        try {
            // A positional read, so the app's descriptor keeps its position and stays open
            ByteBuffer head = ByteBuffer.allocate(65536);
            new FileInputStream(fd).getChannel().read(head, offset);
            tellTags(key, Arrays.copyOf(head.array(), head.position()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return key;
    }

    /** Reads the Vorbis comment header of Ogg data and tells its tags under the device's keys. */
    private static void tellTags(String key, byte[] data) {
        // The duration is the granule position of the stream's last (EOS) page over its sample rate
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int id = text.indexOf("\u0001vorbis");
        int last = text.indexOf("OggS");
        while (last >= 0 && (last + 14 > data.length || (data[last + 5] & 4) == 0)) last = text.indexOf("OggS", last + 4);
        if (id >= 0 && last >= 0) {
            ByteBuffer le = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            long millis = le.getLong(last + 6) * 1000 / le.getInt(id + 12);
            media.put(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
        }
        int at = new String(data, StandardCharsets.ISO_8859_1).indexOf("\u0003vorbis");
        if (at < 0) return;
        ByteBuffer in = ByteBuffer.wrap(data, at + 7, data.length - at - 7).order(ByteOrder.LITTLE_ENDIAN);
        int vendorLength = in.getInt();
        in.position(in.position() + vendorLength);
        for (int count = in.getInt(); count > 0; count--) {
            byte[] comment = new byte[in.getInt()];
            in.get(comment);
            String[] field = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            int code;
            switch (field[0].toUpperCase()) {
                case "TITLE": code = MediaMetadataRetriever.METADATA_KEY_TITLE; break;
                case "ARTIST": code = MediaMetadataRetriever.METADATA_KEY_ARTIST; break;
                case "ALBUM": code = MediaMetadataRetriever.METADATA_KEY_ALBUM; break;
                case "DATE": code = MediaMetadataRetriever.METADATA_KEY_DATE; break;
                case "YEAR": code = MediaMetadataRetriever.METADATA_KEY_YEAR; break;
                default: continue;
            }
            ShadowMediaMetadataRetriever.addMetadata(key, code, field[1]);
        }
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it; Android prepares it each time
     * it is shown. Registered for every test in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                try {
                    Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                    prepare.setAccessible(true);
                    prepare.invoke(realActivity, id, dialog, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.showDialog(id, args);
        }
    }

    private static boolean isBound(Class<?> cls) {
        for (Class<?> bound : BOUND) {
            if (bound == cls) return true;
        }
        return false;
    }
}
