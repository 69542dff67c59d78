/*
 * Shows a list of Country entries in a RecyclerView, each row with a flag drawable and a name, and
 * passes the Country of a tapped row to the listener given at construction.
 */
package com.gallaza.gallazaSdk.UI.CountriesSelectionView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallazaSdk.R;

import java.util.ArrayList;
import java.util.List;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.CountryViewHolder> {

    public final String TAG = CountriesAdapter.class.getSimpleName();

    private List<Country> items;
    private CountrySelectionListener listener;

    /**
     * Swaps the list reference without notifying the RecyclerView, so the change only shows before
     * the adapter is attached or after the next notify call; replaceItems does both steps.
     */
    public void setItems(List<Country> items) {
        this.items = items;
    }

    public CountriesAdapter(Context mContext, CountrySelectionListener listener) {
        items = new ArrayList<>();

        this.listener = listener;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it appear on the next
     * rebind.
     */
    public void replaceItems(List<Country> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallaza_item_view_documents_issuing_country_selection, viewGroup, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int pos) {
        Country item = items.get(pos);

        // A null entry is left unbound.
        if (item == null) return;

        holder.nameText.setText(item.getCountryName());

        holder.flagImage.setImageResource(item.getFlagResId());


        // The listener is set again on every bind, so a recycled holder reports the Country it
        // shows now and not the one it was first bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               listener.onCountrySelected(item);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A list set to null through setItems counts as empty.
        return items != null ? items.size() : 0;
    }


    class CountryViewHolder extends RecyclerView.ViewHolder {

        public ImageView flagImage;
        public TextView nameText;

        CountryViewHolder(View itemView) {
            super(itemView);
            flagImage = itemView.findViewById(R.id.gallaza_iv_item_view_documents_issuing_country_selection);

            nameText = itemView.findViewById(R.id.gallaza_tv_item_view_documents_issuing_country_selection);
        }
    }


    public interface CountrySelectionListener {
        void onCountrySelected(Country item);
    }

}
