/*
 * Shows a mixed list of deal and Amazon items in a RecyclerView, followed by one extra trailing
 * row built from the button layout. getItemViewType returns a layout id for each position, and
 * onCreateViewHolder inflates that layout into the matching holder. onBindViewHolder then fills
 * the holder from the list item. Both holders are inner classes that read the adapter's list and
 * context, so their click listeners look the item up by adapter position: deal rows start
 * WebActivity and Amazon rows open the item URL in a browser.
 */
package com.drabelix.aussiebargain.aussiebargain.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.drabelix.aussiebargain.aussiebargain.R;
import com.drabelix.aussiebargain.aussiebargain.WebActivity;
import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.model.AmazonInfo;
import com.drabelix.aussiebargain.aussiebargain.model.dealInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class searchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list itself rather than a copy, so both sides see the same items; only
     * add tells the RecyclerView about a change.
     */
    private List<Object> values;
    private Context context;

    /**
     * Inserts into the shared list and reports just that one insertion, so later rows shift down
     * without a full rebind; position must lie between 0 and the list size or List.add throws.
     */
    public void add(int position, dealInfo item){
        values.add(position, item);
        notifyItemInserted(position);
    }

    //Constructor to define local dataset.
    public searchAdapter(List<Object> dataset, Context theContext) {
        values = dataset;
        context = theContext;

    }

    //Override methods here
    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type. With three items, positions 0 to 2 give the deal
        // or Amazon layout by class. Position 3 exists only because getItemCount adds one, so get
        // throws there and the catch turns that into the button layout. Any item that is not a
        // dealInfo is treated as Amazon.
        try {
            if (values.get(position) instanceof dealInfo) {
                return R.layout.deal_layout;
            } else {
                return R.layout.amazon_layout;
            }
        } catch (Exception e) {
            return R.layout.button_layout;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // viewType is always one of the three layout ids from getItemViewType; the button row
        // reuses ViewHolder, whose constructor looks up the deal view ids in the button layout.
        if (viewType == R.layout.deal_layout){
            v = inflater.inflate(R.layout.deal_layout, parent, false);
            return new ViewHolder(v);
        }
        else if (viewType == R.layout.amazon_layout) {
            v = inflater.inflate(R.layout.amazon_layout, parent, false);
            return new AmazonViewHolder(v);
        }
        else {
            v = inflater.inflate(R.layout.button_layout, parent, false);
            return new ViewHolder(v);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The trailing button row at index size has no backing item, so it is left as inflated.
        if (position != values.size()) {
            if (values.get(position) instanceof dealInfo) {
                ViewHolder viewHolder = (ViewHolder) holder;
                dealInfo newItem = (dealInfo) values.get(position);

                viewHolder.dealTitle.setText(newItem.getDealTitle());
                viewHolder.dealDesc.setText(newItem.getDealDesc());
                viewHolder.dealCat.setText(newItem.getDealCategory());
                viewHolder.dealDate.setText(newItem.getDealTime());
                viewHolder.dealUp.setText(String.valueOf(newItem.getDealUpvote()));
                viewHolder.dealDown.setText(String.valueOf(newItem.getDealDownVote()));
                viewHolder.dealStatus.setText(newItem.getDealStatus());
                // The status string drives both the text colour, parsed from setTextColor's hex
                // string, and the indicator background from findColorStatus.
                viewHolder.dealStatus.setTextColor(Color.parseColor(setTextColor(newItem.getDealStatus())));
                viewHolder.dealStatusIndicator.setBackgroundResource(findColorStatus(newItem.getDealStatus()));

                //Update the icon
                Picasso.get()
                        .load(newItem.getDealIcon())
                        .into(viewHolder.dealIcon);

            } else {
                AmazonViewHolder viewHolder = (AmazonViewHolder) holder;
                AmazonInfo newItem = (AmazonInfo) values.get(position);

                viewHolder.amazonCurrentPrice.setText(String.format("AUD %s", newItem.getItemPrice()));
                viewHolder.amazonDesc.setText(newItem.getIsFreeShipping() ? "Free Shipping Available" : "Exclusive Amazon Deal");
                viewHolder.amazonSavingsOf.setText(setAmazonSavingsOf(newItem.getItemPrice(), newItem.getItemSavings()));
                viewHolder.amazonTitle.setText(newItem.getItemTitle());
                // GONE rather than INVISIBLE, so the badge takes no space for items whose
                // getIsPrimeEligible is false.
                viewHolder.primeEligible.setVisibility(newItem.getIsPrimeEligible() ? View.VISIBLE : View.GONE);

                Picasso.get()
                        .load(newItem.getItemImage())
                        .into(viewHolder.amazonIcon);
            }
        }
    }

    //Returns a generated amount if no savings were provided.
    private String setAmazonSavingsOf(double price, double savingsPrice) {
        if (savingsPrice != 0) {
            return ("AUD " + savingsPrice);
        }
        return ("AUD " + String.format( "%.2f", ((price * 1.5) - price))); //Generate Fake Savings
    }

    /**
     * Matches the status exactly and case sensitively: Active, then Out Of Stock and Expired
     * together, with every other value falling to the default; a null status throws
     * NullPointerException from the switch.
     */
    private String setTextColor(String status) {
        switch (status) {
            case "Active":
                return "#27ae60";
            case "Out Of Stock":
            case "Expired":
                return "#e74c3c";
            default:
                return "#3498db";
        }
    }

    /**
     * Uses the same three-way split as setTextColor but returns colour resource ids for
     * setBackgroundResource, so a new status must be added to both switches.
     */
    private int findColorStatus(String status) {
        switch (status) {
            case "Active":
                return R.color.dealactive;
            case "Out Of Stock":
            case "Expired":
                return R.color.dealexpired;
            default:
                return R.color.dealupcoming;
        }
    }


    @Override
    public int getItemCount() {
        // One more than the list size for the trailing button row, so an empty list still shows
        // that single row.
        return values.size() + 1;
    }

    /**
     * Non-static so the click listener can read the adapter's values and context.
     */
    public class AmazonViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        TextView amazonTitle, amazonDesc, amazonCurrentPrice, amazonSavingsOfTitle, amazonSavingsOf;
        ImageView amazonIcon, primeEligible;

        private AmazonViewHolder(View v) {
            super(v);
            layout = v;

            amazonTitle = v.findViewById(R.id.amazonTitle);
            amazonDesc = v.findViewById(R.id.amazonDescription);
            amazonCurrentPrice = v.findViewById(R.id.amazonCurrentPrice);
            amazonSavingsOfTitle = v.findViewById(R.id.amazonSavingsOfTitle);
            amazonSavingsOf = v.findViewById(R.id.amazonSavingsOf);
            amazonIcon = v.findViewById(R.id.amazonIcon);
            primeEligible = v.findViewById(R.id.amazonPrimeEligible);

            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    //Open the browser - AMAZONITEM
                    try {
                        // getAdapterPosition gives this holder's current position, so the lookup
                        // stays right after rows are inserted with add; a NullPointerException
                        // here or in the launch shows a short toast.
                        AmazonInfo newItem = (AmazonInfo) values.get(getAdapterPosition());
                        String url = newItem.getItemURL();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browserIntent);
                    } catch (NullPointerException e) {
                        Toast.makeText(view.getContext(), "An error Occurred.", Toast.LENGTH_SHORT).show();
                    }


                }
            });

        }
    }

    /**
     * Serves both deal rows and the trailing button row; the ids looked up below belong to the
     * deal layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        TextView dealTitle, dealDate, dealDesc, dealStatus, dealCat, dealUp, dealDown;
        View dealStatusIndicator;
        ImageView dealIcon;

        private ViewHolder(View v) {
            super(v);
            layout = v;

            dealTitle = v.findViewById(R.id.savTitle);
            dealDesc = v.findViewById(R.id.rowDesc);
            dealStatus = v.findViewById(R.id.rowStatus);
            dealCat = v.findViewById(R.id.savCat);
            dealDate = v.findViewById(R.id.savOZURL);
            dealUp = v.findViewById(R.id.rowUp);
            dealDown = v.findViewById(R.id.rowDown);
            dealIcon = v.findViewById(R.id.savImage);
            dealStatusIndicator = v.findViewById(R.id.rowStatusIndicator);

            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    //Open the browser - DEAL
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("EnumWeb", ABUtils.EnumWeb.SEARCH.label);
                    // Sends only the row position and the SEARCH label, not the deal data; for the
                    // button row the position equals the list size.
                    intent.putExtra("theSearch", getAdapterPosition());
                    context.startActivity(intent);


                }
            });
        }
    }
}
