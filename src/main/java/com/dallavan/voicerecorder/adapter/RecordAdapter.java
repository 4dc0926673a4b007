/*
 * Shows Recording objects as rows of a RecyclerView. In normal mode a row shows its action button
 * and is highlighted by isSelected; in selectable mode it shows a checkbox and is highlighted by
 * isPinned. The list passed in is displayed directly, and filter rebuilds it in place from the
 * allRecords snapshot, so the caller's list changes with it. When nothing matches, a placeholder
 * Recording is inserted and emptyState makes that single row show the not-found view. Clicks and
 * long clicks go to the RecordItemListener, with the holder's position as read at click time.
 */
package com.dallavan.voicerecorder.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dallavan.voicerecorder.R;
import com.dallavan.voicerecorder.model.Recording;

import java.util.ArrayList;
import java.util.List;

/**
 * Display a list of Recording.
 * Call notifyDataSetChanged() to update data changes and refresh the list
 */
public class RecordAdapter extends RecyclerView.Adapter {

    /**
     * The caller's own list, not a copy, so the clear and add calls in filter also change the
     * caller's list.
     */
    private List<Recording> records;
    /**
     * Read only while binding, and its setter does not notify, so a change shows only after the
     * caller refreshes.
     */
    private boolean selectable;
    /**
     * Set by filter when no name matches. While it is true, every bound row shows the not-found
     * view instead of record data.
     */
    private boolean emptyState;
    /**
     * Called without a null check on every click, so it must not be null.
     */
    private RecordItemListener listener;

    /**
     * Taken in the constructor; the caller keeps it in step with the recordings it removes or
     * adds (getAllRecords). Filtering searches this list, not records.
     */
    private ArrayList<Recording> allRecords;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only RecordViewHolder instances.
        bindRecord((RecordViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every row uses the same item_record layout.
        return inflateViewHolder(parent, viewType);
    }

    class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView durationView;
        TextView sizeView;
        View actionButton;
        View itemContainer;
        View notFoundView;
        View recordLayout;
        CheckBox checkBox;

        /**
         * Finds every child view once per holder, so that binding a recycled row does not search
         * the view tree again.
         */
        RecordViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text_title);
            durationView = view.findViewById(R.id.text_duration);
            sizeView = view.findViewById(R.id.text_size);
            actionButton = view.findViewById(R.id.btn_action);
            itemContainer = view.findViewById(R.id.item_record);
            notFoundView = view.findViewById(R.id.text_not_found);
            recordLayout = view.findViewById(R.id.record_layout);
            checkBox = view.findViewById(R.id.check_box);
        }
    }

    /**
     * @param records  a list of Recording, MUST NOT NULL
     * @param listener a callback listens for clicking on item
     */
    public RecordAdapter(List<Recording> records, RecordItemListener listener) {
        this.records = records;
        this.listener = listener;

        // A separate copy, so filter can clear records and still rebuild it from the full set.
        allRecords = new ArrayList<>();
        allRecords.addAll(records);
    }

    public RecordViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
        return new RecordViewHolder(v);
    }

    public void bindRecord(final RecordViewHolder holder, int position) {
        if (emptyState) {
            holder.notFoundView.setVisibility(View.VISIBLE);
            holder.recordLayout.setVisibility(View.GONE);
        } else {
            holder.notFoundView.setVisibility(View.GONE);
            holder.recordLayout.setVisibility(View.VISIBLE);
            // position indexes the current, possibly filtered, records list.
            final Recording record = records.get(position);
            holder.titleView.setText(record.getName());
            holder.durationView.setText(record.getFormattedDuration());
            holder.sizeView.setText(record.getSizeText());
            if (selectable) {
                holder.checkBox.setChecked(record.isPinned());
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
                if (record.isPinned()) {
                    holder.itemContainer.setBackgroundResource(R.color.colorSelectedBg);
                } else {
                    holder.itemContainer.setBackgroundResource(R.color.colorPrimary);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);
                if (record.isSelected()) {
                    holder.itemContainer.setBackgroundResource(R.color.colorSelectedBg);
                } else {
                    holder.itemContainer.setBackgroundResource(R.color.colorPrimary);
                }
            }
            // Listeners are set again on each bind because holders are recycled.
            // getAdapterPosition is read at click time, so it reflects later moves and returns
            // NO_POSITION (-1) if the row has been removed.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onActionClick(record, holder.getAdapterPosition());
                }
            });
            holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(record, holder.getAdapterPosition());
                }
            });
            holder.itemContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(record);
                    // Consumed, so the lift that ends the long press does not also click the row.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Returns the live list rather than a copy, so the caller can update it directly.
     */
    public List<Recording> getAllRecords() {
        return allRecords;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Case-insensitive substring match over allRecords, using the default locale. An empty query
     * matches every name and restores the full list. For example, "Mee" matches a recording named
     * "meeting". The query must not be null.
     */
    public void filter(String query) {
        query = query.toLowerCase();
        records.clear();
        for (Recording record : allRecords) {
            if (record.getName().toLowerCase().contains(query)) {
                records.add(record);
            }
        }
        // Reset first, so a successful search after an empty one shows real rows again.
        emptyState = false;
        if (records.isEmpty()) {
            // The placeholder keeps getItemCount at 1, so exactly one not-found row is drawn. This
            // also happens when allRecords itself is empty.
            records.add(new Recording());
            emptyState = true;
        }
        notifyDataSetChanged();
    }

    public interface RecordItemListener {
        // called when clicking a record option
        void onActionClick(Recording item, int position);

        // called when clicking on view of item or the title
        void onItemClick(Recording item, int position);

        // called when long clicking on item view
        void onItemLongClick(Recording record);
    }
}
