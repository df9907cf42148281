/*
 * A JUnit rule that resets the controller, Tuner, the broadcast receiver and the static app state
 * in before and after, plus helpers that tests call in sequence. A test first writes a broadcast
 * text with air, then brings MainActivity up through its dialogs with startApp or startAgain.
 * idleUntil, answer and fireAlarm advance the main looper so posted work and alarms run. Listener
 * calls are recorded as strings and found by prefix, and the remaining helpers read or drive the
 * screens through Robolectric's shadows.
 */
package com.bellavia.mtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bellavia.mtv.app.condor.R;
import com.bellavia.mtv.app.core.db.DBProvider;
import com.bellavia.mtv.app.core.receiver.MTVBroadcastReceiver;
import com.bellavia.mtv.app.core.service.MTVService;
import com.bellavia.mtv.app.ui.condor.main.MainActivity;
import com.bellavia.mtv.app.ui.condor.main.MtvBaseActivity;
import com.bellavia.mtv.app.ui.condor.main.StartActivity;
import com.bellavia.mtv.app.ui.condor.shortcut.ShortCutActivity;
import com.bellavia.mtv.isdbt.controller.MtvController;
import com.bellavia.mtv.stubs.Tuner;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * For tests of the TV jobs: gives the tuner stand-in a broadcast ("air") text, records listener
 * calls, runs the main looper until a condition holds, and resets the TV and the app's statics
 * before and after each test (they outlive a test in Robolectric's sandbox).
 */
public class TvRule extends ExternalResource {
    /** Calls on listeners made by {@link #recorder}, as "method [arguments]". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept so after() can delete the file; only the file from the latest air call is held.
     */
    private Path air;

    /** Writes the text to a file and has the tuner stand-in receive it. */
    public void air(String text) throws IOException {
        // Each call makes a new temporary file and points Tuner at that path.
        air = Files.createTempFile("mtv", ".air");
        Files.write(air, text.getBytes(StandardCharsets.UTF_8));
        Tuner.useAir(air);
    }

    /** A listener of the given interface that adds each call to {@link #calls}. */
    public <T> T recorder(Class<T> type) {
        // The proxy answers Object's own methods itself, equals by identity and hashCode or
        // toString from the handler object; every listener method is recorded and returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (method.getDeclaringClass() == Object.class)
                    return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
                // A call onChannelStarted(20, 0) is stored as "onChannelStarted [20, 0]"; a method
                // with no arguments gets a null args array and is stored as "onDSMCCStopped null",
                // and array arguments print their contents.
                calls.add(method.getName() + " " + Arrays.deepToString(args));
                return null;
            }
        }));
    }

    /** The first recorded call that starts with the prefix, or null. */
    public String call(String prefix) {
        // The list's own lock must be held while iterating it, as Collections.synchronizedList
        // requires.
        synchronized (calls) {
            for (String c : calls) {
                if (c.startsWith(prefix))
                    return c;
            }
        }
        return null;
    }

    /**
     * Starts the app from its launcher as a user would on a first run: StartActivity asks for
     * MainActivity, the usage question is declined, the antenna notice is answered OK, the scan
     * runs and the first channel plays. The host reports the app's task on top, as Android does.
     */
    public ActivityController<MainActivity> startApp() {
        // Setting up StartActivity makes it ask for MainActivity, and that recorded intent is the
        // one MainActivity is built with.
        Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main);
        // The task list is set before setup, so MainActivity already finds its own component on
        // top while it starts.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponent();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        controller.setup();
        // The dialogs are answered in the order they appear: the usage question is declined, then
        // the antenna notice is accepted.
        answer(R.string.tv_experience, AlertDialog.BUTTON_NEGATIVE);
        answer(R.string.antenna_title, AlertDialog.BUTTON_POSITIVE);
        // Returns once MtvController.getPlayerState() reads 5, the state startApp waits for.
        idleUntil(() -> MtvController.getInstance().getPlayerState() == 5);
        return controller;
    }

    /** Clicks a button of the showing alert dialog with that title. */
    public static void answer(int title, int button) {
        AlertDialog d = dialog(title);
        // A missing dialog fails with its title text rather than a null pointer.
        if (d == null)
            throw new AssertionError("no dialog " + RuntimeEnvironment.getApplication().getString(title));
        d.getButton(button).performClick();
        // Idling runs what the click posted, such as the dismissal and the work that follows it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock kept with real time, until the condition holds (at most 20 s).
     * The stand-ins' threads wait on the main looper, so a test waits here rather than sleeping.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long ran = 0;
        while (true) {
            // Each round advances the looper's clock by the real time passed since the last round,
            // so posted delays fire in step with the wall clock: at 35 ms with 20 ms already run,
            // idleFor gets 15 ms.
            long now = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
            ran = now;
            // The condition is checked after idling, so even one that is already true gets a first
            // idle.
            if (condition.getAsBoolean())
                return;
            // The 20 s limit counts from the start, and it fails only after a round that still
            // found the condition false.
            if (now > 20000)
                throw new AssertionError("condition not met in 20 s");
            try {
                // The 10 ms pause gives other threads time to post to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A clean TV and app (a test before may have left them otherwise), storage mounted, and MTVService
     * bound as the app's screens bind it (Robolectric binds no service by itself).
     */
    @Override
    protected void before() {
        // Reset runs first in case the test before left the TV running or statics set.
        reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Binding MTVService from the app now returns the binder of a freshly created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MTVService.class),
                Robolectric.buildService(MTVService.class).create().get().onBind(null));
    }

    @Override
    protected void after() {
        // The same reset as before(), then the temporary air file, if any, is deleted.
        reset();
        if (air != null)
            air.toFile().delete();
    }

    /**
     * Stops the TV and its stand-ins; clears the statics of MtvBaseActivity, the database helper and
     * the app's broadcast receiver (registered once per process, its screens' listeners with it).
     */
    private static void reset() {
        MtvController.getInstance().unregisterAllListener();
        MtvController.getInstance().terminateTV();
        Tuner.reset();
        MTVBroadcastReceiver receiver = new MTVBroadcastReceiver();
        receiver.unregisterReceiver(RuntimeEnvironment.getApplication());
        receiver.removeAllSystemEventListener();
        // Every static, non-final field of MtvBaseActivity except Runnable ones is set to its
        // type's default, read from a one-element array: an int becomes 0, a boolean false, an
        // object null.
        for (Field f : MtvBaseActivity.class.getDeclaredFields()) {
            int modifiers = f.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && f.getType() != Runnable.class)
                ReflectionHelpers.setStaticField(f, Array.get(Array.newInstance(f.getType(), 1), 0));
        }
        // The nested DatabaseHelper is loaded by its binary name with '$', and its mInstance is
        // cleared so it no longer holds this test's helper.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TvRule.class.getClassLoader(),
                DBProvider.class.getName() + "$DatabaseHelper"), "mInstance", null);
    }

    /** Leaves the app with the back key; the next start is a new MainActivity. */
    public static void close(ActivityController<MainActivity> app) {
        // Back goes through MainActivity's onBackPressed, so the clean view may take it first; the
        // lifecycle is then driven to destroy, which unregisters the receiver.
        app.get().onBackPressed();
        app.pause().stop().destroy();
    }

    /**
     * Starts MainActivity again, from the launcher or from the given intent, after a first run (the
     * usage question is not asked again) and answers the antenna notice OK; does not wait for playing.
     */
    public static ActivityController<MainActivity> startAgain(Intent main) {
        // Without an intent, the launcher path through StartActivity supplies one.
        if (main == null)
            main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, main).setup();
        // Only the antenna notice is answered, since the usage question was settled on the first
        // run.
        answer(R.string.antenna_title, AlertDialog.BUTTON_POSITIVE);
        return app;
    }

    /** Taps the main screen and starts the shortcut overlay from the intent MainActivity sends. */
    public static ActivityController<ShortCutActivity> overlay(MainActivity main) {
        View clean = (View) main.findViewById(R.id.cleanview_dsmccc).getParent();
        long now = SystemClock.uptimeMillis();
        // A tap at (10, 10): down and up with the same time, dispatched to the parent of
        // cleanview_dsmccc.
        clean.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        clean.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // The overlay is built from the intent MainActivity passed to startActivityForResult, so
        // this fails when the tap started nothing.
        return Robolectric.buildActivity(ShortCutActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    /** The showing alert dialog with that title, or null. */
    public static AlertDialog dialog(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Titles are compared by content because the shadow returns a CharSequence; only
            // showing AlertDialogs count, and the first match wins.
            if (d.isShowing() && d instanceof AlertDialog && text.contentEquals(shadowOf((AlertDialog) d).getTitle()))
                return (AlertDialog) d;
        }
        return null;
    }

    /** The level an image view of the activity shows, such as a signal icon's. */
    public static int level(Activity activity, int id) {
        // The view must be an ImageView; the level of its current drawable is returned.
        return ((ImageView) activity.findViewById(id)).getDrawable().getLevel();
    }

    /** A broadcast of live TV: channel 14 too weak to lock, then three channels with four services. */
    public static final String LIVE_AIR = "channel 14 quality=6\n"
            + "  service sid=0xe700 rc=2 name=Fraco\n"
            + "channel 20 quality=72\n"
            + "  service nid=0x7fe1 tsid=0x7fe1 sid=0xe760 rc=5 name=Cultura\n"
            + "channel 33 quality=45\n"
            + "  service nid=0x7fe2 tsid=0x7fe2 sid=0xe880 rc=7 name=Sete\n"
            + "  service nid=0x7fe2 tsid=0x7fe2 sid=0xe881 rc=8 name=\"Sete Mais\"\n"
            + "channel 47 quality=30\n"
            + "  service nid=0x7fe3 tsid=0x7fe3 sid=0xe8c0 rc=9 name=Nove\n";

    /** Builds and shows the activity the app started last, from the intent the app sent. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails unless the last started intent names exactly that class; a null intent fails with
        // the intent printed as null.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("started " + intent + ", not " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Fires the alarm held for that time, as AlarmManager does at its time. */
    public static void fireAlarm(long time) {
        // Only an alarm set for exactly that time fires; the first match is fired and the looper
        // idled so its work runs, otherwise the failure lists the held times.
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.triggerAtTime == time) {
                alarms.fireAlarm(a);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm at " + time + " in " + alarmTimes());
    }

    /** The trigger times of the held alarms. */
    public static List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        // Times are listed in the order the shadow holds the alarms.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).getScheduledAlarms())
            times.add(a.triggerAtTime);
        return times;
    }
}
