/*
 * Lets the user build or edit a workout from two lists, chosen asanas on top and available ones
 * below, and writes the result to the database on accept. onCreateView starts an asynchronous
 * asana query. Its callback fills durations from a raw JSON resource, splits the asanas into user
 * and available lists, builds the adapter and list view, and only then registers on the EventBus.
 * Rows change through dialog callbacks and bus events that act on selectedAsana and asanaPosition.
 * Repeated asanas carry virtual ids while editing and get their real ids back in saveWorkout.
 */
package ru.evvavo.yogapractika;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditWorkoutFragment extends Fragment implements AdapterView.OnItemClickListener,
        MainScreenActivity.BackgroundShifter, View.OnClickListener,
        AsanaDurationDialogFragment.DurationDialogListener,
        AsanaActionDialogFragment.AsanaActionDialogListener {

    private static final String TAG = "EditWorkoutFragment";

    /**
     * Workout being edited: new and unsaved (id 0) when opened with database id 0, otherwise
     * loaded from the database. It stays null until the query callback runs.
     */
    private UserWorkout userWorkout;

    @Bind(R.id.back_button) View backButton;
    @Bind(R.id.workout_edit_accept) View acceptButton;

    private EditWorkoutListView listView;
    private EditWorkoutAdapter adapter;
    /**
     * Default duration of each asana, keyed by its string asana id and read from the raw JSON
     * resource. removeAsana uses it to restore a duration when a row goes back to the available
     * list.
     */
    private Map<String, Integer> asanaIdDuration;

    /**
     * True when opened with database id 0 and no stored user workout exists for the workout id. On
     * accept, a non-empty workout in this mode posts CreateWorkoutEvent instead of shifting the
     * background.
     */
    private boolean isCreateMode;
    /**
     * Set only for a new workout, so getShiftMultiplier doesn't treat emptying a workout that was
     * never filled as removing a saved one.
     */
    private boolean wasEmpty;
    /**
     * Row the open dialog acts on; onItemClick or a timer tap event sets it before the dialog is
     * shown.
     */
    private Asana selectedAsana;
    private int asanaPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_edit_workout, container, false);
        ButterKnife.bind(this, contentView);

        DbUtils.getAllAsanasAsync(getActivity(), new DbUtils.QueryResult() {
            @Override
            public void onPostExecute(List<Asana> asanas) {
                // A screen left before the query returns has lost its views and bindings, so
                // nothing is set up or registered.
                if (null == getView()) {
                    return;
                }
                // Order matters: durations from the JSON resource are applied first, then any
                // asana whose duration is still 0 is left out of the available list.
                readAsanasDuration(asanas);
                dropUnusedAsanas(asanas);

                long dbId = getArguments().getLong(MyWorkoutsFragment.ID_CODE);
                int workoutId = getArguments().getInt(MyWorkoutsFragment.WORKOUT_ID_CODE);

                // it's a new workout user is creating
                long workoutDbId = DbUtils.getUserWorkoutDbId(getActivity(), workoutId);
                // Example: dbId 0 with getUserWorkoutDbId returning -1 gives create mode. dbId 0
                // with a stored workout for that workout id opens a new, unsaved workout that is
                // not in create mode.
                isCreateMode = (0 == dbId && workoutDbId < 0);

                List<Asana> userAsanas = new ArrayList<>();
                if (0 == dbId) {
                    userWorkout = new UserWorkout(workoutId);
                    wasEmpty = true;
                } else {
                    userWorkout = DbUtils.getUserWorkout(getActivity(), dbId);
                    if (null == userWorkout) {
                        return;
                    }
                    // The list then goes through createVirtualUserAsanas, which gives each repeat
                    // of an id after the first a virtual id.
                    userAsanas = userWorkout.getDistinctAsanaList();
                    userAsanas = createVirtualUserAsanas(userAsanas);
                    // Each user asana that indexOf finds among all asanas takes the default
                    // duration if it has none, and is removed from the available list, so it
                    // doesn't show in both lists.
                    for (Asana userAsana : userAsanas) {
                        int index = asanas.indexOf(userAsana);
                        if (-1 != index) {
                            if (0 == userAsana.getDuration()) {
                                userAsana.setDuration(asanas.get(index).getDuration());
                            }
                            asanas.remove(index);
                        }
                    }
                }

                // The list view and the adapter get the same AsanaList instance, so both see one
                // row order.
                EditWorkoutAdapter.AsanaList asanaList = new EditWorkoutAdapter.AsanaList(asanas, userAsanas);
                adapter = new EditWorkoutAdapter(getActivity(), asanaList);

                listView = (EditWorkoutListView) contentView.findViewById(R.id.edit_workout_view);
                listView.setAsanaList(asanaList);
                listView.setAdapter(adapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setOnItemClickListener(EditWorkoutFragment.this);

                acceptButton.setOnClickListener(EditWorkoutFragment.this);

                EventBus.getDefault().register(EditWorkoutFragment.this);
            }
        });

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // listView is set just before registering in the query callback, so it tells whether this
        // fragment is registered. It stays null if the view was gone or the workout failed to
        // load.
        if (null != listView) {
            EventBus.getDefault().unregister(this);
        }
        ButterKnife.unbind(this);
        super.onDestroyView();
    }

    @OnClick(R.id.back_button)
    void tapBack() {
        // The shift amount comes from getShiftMultiplier, which reads the current user list,
        // before the fragment is popped.
        Util.backgroundShiftBroadcast(getActivity(), getShiftMultiplier());
        getFragmentManager().popBackStack();
        backButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below userSize are user rows; the divider row does nothing, and all other
        // positions belong to the available list.
        if (position < adapter.getAsanaList().userSize()) {
            // Position and row are kept for the dialog callbacks removeAsana and duplicateAsana.
            asanaPosition = position;
            selectedAsana = adapter.getItem(position);
            AsanaActionDialogFragment dialog = new AsanaActionDialogFragment();
            dialog.setDialogListener(this);
            dialog.show(getFragmentManager(), null);
        } else if (!adapter.getAsanaList().isDivider(position)) {
            // Available rows are handed to the adapter's swapAsana with their list position;
            // removeAsana calls the same method with a user-row position.
            adapter.swapAsana(position);
        }
    }

    @Override
    public int getShiftMultiplier() {
        // Returns 2 only when the user list is now empty, the workout was loaded with asanas
        // (wasEmpty false), and the database holds no user workouts; otherwise it returns 1.
        // Example: removing every asana from the only saved workout and accepting gives 2, because
        // saveWorkout has already deleted it.
        int multiplier = 1;
        if (null != adapter) {
            List<Asana> userAsanas = adapter.getAsanaList().getUserAsanas();
            if (userAsanas.isEmpty() && !wasEmpty) {
                if (!DbUtils.haveUserWorkouts(getActivity())) {
                    multiplier = 2;
                }
            }
        }
        return multiplier;
    }

    @Override
    public void onClick(View view) {
        if (acceptButton == view) {
            // saveWorkout runs first, so a workout emptied here is already deleted when
            // getShiftMultiplier checks haveUserWorkouts.
            saveWorkout();
            List<Asana> userAsanas = adapter.getAsanaList().getUserAsanas();
            // In create mode with at least one asana, the new workout id is posted instead of
            // shifting the background.
            if (userAsanas.size() > 0 && isCreateMode) {
                EventBus.getDefault().post(new CreateWorkoutEvent(userWorkout.getWorkoutId()));
            } else {
                Util.backgroundShiftBroadcast(getActivity(), getShiftMultiplier());
            }
            getFragmentManager().popBackStack();
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    public void onEvent(BadgeTouchEvent event) {
        // Only the down event reaches the list view; moves and ups from the badge are ignored
        // here.
        if (event.motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            listView.badgeTouched();
        }
    }

    public void onEvent(BackPressedEvent event) {
        backButton.setVisibility(View.INVISIBLE);
    }

    public void onEvent(TapTimerEvent event) {
        selectedAsana = event.asana;
        AsanaDurationDialogFragment dialogFragment = new AsanaDurationDialogFragment();
        dialogFragment.setDurationDialogListener(this);
        Bundle args = new Bundle();
        // The dialog opens with the asana's current duration, and the chosen value comes back
        // through setAsanaDuration.
        args.putInt(AsanaDurationDialogFragment.ASANA_DURATION_CODE, event.asana.getDuration());
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), null);
    }

    private List<Asana> createVirtualUserAsanas(List<Asana> userAsanas) {
        // The list is copied but the Asana objects are shared, so id changes also show in the
        // caller's list. Example: ids 5, 7, 5 leave the first 5 and the 7 alone, and give the
        // second 5 originalAsanaId 5 and a fresh virtual id.
        userAsanas = new ArrayList<>(userAsanas);
        Map<Long, Boolean> haveAsana = new HashMap<>();
        for (Asana userAsana : userAsanas) {
            if (haveAsana.containsKey(userAsana.getId())) {
                // first occurrence of asanaId in list is a source,
                //	all subsequent occurrences are duplicates
                userAsana.setOriginalAsanaId(userAsana.getId());
                userAsana.setId(VirtualAsanaIdGenerator.getInstance().createId());
            } else {
                haveAsana.put(userAsana.getId(), true);
            }
        }
        return userAsanas;
    }

    private List<Asana> replaceVirtualAsanas(List<Asana> userAsanas) {
        userAsanas = new ArrayList<>(userAsanas);
        for (Asana asana : userAsanas) {
            // A positive originalAsanaId marks a virtual row, which takes its original id back and
            // has the mark cleared to 0. These are the adapter's own objects, so the rows are
            // changed in place.
            if (asana.getOriginalAsanaId() > 0) {
                asana.setId(asana.getOriginalAsanaId());
                asana.setOriginalAsanaId(0);
            }
        }
        return userAsanas;
    }

    private void saveWorkout() {
        // Virtual ids are replaced before variants are added, so stored rows carry real ids.
        List<Asana> userAsanas = adapter.getAsanaList().getUserAsanas();
        userAsanas = replaceVirtualAsanas(userAsanas);
        userAsanas = addVariantsToUserAsanas(userAsanas);
        // An id of 0 means the workout was never stored, and an empty new workout is not saved at
        // all. A stored workout is updated, or deleted when every asana was removed.
        if (0 == userWorkout.getId()) {
            if (userAsanas.size() > 0) {
                userWorkout.setAsanaList(userAsanas);
                DbUtils.saveUserWorkout(getActivity(), userWorkout);
            }
        } else {
            if (userAsanas.size() > 0) {
                userWorkout.setAsanaList(userAsanas);
                DbUtils.updateUserWorkout(getActivity(), userWorkout);
            } else {
                DbUtils.deleteUserWorkout(getActivity(), userWorkout);
            }
        }
    }

    private List<Asana> addVariantsToUserAsanas(List<Asana> userAsanas) {
        List<Asana> enrichedList = new ArrayList<>();
        for (Asana userAsana : userAsanas) {
            enrichedList.add(userAsana);
            // Each asana is followed by its left variant, if the database has one, with the same
            // duration. Example: A with left variant A2, and B without one, gives A, A2, B. With
            // no variants at all, the input list itself is returned.
            Asana leftAsana = DbUtils.findLeftAsana(getActivity(), userAsana);
            if (null != leftAsana) {
                leftAsana.setDuration(userAsana.getDuration());
                enrichedList.add(leftAsana);
            }
        }
        return userAsanas.size() != enrichedList.size() ? enrichedList : userAsanas;
    }

    private void dropUnusedAsanas(List<Asana> asanas) {
        Iterator<Asana> it = asanas.listIterator();
        while (it.hasNext()) {
            Asana asana = it.next();
            // The iterator removes zero-duration asanas in place, so the caller's list shrinks.
            if (0 == asana.getDuration()) {
                it.remove();
            }
        }
    }

    private void readAsanasDuration(List<Asana> asanas) {
        asanaIdDuration = new HashMap<>();
        try {
            // On an IO or JSON error the stack trace is printed and the map keeps whatever entries
            // were already read. The durations loop comes after the read loop, so no asana
            // durations are set in that case.
            JSONArray jsonArray = DbImporter.readJsonResource(getActivity(), R.raw.asanas_duration);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                asanaIdDuration.put(jo.getString("id"), jo.getInt("duration"));
            }
            for (Asana a : asanas) {
                String id = a.getAsanaId();
                if (asanaIdDuration.containsKey(id)) {
                    a.setDuration(asanaIdDuration.get(id));
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAsanaDuration(int duration) {
        // selectedAsana is the row object itself, so notifying the adapter redraws the row with
        // the new value.
        selectedAsana.setDuration(duration);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void removeAsana() {
        // A source row (originalAsanaId 0) gets its default duration back and is swapped out at
        // its stored position. A duplicate is just removed from the user list.
        if (0 == selectedAsana.getOriginalAsanaId()) {
            selectedAsana.setDuration(asanaIdDuration.get(selectedAsana.getAsanaId()));
            adapter.swapAsana(asanaPosition);
        } else {
            adapter.removeUserAsana(selectedAsana);
        }
    }

    @Override
    public void duplicateAsana() {
        Asana duplicateAsana = new Asana(selectedAsana);
        // The copy always gets a new virtual id. Duplicating a source row sets the copy's
        // originalAsanaId to that row's id; duplicating a duplicate leaves originalAsanaId as the
        // copy constructor set it. The copy is inserted right after the selected row.
        duplicateAsana.setId(VirtualAsanaIdGenerator.getInstance().createId());
        if (0 == selectedAsana.getOriginalAsanaId()) {
            duplicateAsana.setOriginalAsanaId(selectedAsana.getId());
        }
        adapter.addUserAsana(duplicateAsana, asanaPosition + 1);
    }

    /**
     * Posted on accept in create mode, carrying the new workout's id.
     */
    public static class CreateWorkoutEvent {
        int workoutId;

        public CreateWorkoutEvent(int workoutId) {
            this.workoutId = workoutId;
        }
    }
}
