/*
 * Flattens centers into one list of rows for a ListView. Each center gets a header row; then each
 * of its date keys not in hiddenDates gets a date header followed by that date's workout rows.
 * init builds itemList together with the flat dates and workoutLines lists, and each
 * ScheduleItem's position indexes into centers, dates or workoutLines according to its type.
 * getView inflates or reuses a row for that type and binds it through the matching holder.
 * setCenters swaps in new data and filters, then rebuilds.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleListAdapter extends BaseAdapter {
    private static final int ITEM_CENTER = 1;
    private static final int ITEM_DATE = 2;
    private static final int ITEM_TIME = 3;

    private Context context;
    private List<YogaCenter> centers;
    private List<ScheduleItem> itemList;
    private List<YogaCenter.WorkoutLine> workoutLines;
    private List<String> dates;

    /**
     * Date keys to skip while building rows; only a key's presence counts, not its value.
     */
    private Map<String, Boolean> hiddenDates;

    /**
     * type picks the row layout and which list position indexes.
     */
    public class ScheduleItem  {
        int type;
        int position;

        public ScheduleItem(int itemType, int itemPosition) {
            type = itemType;
            position = itemPosition;
        }
    }

    public ScheduleListAdapter(Context ctx, List<YogaCenter> centerList) {
        centers = centerList;
        context = ctx;
        hiddenDates = new HashMap<>();

        init();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public ScheduleItem getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row type is stored as the view's plain tag and the holder under R.id.schedule_tag. A
        // recycled view is reused only when its type matches; otherwise a new row is inflated.
        int type = itemList.get(position).type;
        int currType = -1;

        if (null != convertView)
            currType = (int)convertView.getTag();

        int findPosition = itemList.get(position).position;

        if (null == convertView || type != currType) {
            switch (type) {
                case ITEM_CENTER:
                    convertView = LayoutInflater.from(context).inflate(R.layout.schedule_center, parent, false);
                    ScheduleCenterHolder centerHolder = new ScheduleCenterHolder(context, convertView);
                    centerHolder.build(centers.get(findPosition));
                    convertView.setTag(R.id.schedule_tag, centerHolder);
                    break;

                case ITEM_DATE:
                    convertView = LayoutInflater.from(context).inflate(R.layout.schedule_date, parent, false);
                    ScheduleDateHolder dateHolder = new ScheduleDateHolder(convertView);
                    dateHolder.build(dates.get(findPosition));
                    convertView.setTag(R.id.schedule_tag, dateHolder);
                    break;

                case ITEM_TIME:
                    convertView = LayoutInflater.from(context).inflate(R.layout.schedule_time, parent, false);
                    ScheduleTimeHolder timeHolder = new ScheduleTimeHolder(convertView);
                    timeHolder.build(workoutLines.get(findPosition));
                    convertView.setTag(R.id.schedule_tag, timeHolder);
                    break;
                default:
                    break;
            }
            convertView.setTag(type);

        } else {
            switch (type) {
                case ITEM_CENTER:
                    ScheduleCenterHolder centerHolder = (ScheduleCenterHolder)convertView.getTag(R.id.schedule_tag);
                    centerHolder.build(centers.get(findPosition));
                    break;
                case ITEM_DATE:
                    ScheduleDateHolder dateHolder = (ScheduleDateHolder)convertView.getTag(R.id.schedule_tag);
                    dateHolder.build(dates.get(findPosition));
                    break;
                case ITEM_TIME:
                    ScheduleTimeHolder timeHolder = (ScheduleTimeHolder)convertView.getTag(R.id.schedule_tag);
                    timeHolder.build(workoutLines.get(findPosition));
                    break;
            }
        }
        return convertView;
    }

    /**
     * Example: one center with date d1 holding two lines and date d2 holding one line gives the
     * rows center 0, date 0, time 0, time 1, date 1, time 2. The counters run across all centers,
     * so the indices stay valid in the flat dates and workoutLines lists.
     */
    private void init() {
        itemList = new ArrayList<>();
        dates = new ArrayList<>();
        workoutLines = new ArrayList<>();

        int centerCounter = 0;
        int dateCounter = 0;
        int timeCounter = 0;
        for (YogaCenter yogaCenter : centers) {
            itemList.add(new ScheduleItem(ITEM_CENTER, centerCounter));
            ++centerCounter;

            for (Map.Entry<String, List<YogaCenter.WorkoutLine>> lines: yogaCenter.schedule.entrySet()) {
                if (hiddenDates.containsKey(lines.getKey()))
                    continue;

                // The header reads as the weekday, a space, then the date key, with the weekday
                // taken from the first line; a date with no lines shows only its key and has no
                // time rows.
                String weekDay = "";
                if (lines.getValue().size() > 0)
                    weekDay = lines.getValue().get(0).weekday + " ";

                dates.add(weekDay + lines.getKey());
                itemList.add(new ScheduleItem(ITEM_DATE, dateCounter));
                ++dateCounter;

                for (YogaCenter.WorkoutLine workoutLine : lines.getValue()) {
                    workoutLines.add(workoutLine);
                    itemList.add(new ScheduleItem(ITEM_TIME, timeCounter));
                    ++timeCounter;
                }
            }
        }
    }

    /**
     * hiddenDates is stored before init, which reads it; notifyDataSetChanged then makes the
     * ListView redraw with the new rows.
     */
    public void setCenters(List<YogaCenter> centerList, Map<String, Boolean> hiddenDates) {
        this.centers = centerList;
        this.hiddenDates = hiddenDates;

        init();
        notifyDataSetChanged();
    }
}
