/*
 * Binds TranscriptRecord rows to list items. Each row shows the record id, its creation time with
 * the serial number label, and a summary text read from the database through TranscriptDao. A tap
 * asks MainActivity to load that record and then calls onTrial; a long press asks it to show the
 * delete dialog. The constructor also builds a CryptoHelper, which sets the shared static key
 * parts and cipher code.
 */
package com.ralrilix.jiahaotranscript.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilix.jiahaotranscript.MainActivity;
import com.ralrilix.jiahaotranscript.R;
import com.ralrilix.jiahaotranscript.data.CryptoHelper;
import com.ralrilix.jiahaotranscript.data.TranscriptDao;
import com.ralrilix.jiahaotranscript.data.TranscriptRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TranscriptAdapter extends ArrayAdapter<TranscriptRecord> {
    private Context context;
    private int layoutResId;
    private TranscriptDao dao;

    public TranscriptAdapter(Context context, int resource, List<TranscriptRecord> records) {
        super(context, resource, records);
        this.context = context;
        this.layoutResId = resource;
        new CryptoHelper(context);
        dao = new TranscriptDao(context.getApplicationContext());
    }

    /**
     * Each position is its own view type, so a recycled convertView handed back by the list was
     * created for this same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Matches getItemViewType, which returns one type per position.
     */
    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final TranscriptRecord record = getItem(position);

        // A new row is a LinearLayout wrapper with the item layout inflated and attached inside
        // it, and the ids below are looked up within that wrapper.
        if (v == null) {
            v = new LinearLayout(getContext());
            LayoutInflater inflater;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutResId, (LinearLayout) v, true);

        }

        View item = v.findViewById(R.id.vTranscriptItem);
        TextView tvRecordId = v.findViewById(R.id.tvRecordId);
        tvRecordId.setText(String.valueOf(record.getRecordId()));
        TextView tvTitle = v.findViewById(R.id.tvTitle);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm ");
        tvTitle.setText(sdf.format(new Date(record.getCreatedAt())) + "( 流水號：" + record.getRecordId() + ")");
        TextView tvSummary = v.findViewById(R.id.tvSummary);
        // The summary comes from the database for this record id, not from record.getText();
        // getTranscriptText joins rows until it holds about 100 characters.
        tvSummary.setText(dao.getTranscriptText(record.getRecordId()));
        ImageView ivPriority = v.findViewById(R.id.ivItemPriorityHigh);

        ivPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Casts context to MainActivity, so the adapter must be built with that activity as its
        // context.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).loadRecord(record.getRecordId());
                ((MainActivity) context).onTrial();
            }
        });
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((MainActivity)context).showDeleteDialog(record.getRecordId());
                // Consumed, so releasing the finger does not also fire the click listener.
                return true;
            }
        });

        return v;
    }
}
