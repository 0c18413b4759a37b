/*
 * Shows a list of VodCard items as item_top10 rows in a RecyclerView, each with a rank number,
 * poster and title. A click opens the card through Nav.
 */
package com.valnomex.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class Top10Adapter extends RecyclerView.Adapter<Holder> {

    private final List<VodCard> items;

    public Top10Adapter(List<VodCard> items) { this.items = items; }

    @Override public int getItemCount() { return items.size(); }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = AdaptersKt.inflate(parent, R.layout.item_top10);
        // Animación al enfocar y color del contorno del número según el foco.
        View frame = v.findViewById(R.id.frame);
        // The listener is set once per created view, so recycled holders keep it. Gaining focus
        // scales the frame to 1.08 and turns the rank outline red_500, and losing focus restores
        // both.
        v.setOnFocusChangeListener((view, has) -> {
            frame.animate().scaleX(has ? 1.08f : 1f).scaleY(has ? 1.08f : 1f).setDuration(160).start();
            ((OutlineText) v.findViewById(R.id.rank))
                    .setStrokeColor(v.getContext().getColor(has ? R.color.red_500 : R.color.text_lo));
            v.findViewById(R.id.rank).invalidate();
        });
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int i) {
        VodCard c = items.get(i);
        View v = h.itemView;
        TextView rank = v.findViewById(R.id.rank);
        // Example: a card at index 4 whose rank is null or 0 shows 5.
        Integer r = c.getRank(); if (r != null && r <= 0) r = null; // sin rango válido se usa la posición
        rank.setText(String.valueOf(r != null ? r : i + 1));
        UiKt.poster((ImageView) v.findViewById(R.id.image), c.getPoster(), c.getTitle());
        ((TextView) v.findViewById(R.id.title)).setText(c.getTitle());
        // The spoken number always follows the list position, even when the displayed rank
        // differs.
        v.setContentDescription("Número " + (i + 1) + ": " + c.getTitle());
        v.setOnClickListener(new CardClickListener(v, c, 2));
    }

    static void onItemClick(View v, VodCard c, View x) {
        Nav.INSTANCE.vod(v.getContext(), c);
    }
}
