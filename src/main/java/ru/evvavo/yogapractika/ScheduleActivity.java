/*
 * Shows a yoga schedule that can be narrowed to one center and to any set of weekdays. On creation
 * it first shows the cached JSON list from the app cache directory, if that parses. It then
 * requests the center list from YogaClient; a successful reply replaces the list and is written
 * back to the same cache file on a background task. Both paths go through setSchedule, which keeps
 * centerList and the chosen center in step with the newest data. Weekday tabs and the center
 * dialog change shared filter state (selectedDays, currentCenter), and each change rebuilds the
 * adapter through adapterApplyFilters.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ScheduleActivity extends Activity {
    private static final String TAG = "ScheduleActivity";
    private static final String SCHEDULE_CACHE_NAME = "schedule.json";

    private ImageButton backButton;
    private View centerButton;
    private ListView scheduleListView;
    private ScheduleListAdapter scheduleAdapter;

    /**
     * Latest center list from the cache or the network. It is null until the first successful
     * load, and the center dialog reads it, so the center button stays disabled until then.
     */
    private List<YogaCenter> centerList;
    /**
     * Weekday labels of the tabs now selected; an empty list means no weekday filter. Labels are
     * compared with WorkoutLine.weekday, so they must match the data's spelling exactly.
     */
    private List<String> selectedDays = new ArrayList<>();

    /**
     * Center chosen in the dialog, or null for all centers.
     */
    private YogaCenter currentCenter;
    /**
     * Tabs keyed by Calendar.DAY_OF_WEEK values (SUNDAY is 1 through SATURDAY is 7), so today's
     * tab can be looked up directly.
     */
    private Map<Integer, View> weekDayTabs = new HashMap<>();
    /**
     * Set after the first data load so today's tab is auto-selected only once; a second automatic
     * click would deselect it again.
     */
    private boolean isRepeatSchedule = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideBack();
            }
        });

        centerButton = findViewById(R.id.center_select);
        centerButton.setOnClickListener(centerListener);
        // Disabled until data is shown, because the dialog builds its items from centerList.
        centerButton.setEnabled(false);

        scheduleListView = (ListView) findViewById(R.id.schedule_list);

        // Each tab is registered disabled; initUi enables them once a list is shown.
        setWeekDay(findViewById(R.id.domingo), "Воскресенье", Calendar.SUNDAY);
        setWeekDay(findViewById(R.id.lunes), "Понедельник", Calendar.MONDAY);
        setWeekDay(findViewById(R.id.martes), "Вторник", Calendar.TUESDAY);
        setWeekDay(findViewById(R.id.miercoles), "Среда", Calendar.WEDNESDAY);
        setWeekDay(findViewById(R.id.jueves), "Четверг", Calendar.THURSDAY);
        setWeekDay(findViewById(R.id.viernes), "Пятница", Calendar.FRIDAY);
        setWeekDay(findViewById(R.id.sabado), "Суббота", Calendar.SATURDAY);

        // Cache first, so a stored schedule appears at once while the network request runs; a
        // successful reply then replaces it.
        setCachedSchedule();
        getSchedule();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        slideBack();
    }

    /**
     * Hides the schedule_activity view, shows the list and enables the center button and every
     * tab. It is called before each setSchedule, since tabs and the dialog need centerList and the
     * adapter.
     */
    private void initUi() {
        scheduleListView.setVisibility(View.VISIBLE);
        findViewById(R.id.schedule_activity).setVisibility(View.GONE);
        centerButton.setEnabled(true);
        for (Map.Entry<Integer, View> tab : weekDayTabs.entrySet())
            tab.getValue().setEnabled(true);
    }

    private void getSchedule() {
        YogaClient.getInstance().getCenters(new Callback<List<YogaCenter>>() {
            @Override
            public void success(List<YogaCenter> yogaCenters, Response response) {
                initUi();
                setSchedule(yogaCenters);
                saveCache(yogaCenters);
            }

            @Override
            public void failure(RetrofitError error) {
                // The error view replaces the schedule_activity view only while the list is still
                // hidden; if the cache already filled the list, a failed refresh leaves it on
                // screen.
                if (View.GONE == scheduleListView.getVisibility()) {
                    findViewById(R.id.schedule_activity).setVisibility(View.GONE);
                    findViewById(R.id.schedule_load_error).setVisibility(View.VISIBLE);
                }
            }

            // Serializes the list with Gson and overwrites schedule.json in the cache directory on
            // an AsyncTask thread, off the UI thread. Write errors are only printed and do not
            // reach the UI.
            void saveCache(final List<YogaCenter> yogaCenters) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        Writer writer = null;
                        try {
                            Gson gson = new Gson();
                            String json = gson.toJson(yogaCenters);

                            File cacheDir = getCacheDir();
                            File cacheFile = new File(cacheDir, SCHEDULE_CACHE_NAME);
                            OutputStream out = new FileOutputStream(cacheFile);
                            writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
                            writer.write(json);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        } finally {
                            // Closing the outer writer flushes its buffer and closes the file
                            // stream; it is null when setup failed before it was made, leaving
                            // nothing to close.
                            if (writer != null) {
                                try {
                                    writer.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    /**
     * The first call creates the adapter with the full list; later calls rebuild it with the
     * current center and weekday filters.
     */
    private void setSchedule(List<YogaCenter> yogaCenters) {
        centerList = yogaCenters;
        // A center chosen from the earlier data is looked up again by name in the new data.
        if (null != currentCenter)
            currentCenter = getCenter(currentCenter.name);
        if (null == scheduleAdapter) {
            scheduleAdapter = new ScheduleListAdapter(ScheduleActivity.this, yogaCenters);
            scheduleListView.setAdapter(scheduleAdapter);
        } else
            adapterApplyFilters(currentCenter);

        // On the first load, today's tab is clicked: on a Wednesday DAY_OF_WEEK is 4, so the
        // Wednesday tab becomes selected and the list is filtered to that weekday.
        if (!isRepeatSchedule) {
            int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            weekDayTabs.get(weekDay).performClick();
            isRepeatSchedule = true;
        }
    }

    /**
     * Does nothing when no cache file exists, or when it is empty or can't be parsed.
     */
    private void setCachedSchedule() {
        File cacheDir = getCacheDir();
        File cacheFile = new File(cacheDir, SCHEDULE_CACHE_NAME);

        Gson gson = new Gson();
        if (cacheFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(cacheFile))) {
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();

                // Lines are rejoined with separators; the extra whitespace does not affect JSON
                // parsing.
                while (line != null) {
                    sb.append(line);
                    sb.append(System.lineSeparator());
                    line = br.readLine();
                }

                // The TypeToken keeps the generic element type, so Gson builds YogaCenter objects
                // rather than generic maps.
                Type type = new TypeToken<List<YogaCenter>>(){}.getType();
                List<YogaCenter> yogaCenters = gson.fromJson(sb.toString(), type);
                // The list is shown only for a parsed cache, so the loading view and, on a failed
                // refresh, the error view still work without one.
                if (null != yogaCenters) {
                    initUi();
                    setSchedule(yogaCenters);
                }

            } catch (IOException | JsonParseException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Registers one weekday tab. Its listener keeps its own selected flag, swaps the tab's colors,
     * adds or removes its label in selectedDays, refilters with the current center and scrolls the
     * list back to the top.
     */
    private void setWeekDay(View view, final String aWeekDay, int calendarWeekDay) {
        weekDayTabs.put(calendarWeekDay, view);
        view.setEnabled(false);

        view.setOnClickListener(new View.OnClickListener() {
            boolean selected;
            String weekDay = aWeekDay;

            @Override
            public void onClick(View view) {
                if (selected) {
                    view.setBackgroundResource(android.R.color.transparent);
                    ((TextView) view).setTextColor(getResources().getColor(R.color.blue));
                    // remove(Object) drops the label this tab added on its earlier click.
                    selectedDays.remove(weekDay);
                } else {
                    view.setBackgroundResource(R.color.weekday_bg);
                    ((TextView) view).setTextColor(getResources().getColor(android.R.color.white));
                    selectedDays.add(weekDay);
                }
                selected = !selected;
                adapterApplyFilters(currentCenter);
                scheduleListView.setSelectionAfterHeaderView();
            }
        });
    }

    /**
     * A null center means all centers.
     */
    private void adapterApplyFilters(YogaCenter yogaCenter) {
        List<YogaCenter> centers;
        if (null == yogaCenter)
            centers = centerList;
        else {
            centers = new ArrayList<>();
            centers.add(yogaCenter);
        }

        // The adapter skips every date key present in this map. With no day selected it stays
        // empty and every date is shown.
        Map<String, Boolean> hiddenDates = new HashMap<>();
        // Every center's date keys are checked, so a date that only a later center lists is
        // hidden too.
        for (YogaCenter center: centers)
        for (Map.Entry<String, List<YogaCenter.WorkoutLine>> lines: center.schedule.entrySet()) {
            if (lines.getValue().size() > 0) {
                String weekday = lines.getValue().get(0).weekday;
                if (!selectedDays.isEmpty() && !selectedDays.contains(weekday))
                    hiddenDates.put(lines.getKey(), true);
            }
        }

        // The adapter rebuilds its rows from these centers and this map and refreshes the list.
        scheduleAdapter.setCenters(centers, hiddenDates);
    }

    /**
     * Hides the back button, closes the activity and swaps in the slide_back exit animation;
     * overridePendingTransition follows finish so that it applies to this close.
     */
    private void slideBack() {
        backButton.setVisibility(View.INVISIBLE);
        finish();
        overridePendingTransition(0, R.anim.slide_back);
    }

    /**
     * Offers the all entry plus each center name. Choice 0 clears the center filter; any other
     * choice looks the center up by name. Either way the list is refiltered with the current
     * weekdays, scrolled to the top, and the button shows the chosen text.
     */
    private View.OnClickListener centerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String[] itemList = createCenterList();
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String filterName = itemList[i];
                    YogaCenter center;

                    // Index 0 is the all entry that createCenterList puts first.
                    if (i == 0) center = null;
                    else center = getCenter(filterName);

                    currentCenter = center;
                    adapterApplyFilters(currentCenter);
                    scheduleListView.setSelectionAfterHeaderView();

                    Button centerSelect = (Button) findViewById(R.id.center_select);
                    centerSelect.setText(filterName);
                }

            };
            AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this);
            builder.setTitle(R.string.centers);
            builder.setItems(itemList, listener);
            builder.show();
        }
    };

    /**
     * Index 0 holds the all label and index i holds centerList item i-1. For example, three
     * centers give a four-element array with names at 1, 2 and 3, matching the dialog's indices.
     */
    private String[] createCenterList() {
        int centersCount = centerList.size();
        String[] centerNames = new String[centersCount + 1];
        for (int i = 1; i <= centersCount; i++)
            centerNames[i] = centerList.get(i - 1).name;
        centerNames[0] = getString(R.string.all);

        return centerNames;
    }

    /**
     * Returns the first center whose name matches, or null when none does; with duplicate names
     * only the first can be chosen.
     */
    private YogaCenter getCenter(String name) {
        for (YogaCenter center : centerList)
            if (center.name.equals(name))
                return center;
        return null;
    }
}
