/*
 * Builds a fixed data set before each test: the Home context, the Work project, the errand tag,
 * the person Bob and four tasks. Buy milk is due today, starred, and in Home with errand and Bob;
 * Write report is due in three days in Work; Pay rent was due yesterday; Read book has no due
 * date. The launcher helpers work together: providerXml reads a provider's metadata, place creates
 * the widget, show renders its last RemoteViews with the list filled, and rows flattens that list
 * into strings the tests compare. Tests store settings under a preference prefix plus the widget
 * id, commit them, call Widget.updateAllWidgets, and then read the result through show. Taps go
 * through start, which checks that the manifest routes each intent to the expected activity.
 */
package com.meldeno.DueToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.Adapter;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import com.meldeno.DueToday.Activities.FilterDialog;
import com.meldeno.DueToday.Activities.TaskEdit;
import com.meldeno.DueToday.Activities.TaskSummary;
import com.meldeno.DueToday.Activities.WidgetConfigure;
import android.support.v4.view.ViewPager;
import org.robolectric.shadows.ShadowAlertDialog;
import java.text.SimpleDateFormat;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.meldeno.DueToday.Classes.DateTime;
import com.meldeno.DueToday.DataTypes.Cxt;
import com.meldeno.DueToday.DataTypes.Person;
import com.meldeno.DueToday.DataTypes.Project;
import com.meldeno.DueToday.DataTypes.Tag;
import com.meldeno.DueToday.DataTypes.Task;
import com.meldeno.DueToday.Preferences.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The home-screen widgets, with Robolectric's app-widget shadow as the launcher: a widget is placed
 * from its provider's appwidget-provider XML, and what it shows is the RemoteViews it last sent,
 * applied in a host view, its list filled by its RemoteViewsService as a list host does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * One day in milliseconds; due dates are whole-day offsets from today.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Assigned afresh by tasks() before each test; the saved entities are kept so tests can build
	 * list keys and expectations from their ids.
	 */
	private Application app;
	private AppWidgetManager am;
	private Preferences prefs;
	private Cxt home;
	private Project work;
	private Tag errand;
	private Person bob;
	private Task milk;

	@Before
	public void tasks() throws Exception {
		app = RuntimeEnvironment.getApplication();
		am = AppWidgetManager.getInstance(app);
		EditorUi.freshPreferences();
		prefs = Preferences.getPreferences(app);
		// Grants every permission the manifest requests, so widgets and activities never run into
		// a denied permission.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);

		Database db = new Database(app);
		home = new Cxt();
		home.setName("Home");
		db.save(home);
		work = new Project();
		work.setName("Work");
		db.save(work);
		errand = new Tag();
		errand.setName("errand");
		db.save(errand);
		bob = new Person();
		bob.setName("Bob");
		db.save(bob);

		// Every due date below is a whole number of DAY offsets from this date.
		Date today = DateTime.Today().decode();
		milk = task(db, "Buy milk", Task.PRIORITY_HIGH, today);
		milk.setStar(true);
		milk.setContext(home.getId());
		milk.setTags(new ArrayList<Integer>(Arrays.asList(errand.getId())));
		milk.setPerson(new ArrayList<Integer>(Arrays.asList(bob.getId())));
		// task() already saved Buy milk, so star, context, tag and person reach the database only
		// through this second save.
		db.save(milk);
		Task report = task(db, "Write report", Task.PRIORITY_NORMAL, new Date(today.getTime() + 3 * DAY));
		report.setProject(work.getId());
		db.save(report);
		// Due yesterday, this is the overdue task the widgets count.
		task(db, "Pay rent", Task.PRIORITY_TOP, new Date(today.getTime() - DAY));
		// The only task with no due date.
		task(db, "Read book", Task.PRIORITY_LOW, null);
		db.close();
	}

	/**
	 * Saves at once, so the returned task carries its id; callers that set more fields must save
	 * it again.
	 */
	private static Task task(Database db, String subject, int priority, Date due) {
		Task t = new Task();
		t.setSubject(subject);
		t.setPriority(priority);
		t.setDue(due);
		db.save(t);
		return t;
	}

	// ---- the launcher ----

	/** The provider's appwidget-provider XML as the launcher reads it: initial layout and configure activity. */
	private AppWidgetProviderInfo providerXml(Class<? extends AppWidgetProvider> provider) throws Exception {
		PackageManager pm = app.getPackageManager();
		ActivityInfo receiver = pm.getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA);
		XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips the XML prolog up to the first start tag, which must be the appwidget-provider
		// element.
		while (xml.next() != XmlPullParser.START_TAG) { }
		assertEquals("appwidget-provider", xml.getName());
		String ns = "http://schemas.android.com/apk/res/android";
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		// Attributes are read in the Android namespace; initialLayout falls back to 0 when it is
		// absent.
		info.initialLayout = xml.getAttributeResourceValue(ns, "initialLayout", 0);
		String configure = xml.getAttributeValue(ns, "configure");
		// A provider that names no configure activity gets null, just as it would from the
		// launcher.
		info.configure = configure != null ? new ComponentName(app, configure) : null;
		return info;
	}

	/** Places a widget of the provider with its initial layout; the provider gets its first update. */
	private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
		// createWidget returns the new widget id; the provider's update runs with the layout taken
		// from its XML.
		return shadowOf(am).createWidget(provider, providerXml(provider).initialLayout);
	}

	/**
	 * What the launcher shows for the widget now. The shadow applies the RemoteViews outside an
	 * AppWidgetHostView, where a collection gets no adapter, so they are applied here in one, and
	 * the list is filled as a list host does: bind the RemoteViewsService, load once, take the rows.
	 */
	private View show(int widgetId) throws Exception {
		// Reads, by reflection, the shadow's private map of widgets and the RemoteViews most
		// recently sent for this id.
		Map<Integer, ?> widgets = ReflectionHelpers.getField(shadowOf(am), "widgetInfos");
		RemoteViews views = ReflectionHelpers.getField(widgets.get(widgetId), "lastRemoteViews");
		AppWidgetHostView host = new AppWidgetHostView(app);
		// Binds the host to the widget id, with no provider info, before applying the views into
		// it.
		host.setAppWidget(widgetId, null);
		host.addView(views.apply(app, host));
		ListView list = host.findViewById(R.id.taskList);
		// A widget without a taskList, or whose list got no remote adapter, skips the filling step
		// and is only laid out.
		if (list != null && list.getAdapter() != null) {
			// The service intent is taken from the remote adapter through its hidden
			// getRemoteViewsServiceIntent method.
			Intent intent = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getRemoteViewsServiceIntent");
			RemoteViewsService service = (RemoteViewsService) Robolectric
					.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class), intent).create().get();
			IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
			// The factory is loaded once, then each row's RemoteViews is collected before
			// onDestroy releases it.
			factory.onDataSetChanged();
			final List<RemoteViews> items = new ArrayList<RemoteViews>();
			for (int i = 0; i < factory.getCount(); i++)
				items.add(factory.getViewAt(i));
			factory.onDestroy(intent);
			// A plain adapter replaces the remote one and applies each collected RemoteViews as a
			// real view, so rows can be inspected like any list row.
			list.setAdapter(new BaseAdapter() {
				public int getCount() { return items.size(); }
				public Object getItem(int position) { return items.get(position); }
				public long getItemId(int position) { return position; }
				public View getView(int position, View convertView, ViewGroup parent) {
					return items.get(position).apply(parent.getContext(), parent);
				}
			});
		}
		// Measures and lays out at 480×800, because a ListView only creates the child rows that
		// rows() reads through getChildAt during layout.
		host.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		host.layout(0, 0, 480, 800);
		return host;
	}

	/** The rows of a widget's list: subject, due text and "*" when starred. */
	private static List<String> rows(View widget) {
		ListView list = widget.findViewById(R.id.taskList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Trimmed so that a blank due text adds nothing; a row with no due date and no star
			// reads just its subject, such as "Read book".
			String due = ((TextView) row.findViewById(R.id.due)).getText().toString().trim();
			rows.add(text(row, R.id.subject) + (due.length() > 0 ? " " + due : "")
					+ (((ImageView) row.findViewById(R.id.star)).getDrawable() != null ? " *" : ""));
		}
		return rows;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String due(long time) {
		// Formats a date as day of month and short month name in the default locale, the form the
		// rows are expected to show.
		return new SimpleDateFormat("d MMM").format(new Date(time));
	}

	/** Starts the activity the intent resolves to through the manifest, as Android does. */
	private <T extends Activity> T start(Intent intent, Class<T> expected) {
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		// Fails here if the manifest routes the intent anywhere else; only then is the activity
		// built and run through setup to a resumed, visible state.
		assertEquals(expected.getName(), target.activityInfo.name);
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	// ---- jobs ----

	@Test
	public void eachProviderShowsTheListInItsSettingsAndFollowsTheApp() throws Exception {
		long today = DateTime.Today().decode().getTime();
		String milkRow = "Buy milk " + due(today) + " *", rentRow = "Pay rent " + due(today - DAY),
				reportRow = "Write report " + due(today + 3 * DAY);
		// A filter with one rule, subject contains "report", which among the fixed tasks only
		// Write report matches.
		Filter subjectHasReport = new Filter(Filter.ANYOF);
		subjectHasReport.addRule(Filter.SUBJECT, Filter.CONTAINS, "report");
		// Each entry gives a provider, the list key it stores, the filter string (empty for none)
		// and the rows expected in order; the numeric keys for the tag and person lists are used
		// as they stand.
		Object[][] widgets = { // provider, list, filter, rows shown
			{ Widget.class, Widget.FOLDERTODAY, "", Arrays.asList(rentRow, milkRow) },
			{ MediumWidget.class, Widget.FOLDERINBOX, "", Arrays.asList("Read book") },
			{ LargeWidget.class, Widget.FOLDERSTARRED, "", Arrays.asList(milkRow) },
			{ LargestWidget.class, Widget.PROJECT + work.getId(), "", Arrays.asList(reportRow) },
			{ LargestWidget5x1.class, Widget.CONTEXT + home.getId(), "", Arrays.asList(milkRow) },
			{ LargestWidget5x2.class, 3000000 + errand.getId(), "", Arrays.asList(milkRow) },
			{ LargestWidget5x3.class, 4000000 + bob.getId(), "", Arrays.asList(milkRow) },
			{ LargestWidget5x4.class, Widget.FOLDERALL, subjectHasReport.toString(app), Arrays.asList(reportRow) },
			{ LargestWidget5x5.class, Widget.FOLDERFUTURE, "", Arrays.asList(reportRow) },
			{ SquareWidget.class, Widget.FOLDERHOTLIST, "", Arrays.asList(rentRow, milkRow, reportRow) },
		};
		int[] ids = new int[widgets.length];
		for (int i = 0; i < widgets.length; i++) {
			ids[i] = place(((Class<?>) widgets[i][0]).asSubclass(AppWidgetProvider.class));
			prefs.put(Widget.PREFKEY + ids[i], (Integer) widgets[i][1]);
			prefs.put(Widget.PREFFILTER + ids[i], (String) widgets[i][2]);
		}
		// Committed before the update, so updateAllWidgets reads every widget's list and filter.
		prefs.commit();
		// The small widget gets no list settings and is checked only for its two counts.
		int small = place(WidgetSmall.class);
		Widget.updateAllWidgets(app, false);

		for (int i = 0; i < widgets.length; i++) {
			View widget = show(ids[i]);
			assertEquals(widgets[i][0] + " list", widgets[i][3], rows(widget));
			// Due today 1 (Buy milk), overdue 1 (Pay rent)
			assertEquals(widgets[i][0] + " counts", "1 1", text(widget, R.id.count) + " " + text(widget, R.id.overdue));
		}
		assertEquals("1 1", text(show(small), R.id.count) + " " + text(show(small), R.id.overdue));

		// Buy milk completed in the app: the Today widget and the counts follow.
		TaskSummary summary = start(new Intent(Intent.ACTION_VIEW, Uri.parse(TaskSummary.CONTENT_URI + milk.getId())), TaskSummary.class);
		// No update call follows, so completing the task in the app must refresh the widgets on
		// its own.
		summary.findViewById(R.id.complete).performClick();
		assertEquals(Arrays.asList(rentRow), rows(show(ids[0])));
		// With nothing due today any more, the small widget hides its due-today count instead of
		// showing 0.
		assertEquals(View.GONE, show(small).findViewById(R.id.count).getVisibility());
	}

	@Test
	public void tapsOpenTheTaskTheListAndNewTasksOfTheList() throws Exception {
		IntentFilter speech = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speech.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
		// Registers a recognizer for RECOGNIZE_SPEECH in the default category, so speech input
		// resolves; the mic button is later expected to be visible.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer, speech);

		// Placed on Today, then set to the Home context.
		int id = place(LargestWidget5x1.class);
		prefs.put(Widget.PREFKEY + id, Widget.CONTEXT + home.getId());
		prefs.commit();
		Widget.updateAllWidgets(app, false);
		View widget = show(id);

		// A row: OPENTASK to SquareWidget, which opens the task's VIEW URI in TaskSummary.
		ListView list = widget.findViewById(R.id.taskList);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Idles the main looper so the row's click intent is delivered before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		TaskSummary summary = start(shadowOf(app).getNextStartedActivity(), TaskSummary.class);
		assertEquals("Buy milk", text(summary.getWindow().getDecorView(), R.id.subject));

		// The header: the app on the Home list.
		widget.findViewById(R.id.widgetTop).performClick();
		DueToday main = start(shadowOf(app).getNextStartedActivity(), DueToday.class);
		// The main screen's list holds Task objects, so the subjects show which list was opened:
		// only Home's Buy milk.
		Adapter shown = ((ListView) main.findViewById(R.id.lvwFolders)).getAdapter();
		List<String> subjects = new ArrayList<String>();
		for (int i = 0; i < shown.getCount(); i++)
			subjects.add(((Task) shown.getItem(i)).getSubject());
		assertEquals(Arrays.asList("Buy milk"), subjects);

		// Add: a new task in the Home context.
		widget.findViewById(R.id.add).performClick();
		TaskEdit add = start(shadowOf(app).getNextStartedActivity(), TaskEdit.class);
		((EditText) add.findViewById(R.id.edtSubject)).setText("Feed cat");
		// The new task is expected later in the Home widget's list, so adding from the widget must
		// put it in that context.
		add.findViewById(R.id.btnOK).performClick();

		// Voice: the recognizer's words become the new task.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.mic).getVisibility());
		widget.findViewById(R.id.mic).performClick();
		TaskEdit voice = start(shadowOf(app).getNextStartedActivity(), TaskEdit.class);
		// The TaskEdit that the mic opens at once asks for speech input for a result; that result
		// is given back here with "Water plants" as the only match.
		Intent listen = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
		shadowOf(voice).receiveResult(listen, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Water plants"))));
		voice.findViewById(R.id.btnOK).performClick();

		// The two added tasks show with no due text or star after Buy milk, proving that both
		// landed in Home.
		assertEquals(Arrays.asList("Buy milk " + due(DateTime.Today().decode().getTime()) + " *", "Feed cat", "Water plants"), rows(show(id)));
	}

	/** The row of a configure page with that name. */
	private static View setting(WidgetConfigure configure, String name) {
		ViewPager pager = configure.findViewById(R.id.pager);
		for (int p = 0; p < pager.getChildCount(); p++) {
			// Searches every pager page; a page without a settingsView is skipped, and the first
			// row with a matching name wins.
			ListView page = pager.getChildAt(p).findViewById(R.id.settingsView);
			for (int i = 0; page != null && i < page.getChildCount(); i++)
				if (text(page.getChildAt(i), R.id.settingName).equals(name))
					return page.getChildAt(i);
		}
		throw new AssertionError("no setting " + name);
	}

	/** Picks the entry named so in the list dialog now open. */
	private static void pick(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Adapter entries = dialog.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
			if (entries.getItem(i).toString().equals(name)) {
				// Clicks the matching entry, then idles so the work the click posts to the main
				// looper has run before the test goes on.
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no entry " + name);
	}

	@Test
	public void configureSavesTheListAndLooksCancelPlacesNothingDeleteClearsThem() throws Exception {
		// The launcher binds a new id and starts the provider's configure activity for it.
		ComponentName provider = new ComponentName(app, MediumWidget.class);
		ComponentName configure = providerXml(MediumWidget.class).configure;
		// Binds id 7 to the provider as the launcher does before starting the configure activity
		// named in the provider's XML.
		shadowOf(am).bindAppWidgetId(7, provider);
		WidgetConfigure activity = start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7), WidgetConfigure.class);
		setting(activity, "List name").performClick();
		pick("All tasks");
		assertEquals("All tasks", text(setting(activity, "List name"), R.id.settingValue));
		setting(activity, "Filter").performClick();
		// The Filter row starts FilterDialog for a result, and the filter is handed back as that
		// result.
		Intent filterDialog = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FilterDialog.class.getName(), filterDialog.getComponent().getClassName());
		Filter subjectHasReport = new Filter(Filter.ANYOF);
		subjectHasReport.addRule(Filter.SUBJECT, Filter.CONTAINS, "report");
		shadowOf(activity).receiveResult(filterDialog, Activity.RESULT_OK, new Intent().putExtra(FilterDialog.FILTER, subjectHasReport));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Filtered", text(setting(activity, "Filter"), R.id.settingValue));
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		setting(activity, "White background").performClick();
		View preview = activity.findViewById(R.id.preview);
		// The preview's background shows the white choice at once, drawn from the widget_light
		// color.
		assertEquals(R.color.widget_light, shadowOf(((ImageView) preview.findViewById(R.id.background)).getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.save).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result must carry the same id, which is how the launcher knows which widget to
		// place.
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		View widget = show(7);
		assertEquals(Arrays.asList("Write report " + due(DateTime.Today().decode().getTime() + 3 * DAY)), rows(widget));
		TextView subject = ((ListView) widget.findViewById(R.id.taskList)).getChildAt(0).findViewById(R.id.subject);
		// Black subject text goes with the white background chosen above.
		assertEquals(Color.BLACK, subject.getCurrentTextColor());

		// Cancel: no result for the launcher to place, nothing stored.
		shadowOf(am).bindAppWidgetId(8, provider);
		WidgetConfigure cancelled = start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8), WidgetConfigure.class);
		cancelled.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		// A cancelled configure stores no list key for id 8.
		assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).contains(Widget.PREFKEY + 8));

		// The widget deleted from the home screen: its settings go.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
		// All five settings stored for id 7 must be removed.
		for (String key : new String[] { Widget.PREFKEY, Widget.PREFFILTER, Widget.PREFCOLOR, Widget.PREFDUE, Widget.PREFFONTSUB })
			assertEquals(key, false, stored.contains(key + 7));
	}

	// ---- rules the jobs rest on ----

	@Test
	public void tagAndPersonWidgetsNameTheirListAndAddNoContext() throws Exception {
		int tag = place(LargestWidget5x2.class), person = place(LargestWidget5x3.class);
		prefs.put(Widget.PREFKEY + tag, 3000000 + errand.getId());
		prefs.put(Widget.PREFKEY + person, 4000000 + bob.getId());
		// PREFLISTNAME makes the header show the list's own name: the tag name for one widget and
		// the person's name for the other.
		prefs.put(Widget.PREFLISTNAME + tag, true);
		prefs.put(Widget.PREFLISTNAME + person, true);
		prefs.commit();
		Widget.updateAllWidgets(app, false);
		View tagWidget = show(tag);
		assertEquals("errand", text(tagWidget, R.id.listName));
		assertEquals("Bob", text(show(person), R.id.listName));

		tagWidget.findViewById(R.id.add).performClick();
		TaskEdit add = start(shadowOf(app).getNextStartedActivity(), TaskEdit.class);
		((EditText) add.findViewById(R.id.edtSubject)).setText("Post letter");
		add.findViewById(R.id.btnOK).performClick();
		Database db = new Database(app);
		// A task added from a tag list gets context -1, so the widget passes no context to the
		// editor.
		assertEquals(-1, db.fetchTasks("`subject`='Post letter'").get(0).getContext());
		db.close();
	}

	@Test
	public void configureSavesAfterARotation() throws Exception {
		shadowOf(am).bindAppWidgetId(7, new ComponentName(app, MediumWidget.class));
		ActivityController<WidgetConfigure> controller = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup();
		// Recreates the activity as a rotation does; the choices made afterwards must still be
		// saved with id 7.
		controller.recreate();
		WidgetConfigure activity = controller.get();
		setting(activity, "List name").performClick();
		pick("Home");
		activity.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Arrays.asList("Buy milk " + due(DateTime.Today().decode().getTime()) + " *"), rows(show(7)));
	}

	@Test
	public void rowsShowTheRunningTimerAndTheOldStyleProjectName() throws Exception {
		Database db = new Database(app);
		Project drafts = new Project();
		drafts.setName("Drafts");
		// A sub-project of Work, so the row below must show the task's own project name and not
		// its parent's.
		drafts.setParent(work.getId());
		db.save(drafts);
		Task outline = task(db, "Outline", Task.PRIORITY_NORMAL, null);
		outline.setProject(drafts.getId());
		// Starting the timer now makes the row show the running-timer icon.
		outline.setTimerOn(new Date());
		db.save(outline);
		db.close();
		int id = place(LargestWidget.class);
		prefs.put(Widget.PREFKEY + id, Widget.FOLDERALL);
		prefs.put(Widget.PREFSHOWPROJ + id, true);
		// Showing the project name and the old style are both switched on for this widget only.
		prefs.put(Widget.PREFOLDSTYLE + id, true);
		prefs.commit();
		Widget.updateAllWidgets(app, false);

		ListView list = show(id).findViewById(R.id.taskList);
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), R.id.subject).equals("Outline"))
				row = list.getChildAt(i);
		assertEquals("Drafts", text(row, R.id.project));
		Drawable timer = ((ImageView) row.findViewById(R.id.timeron)).getDrawable();
		assertNotNull("timer icon", timer);
		// The icon must be drawn from the timeron_list drawable.
		assertEquals(R.drawable.timeron_list, shadowOf(timer).getCreatedFromResId());
	}
}
