/*
 * Holds the base view holder that every chat row type in the adapter extends. It also builds the
 * top header row, which shows an optional contact photo and detail line.
 */
package com.privino.smsarchive;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privino.migrator.R;

class HeaderViewHolder extends RecyclerView.ViewHolder {
    public HeaderViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The header fills its views once in createHeader, so this base bind does nothing. Subclasses
     * override it to show a message item.
     */
    void bind(MessageAdapter.ChatItem item) { }

    static HeaderViewHolder createHeader(ViewGroup parent, Bitmap contactPhoto, String contactDetail) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(R.layout.msg_chat_header, parent, false);
        ImageView iv = (ImageView) root.findViewById(R.id.imageView);
        // With no photo or no detail text, the view is set to GONE rather than left empty, so it
        // takes no space in the header.
        if (contactPhoto != null) {
            iv.setImageBitmap(contactPhoto);
        }
        else {
            iv.setVisibility(View.GONE);
        }
        TextView tv = (TextView) root.findViewById(R.id.textView1);
        if (contactDetail != null) {
            tv.setText(contactDetail);
        }
        else {
            tv.setVisibility(View.GONE);
        }
        return new HeaderViewHolder(root);
    }
}
