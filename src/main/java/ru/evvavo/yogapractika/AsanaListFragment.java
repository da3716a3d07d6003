/*
 * Screen listing every asana, with a prefix search field. onCreateView wires the list, the search
 * field and its clear button, and the hide button, then loads asanas asynchronously through
 * DbUtils. When the result arrives it builds the adapter and applies any text already typed. It
 * attaches the adapter at once if the OBB storage holding the photos is mounted; otherwise it asks
 * Util to mount it and attaches from obbChangeListener. filterAsanas swaps the adapter's list
 * between all asanas and a filtered copy, and onPause pauses video playing in the list.
 */
package ru.evvavo.yogapractika;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class AsanaListFragment extends Fragment {
    private AsanasListView asanaListView;
    private List<Asana> allAsanas;
    private AsanasListAdapter asanasListAdapter;

    /**
     * Only afterTextChanged acts. Each edit refilters the whole list from the current text.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            filterAsanas(s.toString());
        }
    };

    /**
     * Attaches the adapter only when the mount reports MOUNTED; any other state leaves the list
     * without an adapter.
     */
    private OnObbStateChangeListener obbChangeListener = new OnObbStateChangeListener() {
        @Override
        public void onObbStateChange(String path, int state) {
            if (OnObbStateChangeListener.MOUNTED == state) {
                asanaListView.setAdapter(asanasListAdapter);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_asana_list, container, false);

        asanaListView = (AsanasListView) contentView.findViewById(R.id.asanas_list);
        // Returning false lets the list still scroll and take clicks after the keyboard is hidden.
        asanaListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        final EditText searchField = (EditText) contentView.findViewById(R.id.search_field);
        searchField.addTextChangedListener(searchTextWatcher);
        contentView.findViewById(R.id.search_text_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchField();
            }
        });

        ImageButton hideMenuButton = (ImageButton) contentView.findViewById(R.id.hideMenuButton);
        hideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, sends Util's broadcast, then pops this fragment off the back
                // stack.
                hideKeyboard();
                Util.backgroundReturnMainBroadcast(getActivity());
                getFragmentManager().popBackStack();
            }
        });

        // photo obb storage should be mounted to display images
        DbUtils.getAllAsanasAsync(getActivity(), new DbUtils.QueryResult() {
            @Override
            public void onPostExecute(List<Asana> asanas) {
                // A null activity means the fragment was detached before the query finished, and
                // the result is dropped.
                if (getActivity() != null) {
                    allAsanas = asanas;
                    asanasListAdapter = new AsanasListAdapter(getActivity(), allAsanas);
                    // Text typed while the query ran filters the list now.
                    filterAsanas(searchField.getText().toString());
                    if (Util.isObbStorageMounted(getActivity())) {
                        asanaListView.setAdapter(asanasListAdapter);
                    } else {
                        Util.mountStorage(getActivity(), obbChangeListener);
                    }
                }
            }
        });
        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        asanaListView.pauseVideo();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only hides the keyboard when an input is currently taking text.
        if (imm.isAcceptingText()) {
            EditText searchField = (EditText) getView().findViewById(R.id.search_field);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    private void filterAsanas(String pattern) {
        // allAsanas and the adapter are assigned together, so text typed before the query finishes
        // is applied once it has.
        if (allAsanas != null) {
            // An empty pattern, for example after the clear button, restores the full list.
            if (pattern.isEmpty()) {
                asanasListAdapter.setAsanaList(allAsanas);
            } else {
                asanaListView.collapseView();
                List<Asana> filteredAsanas = new ArrayList<>();
                for (Asana asana : allAsanas) {
                    // Matching is a case-insensitive prefix test on the localized name: "ta" and
                    // "TA" both match "Tadasana".
                    String asanaNameUpper = Util.asanaLocalizedName(getActivity(), asana).toUpperCase();
                    if (asanaNameUpper.startsWith(pattern.toUpperCase())) {
                        filteredAsanas.add(asana);
                    }
                }
                asanasListAdapter.setAsanaList(filteredAsanas);
            }
        }
    }

    /**
     * Setting empty text fires searchTextWatcher, which then restores the full list.
     */
    private void clearSearchField() {
        ((EditText) getView().findViewById(R.id.search_field)).setText("");
    }
}
