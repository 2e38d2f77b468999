/*
 * Shows one task in read-only form and offers actions on it: complete, edit, delete, snooze,
 * convert to a project, share, or add to a calendar. onCreate loads the task by id, fills and
 * themes the views, and hides any field that has no value. Each action opens its own Database,
 * does its work, closes it, then usually sets RESULT_OK and finishes. The views cached in fields
 * during onCreate are read again later by shareTask. _fromWidget, also set in onCreate, decides
 * how the widgets are refreshed after the task is completed.
 */
package com.meldeno.DueToday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeno.DueToday.Preferences.Fonts;
import com.meldeno.DueToday.Preferences.Preferences;
import com.meldeno.DueToday.Preferences.Themes;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TaskSummary extends Activity {
    public static final String CONTENT_URI = "content://com.meldeno.DueToday/task/";
    public static final String ASSIGNED_URI = "duetoday://TaskAssign/";
    public static final String REMINDER = "Snooze";
    /**
     * Size slots passed to Fonts.adjustSize. Section headers use one slot and field values
     * another; the subject uses slot 8 directly.
     */
    private static final int FONT_HEADERS = 9;
    private static final int FONT_VALUES = 10;

    public static final int MENU_PROMOTE  = 1;
    public static final int MENU_SHARE    = 2;
    public static final int MENU_CALENDAR = 3;

    private Task _task;
    TextView _context;
    TextView _project;
    TextView _due;
    TextView _start;
    TextView _reminder;
    /**
     * True when the task id came from the intent's data URI rather than from an "id" extra. That
     * path is treated as a launch from a widget.
     */
    boolean _fromWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Set by any of the today, start, due or reminder fields that gets shown. If it stays
        // false, the whole "when" block is hidden.
        boolean showWhen = false;
        // Indexed by the task's priority value, so 0 is low and 3 is top. Priorities outside 0..3
        // hide the icon instead.
        int priorityIcon[] = {
            R.drawable.priority_low, R.drawable.priority_normal,
            R.drawable.priority_high, R.drawable.priority_top
        };

        Preferences prefs = Preferences.getPreferences(this);
        Fonts fonts = new Fonts(this);

        super.onCreate(savedInstanceState);
        // Build.VERSION.SDK is the API level as a string. The tablet layout is used only on
        // tablets running API 11 or later.
        if(DueToday.isTablet(this) && Integer.parseInt(Build.VERSION.SDK) >= 11)
            setContentView(R.layout.task_summary_tab);
        else
            setContentView(R.layout.task_summary);
        // Must run after setContentView, because applyTheme looks up views that exist only once
        // the layout is inflated.
        applyTheme();

        Database db = new Database(this);
        // An intent with extras supplies the id as "id". Bundle.getInt returns 0 if that key is
        // absent. Without extras, the id is the last segment of the data URI, so ".../task/42"
        // loads task 42.
        if(extras != null) {
            _task = db.fetchTask(extras.getInt("id"));
            _fromWidget = false;
        }
        else {
            _task = db.fetchTask(Integer.parseInt(getIntent().getData().getLastPathSegment()));
            _fromWidget = true;
        }
        // An unknown id leaves the screen with nothing to show, so it returns RESULT_CANCELED and
        // finishes at once.
        if(_task == null) {
            db.close();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Project project = db.fetchProject(_task.getProject());
        Context context = db.fetchContext(_task.getContext());
        // An empty result means no assignee, and the assigned section is then hidden below.
        String person = _task.getParsedPersonStr(db);
        TextView text = (TextView)findViewById(R.id.subject);
        text.setText(_task.getSubject());

        _project = (TextView)findViewById(R.id.project);
        _context = (TextView)findViewById(R.id.context);
        _start = (TextView)findViewById(R.id.start);
        _due = (TextView)findViewById(R.id.due);
        _reminder = (TextView)findViewById(R.id.reminder);
        ImageView priority = (ImageView)findViewById(R.id.priority);
        Button snooze = (Button)findViewById(R.id.snooze);
        ImageView star = (ImageView)findViewById(R.id.star);
        TextView assignText = (TextView)findViewById(R.id.assigned);
        TextView pattern = (TextView)findViewById(R.id.repeatPattern);

        fonts.adjustSize(8, (TextView)findViewById(R.id.subject));
        fonts.adjustSize(FONT_HEADERS, (TextView)findViewById(R.id.whenHeader));
        fonts.adjustSize(FONT_HEADERS, (TextView)findViewById(R.id.repeatHeader));
        fonts.adjustSize(FONT_HEADERS, (TextView)findViewById(R.id.tagsHeader));
        fonts.adjustSize(FONT_HEADERS, (TextView)findViewById(R.id.assignedHeader));
        fonts.adjustSize(FONT_HEADERS, (TextView)findViewById(R.id.notesHeader));
        fonts.adjustSize(FONT_VALUES, _project);
        fonts.adjustSize(FONT_VALUES, _context);
        fonts.adjustSize(FONT_VALUES, _start);
        fonts.adjustSize(FONT_VALUES, _due);
        fonts.adjustSize(FONT_VALUES, _reminder);
        fonts.adjustSize(FONT_VALUES, assignText);
        fonts.adjustSize(FONT_VALUES, pattern);
        fonts.adjustSize(FONT_VALUES, (TextView)findViewById(R.id.notes));

        // The icon is always hidden when the hidePriority preference is set. Otherwise the range
        // check below can still hide it.
        priority.setVisibility(prefs.get("hidePriority", false) ? View.GONE : View.VISIBLE);
        // The star is shown only when the task is starred and the app is not the lite build.
        star.setVisibility((_task.getStar() && !DueToday.isLite(this)) ? View.VISIBLE : View.GONE);
        if(project != null)
            _project.setText(project.getName());
        else
            _project.setVisibility(View.GONE);
        if(context != null)
            _context.setText(context.getName());
        else
            _context.setVisibility(View.GONE);
        if(person.length() > 0)
            assignText.setText(person);
        else
            ((LinearLayout)findViewById(R.id.assignedField)).setVisibility(View.GONE);

        if(_task.getPriority() >= 0 && _task.getPriority() < priorityIcon.length)
            priority.setImageResource(priorityIcon[_task.getPriority()]);
        else
            priority.setVisibility(View.GONE);

        if(_task.getToday()) {
            ((TextView)findViewById(R.id.today)).setText(R.string.Floating);
            showWhen = true;
        }
        else
            ((TextView)findViewById(R.id.today)).setVisibility(View.GONE);

        Date date = _task.getStart();
        if(date != null) {
            // StartOn is a format string taking the long date. The short time is appended only
            // when the task carries a start time. For example "Start on March 4, 2012" would
            // become "Start on March 4, 2012 3:00 PM".
            _start.setText(String.format(getString(R.string.StartOn),
                 DateFormat.getDateInstance(DateFormat.LONG).format(date)));
            if(_task.getStartTime())
                _start.setText(_start.getText().toString() + " " +
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
            showWhen = true;
        }
        else
            _start.setVisibility(View.GONE);
        date = _task.getDue();
        if(date != null) {
            _due.setText(String.format(getString(R.string.DueOn),
                 DateFormat.getDateInstance(DateFormat.LONG).format(date)));
            if(_task.getDueTime())
                _due.setText(_due.getText().toString() + " " +
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(date));
            showWhen = true;
        }
        else
            _due.setVisibility(View.GONE);
        date = _task.getReminder();
        if(date != null) {
            String dateFmt = DateFormat.getDateInstance(DateFormat.LONG).format(date);
            String timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            // RemindAt takes the time first and the date second, the reverse of the start and due
            // lines.
            _reminder.setText(String.format(getString(R.string.RemindAt), timeFmt, dateFmt));
            showWhen = true;
        }
        else
            _reminder.setVisibility(View.GONE);
        if(!showWhen)
            findViewById(R.id.when).setVisibility(View.GONE);

        // A task with no tags shows the None string instead of hiding the tags field.
        if(_task.getParsedTagStr(db).length() > 0)
            ((TextView)findViewById(R.id.tags)).setText(_task.getParsedTagStr(db));
        else
            ((TextView)findViewById(R.id.tags)).setText(R.string.None);

        if(_task.getNotes().length() > 0)
            ((TextView)findViewById(R.id.notes)).setText(_task.getNotes());
        else
            ((LinearLayout)findViewById(R.id.notesField)).setVisibility(View.GONE);

        Task.Repeat repeat = _task.getRepeat();
        if(repeat.repeat) {
           String tmpl = "";
           // Methods 0 to 3 map to day, week, month and year templates, each formatted with the
           // interval. Methods 4 and 5 share one template. Any other method leaves tmpl empty, so
           // the pattern text comes out blank.
           switch(repeat.method) {
           case 0: tmpl = getString(R.string.RepeatDay); break;
           case 1: tmpl = getString(R.string.RepeatWeekly); break;
           case 2: tmpl = getString(R.string.RepeatMonthly); break;
           case 3: tmpl = getString(R.string.RepeatYearly); break;
           case 4: case 5: tmpl = getString(R.string.ToodleDoAdvanced); break;
           }
           pattern.setText(String.format(tmpl, repeat.interval));
        }
        else
            findViewById(R.id.repeat).setVisibility(View.GONE);

        ((Button)findViewById(R.id.complete)).setOnClickListener(onComplete);
        ((Button)findViewById(R.id.edit)).setOnClickListener(onEdit);
        ((Button)findViewById(R.id.delete)).setOnClickListener(onDelete);
        ((Button)findViewById(R.id.more)).setOnClickListener(onMore);
        snooze.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onSnooze();
            }
        });
        // The snooze button appears only when the launching intent sets the "Snooze" extra to
        // true.
        if(getIntent().getBooleanExtra(REMINDER, false))
            snooze.setVisibility(View.VISIBLE);
        db.close();
    }

    /**
     * Marks the task complete and calls handleRepeat before saving, so the saved record reflects
     * both steps. checkLastObject receives onProjectComplete. When it returns false, the activity
     * does not finish here and that listener is left to finish it.
     */
    private View.OnClickListener onComplete = new View.OnClickListener() {
        public void onClick(View v) {
            Database db = new Database(TaskSummary.this);
            _task.setComplete(true);
            _task.handleRepeat(true, db);
            db.saveTask(_task);
            boolean setWidget = db.checkLastObject(_task.getProject(), onProjectComplete);
            db.close();
            if(setWidget) {
                // Widgets are refreshed here only for a widget launch. The list screen is told of
                // the change through RESULT_OK.
                if(_fromWidget)
                    Widget.updateAllWidgets(TaskSummary.this, false);
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    private View.OnClickListener onEdit = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(TaskSummary.this, TaskEdit.class);
            i.putExtra("id", _task.getId());
            // Tells TaskEdit not to treat this as a check-off. This screen finishes right after
            // starting the editor, so edits return to the caller, not here.
            i.putExtra("checkit", false);
            startActivity(i);
            setResult(RESULT_OK);
            finish();
        }
    };

    private View.OnClickListener onDelete = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TaskSummary.this);
            builder.setMessage(R.string.ConfirmDelete);
            // Deletion happens only on the yes button. No, given a null listener, just closes the
            // dialog.
            builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   Database db = new Database(TaskSummary.this);
                   Widget.updateAllWidgets(TaskSummary.this, false);
                   db.deleteTask(_task.getId(), false);
                   db.close();
                   TaskSummary.this.setResult(RESULT_OK);
                   TaskSummary.this.finish();
               }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();
        }
    };

    private View.OnClickListener onMore = new View.OnClickListener() {
       public void onClick(View v) {
           AlertDialog.Builder bld = new AlertDialog.Builder(TaskSummary.this);

           CharSequence[] items = {
               getString(R.string.ConvertProject), getString(R.string.Send),
               getString(R.string.AddCalendar)
           };
           bld.setItems(items, new DialogInterface.OnClickListener() {
               // Item positions follow the items array: 0 converts, 1 shares, and any other
               // position adds to the calendar.
               public void onClick(DialogInterface dlg, int which) {
                   if(which == 0)
                       convertTask();
                   else if(which == 1)
                       shareTask();
                   else
                       saveCalendar();
                   dlg.dismiss();
               }
           });
           bld.create().show();
       }
    };

    private Database.OnProjectCompleteListener onProjectComplete =
        new Database.OnProjectCompleteListener() {
            public void onProjectComplete(boolean widget) {
                // The flag passed to updateAllWidgets is the opposite of _fromWidget, so it is
                // false when the widget itself launched this screen.
                if(widget)
                    Widget.updateAllWidgets(TaskSummary.this, !_fromWidget);
                setResult(RESULT_OK);
                finish();
            }
    };

    /**
     * Builds plain text from the views already formatted in onCreate, so dates match what the
     * screen shows. The start, due and reminder lines appear only when the task has that date. The
     * project and context lines are always added, even when their views were hidden.
     */
    private void shareTask() {
       Database db = new Database(this);
       String text = _task.getSubject() + "\n";
       if(_task.getStart() != null)
           text += "Start: " + _start.getText().toString() + "\n";
       if(_task.getDue() != null)
           text += "Due: " + _due.getText().toString() + "\n";
       if(_task.getReminder() != null)
           text += "Reminder: " + _reminder.getText().toString() + "\n";
       text += "Project: " + _project.getText().toString() + "\n";
       text += "Context: " + _context.getText().toString() + "\n";

       // Tags are read before db is closed. The notes follow as the last block, with no label.
       String tags = _task.getParsedTagStr(db);
       db.close();
       if(tags.length() > 0)
           text += "Tags: " + tags + "\n";

       text += _task.getNotes();
       Sharing email = new Sharing(this, _task.getSubject(), text);
       email.send(R.string.shareTitle);
    }

    /**
     * Opens a dialog holding an interval field and a unit spinner (minutes, hours, days). The
     * field starts at the SnoozeTime preference, or "10" if that is unset. The up and down buttons
     * step the value by one.
     */
    private void onSnooze() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.snooze, null);
        final TextView interval = (TextView)view.findViewById(R.id.interval);
        final Spinner type = (Spinner)view.findViewById(R.id.type);
        Button up = (Button)view.findViewById(R.id.up);
        Button down = (Button)view.findViewById(R.id.down);
        Preferences prefs = Preferences.getPreferences(this);

        ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
        HashMap<String,String> item = new HashMap<String,String>();
        item.put("text", getString(R.string.minutes));
        list.add(item);
        item = new HashMap<String,String>();
        item.put("text", getString(R.string.hours));
        list.add(item);
        item = new HashMap<String,String>();
        item.put("text", getString(R.string.days));
        list.add(item);
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.spinner_item,
            new String[]{"text"}, new int[]{R.id.item});
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        type.setAdapter(adapter);
        interval.setText(prefs.get("SnoozeTime", "10"));
        // Position 0 is minutes, the unit the positive button converts everything into.
        type.setSelection(0);

        up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                double tm = 0;
                // Text that does not parse counts as 0, so pressing up on an empty field gives
                // "1.0". Double.toString always writes a decimal point.
                try { tm = Double.parseDouble(interval.getText().toString()); }
                catch(Exception e) { }
                tm++;
                interval.setText(Double.toString(tm));
            }
        });
        down.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                double tm = 0;
                try { tm = Double.parseDouble(interval.getText().toString()); }
                catch(Exception e) { }
                tm--;
                // The value is clamped so it never goes below zero.
                if(tm < 0) tm = 0;
                interval.setText(Double.toString(tm));
            }
        });
        builder.setPositiveButton(R.string.snooze, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               int selection = type.getSelectedItemPosition();
               double time;
               // Unparseable input closes the dialog without snoozing, and the activity stays
               // open.
               try { time = Double.parseDouble(interval.getText().toString()); }
               catch(NumberFormatException e) { return; }
               // Converts to minutes: 1.5 hours becomes 90, and 2 days becomes 2880.
               if(selection == 1)
                   time *= 60;
               else if(selection == 2)
                   time *= 1440;
               AlarmService.addSnoozeReminder(TaskSummary.this, _task, time);
               finish();
         }
       });
       builder.setNegativeButton(R.string.Cancel, null);
       builder.setTitle(R.string.snooze);
       builder.setView(view);
       builder.create().show();
    }

    /**
     * Once confirmed, builds a project from the task's subject, context, parent project,
     * completion flag, due date and tags, then saves it. The task is deleted only after that.
     */
    private void convertTask()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ConfirmConvert);
        builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               Project project = new Project();
               Database db = new Database(TaskSummary.this);

               project.setName(_task.getSubject());
               project.setContext(_task.getContext());
               project.setParent(_task.getProject());
               project.setComplete(_task.getComplete());
               project.setDue(_task.getDue());
               project.setTags(_task.getTags());

               int id = db.saveProject(project);
               // Runs before the delete, using the new project id returned by saveProject, so
               // items under the task move to the project before the task row goes.
               db.parentToProject(_task.getId(), id);
               db.deleteTask(_task.getId(), false);
               db.close();
               TaskSummary.this.setResult(RESULT_OK);
               TaskSummary.this.finish();
         }
       });
       builder.setNegativeButton(R.string.no, null);
       builder.create().show();
    }

    /**
     * Hands the task id to Appointment, then finishes this screen with RESULT_OK without waiting
     * for Appointment's result.
     */
    private void saveCalendar() {
        Intent intent = new Intent(this, Appointment.class);
        intent.putExtra("id", _task.getId());
        startActivity(intent);

        setResult(RESULT_OK);
        finish();
    }

    private void applyTheme() {
        // The id lists must match views in both layouts, because findViewById returning null would
        // fail on the setter calls below. Section backgrounds get the summary background and 8px
        // padding. Headers use text color 1 and values use text color 2.
        int bks[] = {
            R.id.summary1, R.id.when, R.id.repeat,
            R.id.summary2, R.id.assignedField, R.id.notesField
        };
        int txtViews1[] = {
                R.id.subject, R.id.whenHeader, R.id.repeatHeader,
                R.id.tagsHeader, R.id.assignedHeader, R.id.notesHeader
        };
        int txtViews2[] = {
            R.id.project, R.id.context, R.id.today, R.id.start, R.id.due,
            R.id.reminder, R.id.repeatPattern, R.id.tags,
            R.id.assigned, R.id.notes
        };

        int i;

        for(i=0; i<bks.length; i++) {
            View v = findViewById(bks[i]);
            v.setBackgroundResource(Themes.getSummaryBk(this));
            v.setPadding(8, 8, 8, 8);
        }
        for(i=0; i<txtViews1.length; i++) {
            TextView tv = (TextView)findViewById(txtViews1[i]);
            tv.setTextColor(Themes.getTextColor1(this));
        }
        for(i=0; i<txtViews2.length; i++) {
            TextView tv = (TextView)findViewById(txtViews2[i]);
            tv.setTextColor(Themes.getTextColor2(this));
        }
    }
}
