/*
 * Backs a list in which the user's chosen asanas come first, then one divider row while that list
 * is non-empty, then the remaining pool of asanas. AsanaList maps list positions onto the two
 * lists. The adapter methods change those lists and call notifyDataSetChanged so the list redraws.
 * Moving an asana out of the user section appends it to the pool and re-sorts the pool by
 * localized name; moving one from the pool appends it to the end of the user section.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EditWorkoutAdapter extends BaseAdapter {
    /**
     * Item ids for a negative position and for the divider row; every other row uses the asana's
     * row id.
     */
    private final int INVALID_ID = -1;
    private final int DIVIDER_ID = -2;
    private static final String TAG = "EditWorkoutAdapter";
    /**
     * One cache for the whole adapter, passed to each row holder when it is bound.
     */
    private ImageCache imageCache = new ImageCache();
    private Context context;
    private AsanaList asanaList;

    public EditWorkoutAdapter(Context context, AsanaList asanaList) {
        this.context = context;
        this.asanaList = asanaList;
    }

    /**
     * Returns null at the divider position.
     */
    @Override
    public Asana getItem(int position) {
        return asanaList.get(position);
    }

    @Override
    public int getCount() {
        return asanaList.size();
    }

    @Override
    public long getItemId(int position) {
        if (position < 0) {
            return INVALID_ID;
        } else if (asanaList.isDivider(position)) {
            return DIVIDER_ID;
        }
        Asana asana = getItem(position);
        return asana.getId();
    }

    /**
     * Stable ids are reported only below Lollipop.
     */
    @Override
    public boolean hasStableIds() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Divider views take the ignore view type, so they are never recycled. That is why getView
        // inflates a new divider every time.
        return !asanaList.isDivider(position) ? 1 : IGNORE_ITEM_VIEW_TYPE;
    }

    /**
     * Positions run from 0 to userSize-1 for user asanas, then the divider at userSize, then the
     * pool. The divider exists only while the user list is non-empty.
     */
    public static class AsanaList {
        private List<Asana> asanaPool;
        private List<Asana> userAsanas;

        public AsanaList(List<Asana> asanaPool, List<Asana> userAsanas) {
            this.asanaPool = asanaPool;
            this.userAsanas = userAsanas;
        }

        /**
         * With 3 user asanas and 5 pool asanas, position 2 is a user asana, position 3 is the
         * divider and gives null, and position 4 maps to pool index 4 - 3 - 1 = 0. With no user
         * asanas, position 0 is pool index 0.
         */
        private Asana get(int position) {
            return position < userSize() ?
                    userAsanas.get(position) :
                    (isDivider(position) ? null : asanaPool.get(position - userSize() - dividerCount()));
        }

        /**
         * For example, 3 user asanas plus 5 pool asanas plus 1 divider make 9 rows; with no user
         * asanas the size is just the pool size.
         */
        public int size() {
            return userSize() + asanaPool.size() + dividerCount();
        }

        public int userSize() {
            return userAsanas.size();
        }

        public int dividerCount() {
            return userSize() > 0 ? 1 : 0;
        }

        public List<Asana> getUserAsanas() {
            return userAsanas;
        }

        /**
         * position must not be the divider, because there the pool index would be -1 and remove
         * would throw. Removing the last user asana also removes the divider, which shifts every
         * pool row up by two positions.
         */
        public void swapAsana(Context context, int position) {
            if (position < userSize()) {
                Asana asana = userAsanas.remove(position);
                asanaPool.add(asana);
                // Names are compared with String.compareTo, which is case-sensitive. Null names
                // sort first, and the reference check treats two nulls as equal.
                Collections.sort(asanaPool, new Comparator<Asana>() {
                    @Override
                    public int compare(Asana lhs, Asana rhs) {
                        String lhsName = Util.asanaLocalizedName(context, lhs);
                        String rhsName = Util.asanaLocalizedName(context, rhs);
                        return (lhsName == rhsName) ? 0 :
                                (lhsName == null)
                                        ? -1 : (rhsName == null)
                                        ? 1 : lhsName.compareTo(rhsName);
                    }
                });
            } else {
                Asana asana = asanaPool.remove(position - userSize() - dividerCount());
                userAsanas.add(asana);
            }
        }

        /**
         * Returns false when the swap was made and true when either index is outside the user
         * list. With 3 user asanas, (0, 2) swaps and returns false, while (1, 3) does nothing and
         * returns true.
         */
        public boolean swapUserItems(int indexOne, int indexTwo) {
            boolean result = true;
            if (indexOne < userAsanas.size() && indexTwo < userAsanas.size()) {
                result = false;
                Asana temp = userAsanas.get(indexOne);
                userAsanas.set(indexOne, userAsanas.get(indexTwo));
                userAsanas.set(indexTwo, temp);
            }
            return result;
        }

        public boolean isUserRow(int position) {
            return position < userAsanas.size();
        }

        /**
         * With an empty user list this compares with -1, so no row counts as the last user row.
         */
        public boolean isLastUserRow(int position) {
            return position == userAsanas.size() - 1;
        }

        public boolean isDivider(int position) {
            return (dividerCount() > 0 && userSize() == position);
        }
    }

    /**
     * A recycled view without a holder tag is not reused; a new item layout is inflated instead.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (asanaList.isDivider(position)) {
            view = LayoutInflater.from(context).inflate(R.layout.edit_asana_divider, parent, false);
            return view;
        }

        EditWorkoutViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            view = LayoutInflater.from(context).inflate(R.layout.edit_asana_item, parent, false);
            holder = new EditWorkoutViewHolder(context, view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (EditWorkoutViewHolder) view.getTag();
        }

        holder.build(imageCache, getItem(position), asanaList.isUserRow(position));

        return view;
    }

    public void swapAsana(int position) {
        asanaList.swapAsana(context, position);
        notifyDataSetChanged();
    }

    /**
     * Inserts straight into the live user list. position must be between 0 and userSize, or
     * List.add throws.
     */
    public void addUserAsana(Asana asana, int position) {
        asanaList.getUserAsanas().add(position, asana);
        notifyDataSetChanged();
    }

    /**
     * Matches by row id and removes only the first match. If nothing matches, no asana is removed,
     * but the list is still refreshed.
     */
    public void removeUserAsana(Asana asana) {
        Iterator<Asana> iter = asanaList.getUserAsanas().listIterator();
        while (iter.hasNext()) {
            Asana userAsana = iter.next();
            if (userAsana.getId() == asana.getId()) {
                iter.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    public AsanaList getAsanaList() {
        return asanaList;
    }

}
