/*
 * Supplies Asana rows to a list, inflating each row layout once and then reusing its
 * AsanaViewHolder through the view's default tag. Each bound row also stores its Asana under a
 * separate tag key, which AsanasListView reads when it expands the row. The timer flag is fixed at
 * construction and is applied only when a row is inflated.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

public class AsanasListAdapter extends BaseAdapter {
    private Context context;
    private List<Asana> asanaList;
    /**
     * One cache shared by every row holder for the adapter's lifetime and passed into each build
     * call.
     */
    private ImageCache imageCache = new ImageCache();
    /**
     * Stays false with the two-argument constructor, so the timer views keep the visibility set in
     * the layout.
     */
    private boolean isShowTimer = false;

    public AsanasListAdapter(Context context, List<Asana> asanaList) {
        this.context = context;
        this.asanaList = asanaList;
    }

    public AsanasListAdapter(Context context, List<Asana> asanaList, boolean isShowTimer) {
        this.context = context;
        this.asanaList = asanaList;
        this.isShowTimer = isShowTimer;
    }

    @Override
    public int getCount() {
        return asanaList.size();
    }

    @Override
    public Object getItem(int position) {
        return asanaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each Asana's own id, not from its position.
        return asanaList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        AsanaViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.asana_item, parent, false);
            View expandingTitle = convertView.findViewById(R.id.asana_expanding_title);
            // The cast assumes this adapter is attached to an AsanasListView; clicking the
            // expanded title collapses whichever row is open.
            expandingTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AsanasListView)parent).collapseView();
                }
            });
            // Gallery wiring happens only at inflation, because a recycled row keeps its indicator
            // and pictures layout.
            GalleryScrollView asanaGallery = (GalleryScrollView) convertView.findViewById(R.id.asana_gallery);
            asanaGallery.setPageIndicatorView((PageIndicatorView) convertView.findViewById(R.id.page_indicator));
            asanaGallery.setPicsLayout((LinearLayout) convertView.findViewById(R.id.asana_pics_layout));
            // Views are only ever made visible here; recycled rows come from this same adapter
            // with the same flag, so no reset is needed.
            if (isShowTimer) {
                convertView.findViewById(R.id.small_timer).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.expanding_small_timer).setVisibility(View.VISIBLE);
            }
            holder = new AsanaViewHolder(context, convertView);
            convertView.setTag(holder);
        } else {
            holder = (AsanaViewHolder) convertView.getTag();
        }
        holder.build(imageCache, asanaList.get(position), isShowTimer);
        // Stored under its own key so it doesn't overwrite the holder tag; expandView reads the
        // Asana back from the clicked row.
        convertView.setTag(R.id.asana_tag, asanaList.get(position));
        return convertView;
    }

    public void setAsanaList(List<Asana> asanaList) {
        this.asanaList = asanaList;
        notifyDataSetChanged();
    }

}
