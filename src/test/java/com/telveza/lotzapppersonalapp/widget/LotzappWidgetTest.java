/*
 * Checks, under Robolectric, how the widget receiver turns broadcasts into queued background tasks
 * and started activities. setUp swaps WorkManager's worker factory for one that records each
 * worker's input Data in tasks, so each test sends broadcasts through send and then compares tasks
 * against expected Data built by task. place binds an id and stores its size options before any
 * update, because the expected tasks carry those sizes. The first test reads the receiver's
 * manifest entry and provider XML instead.
 */
package com.telveza.lotzapppersonalapp.widget;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.*;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.*;
import androidx.work.*;
import androidx.work.testing.*;
import com.telveza.lotzapppersonalapp.R;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class LotzappWidgetTest {
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";
  private static final String CLICK = "com.telveza.lotzapppersonalapp.WIDGET_CLICK";
  /**
   * Input data of each worker created, in creation order; tests compare it with List.of, so both
   * order and count matter.
   */
  private final List<Data> tasks = new ArrayList<>();
  private final Application app = RuntimeEnvironment.getApplication();
  private final ComponentName widget = new ComponentName(app, LotzappWidget.class);
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

  @Before
  public void setUp() {
    // In place of React Native's task runner, which needs native libraries
    WorkerFactory recorder = new WorkerFactory() {
      @Override
      public ListenableWorker createWorker(Context context, String name, WorkerParameters params) {
        tasks.add(params.getInputData());
        return new Worker(context, params) {
          @Override
          public Result doWork() {
            return Result.success();
          }
        };
      }
    };
    // SynchronousExecutor runs enqueued work on the calling thread, so workers are already created
    // and recorded once send has idled the looper.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
        .setExecutor(new SynchronousExecutor()).setWorkerFactory(recorder).build());
  }

  @Test
  public void widgetIsOfferedWithItsResources() throws Exception {
    // Takes the first receiver in this package that answers the update action; get(0) throws if
    // none is registered.
    ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(
        new Intent(ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).activityInfo;
    assertEquals(LotzappWidget.class.getName(), receiver.name);
    assertEquals(R.xml.widgetprovider_lotzappwidget, receiver.metaData.getInt(META_DATA_APPWIDGET_PROVIDER));
    assertEquals(R.string.app_name, app.getApplicationInfo().labelRes);

    XmlResourceParser info = app.getResources().getXml(R.xml.widgetprovider_lotzappwidget);
    // Skips the prolog to the first start tag, the provider's root element, whose attributes are
    // read below.
    while (info.next() != XmlPullParser.START_TAG) {
    }
    assertEquals(app.getResources().getIdentifier("rn_widget", "layout", app.getPackageName()),
        info.getAttributeResourceValue(ANDROID, "initialLayout", 0));
    assertEquals(R.string.widget_lotzappwidget_description, info.getAttributeResourceValue(ANDROID, "description", 0));
    assertEquals(R.drawable.lotzappwidget_preview, info.getAttributeResourceValue(ANDROID, "previewImage", 0));
  }

  @Test
  public void updateHandsAddedFirstThenUpdateForEachId() {
    place(1, 250, 110);
    place(2, 180, 110);
    // Ids 1 and 2 are seen for the first time here, so each is handed as WIDGET_ADDED; the second
    // update of 1 is then handed as WIDGET_UPDATE.
    update(1, 2);
    update(1);
    assertEquals(List.of(task("WIDGET_ADDED", 1, 250, 110), task("WIDGET_ADDED", 2, 180, 110),
        task("WIDGET_UPDATE", 1, 250, 110)), tasks);
  }

  @Test
  public void resizeIsHandedOnlyWhenTheSizeChanged() {
    place(3, 250, 110);
    update(3);
    // Same 250x110 as already stored, so no task is expected; only the change to 320x200 is handed
    // as WIDGET_RESIZED.
    optionsChanged(3, 250, 110);
    optionsChanged(3, 320, 200);
    assertEquals(List.of(task("WIDGET_ADDED", 3, 250, 110), task("WIDGET_RESIZED", 3, 320, 200)), tasks);
  }

  @Test
  public void clickOpensTheAppOrTheUriAndOtherActionsAreIgnored() {
    click(CLICK, "OPEN_APP", null);
    assertEquals(new ComponentName(app, "com.telveza.lotzapppersonalapp.MainActivity"),
        shadowOf(app).getNextStartedActivity().getComponent());

    Bundle uri = new Bundle();
    uri.putString("uri", "geo:7,7");
    click(CLICK, "OPEN_URI", uri);
    assertEquals(Uri.parse("geo:7,7"), shadowOf(app).getNextStartedActivity().getData());

    // The same extras under a different action start nothing and queue no task.
    click(ACTION_APPWIDGET_ENABLED, "OPEN_APP", null);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(tasks.isEmpty());
  }

  @Test
  public void deletedIdIsHandedAndCountsAsNewWhenPlacedAgain() {
    place(4, 250, 110);
    update(4);
    // The deleted task still carries the stored 250x110, and id 4 is then treated as unseen, so
    // the next update hands WIDGET_ADDED again.
    send(new Intent(ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, 4));
    update(4);
    assertEquals(List.of(task("WIDGET_ADDED", 4, 250, 110), task("WIDGET_DELETED", 4, 250, 110),
        task("WIDGET_ADDED", 4, 250, 110)), tasks);
  }

  /**
   * Data equality compares every key and value, so these keys and the widget name must match what
   * the receiver sends exactly.
   */
  private static Data task(String action, int id, int width, int height) {
    return new Data.Builder().putString("widgetName", "LotzappWidget").putInt("widgetId", id)
        .putInt("width", width).putInt("height", height).putString("widgetAction", action).build();
  }

  private void place(int id, int width, int height) {
    Bundle size = new Bundle();
    size.putInt(OPTION_APPWIDGET_MIN_WIDTH, width); // a portrait screen's width
    // Height is read from the maximum height option, while width comes from the minimum width.
    size.putInt(OPTION_APPWIDGET_MAX_HEIGHT, height);
    shadowOf(manager).bindAppWidgetId(id, widget);
    manager.updateAppWidgetOptions(id, size);
  }

  private void update(int... ids) {
    send(new Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, ids));
  }

  private void optionsChanged(int id, int width, int height) {
    // Stores the new size first, then passes the manager's stored options as the extra.
    place(id, width, height);
    send(new Intent(ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(EXTRA_APPWIDGET_ID, id)
        .putExtra(EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(id)));
  }

  private void click(String action, String clickAction, Bundle clickActionData) {
    send(new Intent(action).putExtra("clickAction", clickAction).putExtra("clickActionData", clickActionData));
  }

  private void send(Intent intent) {
    // Setting the component makes the broadcast explicit, reaching only this receiver; idling the
    // main looper delivers it before the caller asserts.
    app.sendBroadcast(intent.setComponent(widget));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
