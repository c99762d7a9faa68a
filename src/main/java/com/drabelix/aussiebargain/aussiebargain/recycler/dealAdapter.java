/*
 * Shows a mixed list of deal rows and Amazon product rows, followed by one extra trailing row laid
 * out from button_layout. Each position's view type is the layout resource id itself, so
 * onCreateViewHolder inflates whatever getItemViewType returned and onBindViewHolder fills it by
 * checking the element's class. Tapping a deal row opens WebActivity with the row's index and
 * whether the list is hot or live; tapping an Amazon row opens its URL in a browser. The values
 * list is shared with the caller, and getItemCount always reports one more than its size.
 */
package com.drabelix.aussiebargain.aussiebargain.recycler;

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

import androidx.recyclerview.widget.RecyclerView;

import com.drabelix.aussiebargain.aussiebargain.R;
import com.drabelix.aussiebargain.aussiebargain.WebActivity;
import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.model.AmazonInfo;
import com.drabelix.aussiebargain.aussiebargain.model.dealInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class dealAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds dealInfo and AmazonInfo objects; any element that is not a dealInfo is bound as an
     * AmazonInfo, so another class would fail the cast.
     */
    private List<Object> values;
    private Context context;
    /**
     * Decides the "hot" or "live" extra sent when a deal row is tapped.
     */
    private ABUtils.EnumHotLive hotLive;

    // allow for animation insert
    public void add(int position, dealInfo item) {
        // position must lie between 0 and the list size; notifyItemInserted lets the RecyclerView
        // animate the one new row instead of redrawing everything.
        values.add(position, item);
        notifyItemInserted(position);
    }


    public dealAdapter(List<Object> values, Context context, ABUtils.EnumHotLive hotLive) {
        this.values = values;
        this.context = context;
        this.hotLive = hotLive;
    }

    @Override
    public int getItemViewType(int position) {
        // For the trailing row, position equals values.size(), so get throws and the catch returns
        // the button layout; every other non-dealInfo element gets the Amazon layout.
        try {
            if(values.get(position) instanceof dealInfo){
                return R.layout.deal_layout;
            } else {
                return R.layout.amazon_layout;
            }
        }
        catch (Exception e){
            return R.layout.button_layout;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == R.layout.deal_layout){
            holder = new ViewHolder(layoutInflater.inflate(R.layout.deal_layout, parent, false));
        } else if (viewType == R.layout.amazon_layout) {
            holder = new AmazonViewHolder(layoutInflater.inflate(R.layout.amazon_layout, parent, false));
        }
        else{
            // The trailing button row reuses the deal ViewHolder class, but onBindViewHolder never
            // writes to its fields.
            holder = new ViewHolder(layoutInflater.inflate(R.layout.button_layout, parent, false));
        }

        return holder;
    }

    /**
     * Position values.size() is the trailing button row and is left unbound; any other position is
     * cast by the class of its element.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // next page button
        if (position == values.size()) {
            // do nothing currently
        } else if (values.get(position) instanceof dealInfo) {

            final ViewHolder viewHolder = (ViewHolder) holder;
            dealInfo theCurrentDeal = (dealInfo) values.get(position);

            // set holder values
            viewHolder.dealTitle.setText(theCurrentDeal.getDealTitle());
            viewHolder.dealDesc.setText(theCurrentDeal.getDealDesc());
            viewHolder.dealCat.setText(theCurrentDeal.getDealCategory());
            viewHolder.dealDate.setText(theCurrentDeal.getDealTime());
            viewHolder.dealUp.setText(String.valueOf(theCurrentDeal.getDealUpvote()));
            viewHolder.dealDown.setText(String.valueOf(theCurrentDeal.getDealDownVote()));
            viewHolder.dealStatus.setText(theCurrentDeal.getDealStatus());
            // set the color
            viewHolder.dealStatus.setTextColor(Color.parseColor(setTextColor(theCurrentDeal.getDealStatus())));
            // Text colour and indicator background come from the same three-way split on the
            // status string, so each status gets a matching pair.
            viewHolder.dealStatusIndicator.setBackgroundResource(findColorStatus(theCurrentDeal.getDealStatus()));

            Picasso.get().load(theCurrentDeal.getDealIcon()).into(viewHolder.dealIcon);
        } else {

            final AmazonViewHolder amazonViewHolder = (AmazonViewHolder) holder;
            AmazonInfo currentItem = (AmazonInfo) values.get(position);

            // Prices show two decimals, e.g. 12.5 becomes "AUD 12.50"; String.format uses the
            // default locale, so the decimal mark can differ.
            amazonViewHolder.amazonCurrentPrice.setText("AUD " + String.format("%.2f", currentItem.getItemPrice()));
            amazonViewHolder.amazonDesc.setText(currentItem.getIsFreeShipping() ? "Free Shipping Available" : "Exclusive Amazon Deal");
            // Savings appear only when present and non-zero; INVISIBLE keeps their space in the
            // row, unlike the Prime badge below, which uses GONE and collapses.
            if (currentItem.getItemSavings() != null && currentItem.getItemSavings() != 0){
                amazonViewHolder.amazonSavingsOf.setVisibility(View.VISIBLE);
                amazonViewHolder.amazonSavingsOfTitle.setVisibility(View.VISIBLE);
                amazonViewHolder.amazonSavingsOf.setText("AUD " + String.format("%.2f", currentItem.getItemSavings()));
            } else {
                amazonViewHolder.amazonSavingsOf.setVisibility(View.INVISIBLE);
                amazonViewHolder.amazonSavingsOfTitle.setVisibility(View.INVISIBLE);
            }
            amazonViewHolder.amazonTitle.setText(currentItem.getItemTitle());
            amazonViewHolder.primeEligible.setVisibility((currentItem.getIsPrimeEligible()) ? View.VISIBLE : View.GONE);
            Picasso.get().load(currentItem.getItemImage()).into(amazonViewHolder.amazonIcon);

        }
    }

    /**
     * Maps a status to a hex string for Color.parseColor: "Active" has its own colour, "Expired"
     * and "Out Of Stock" share one, and every other value gets the default; a null status throws
     * NullPointerException from the switch.
     */
    private String setTextColor(String theStatus) {
        switch (theStatus) {
            case "Active":
                return "#27ae60";

            case "Expired":
            case "Out Of Stock":
                return "#e74c3c";

            default:
                return "#3498db";
        }
    }

    /**
     * Same buckets as setTextColor but returns colour resource ids for setBackgroundResource, so
     * the two switches must be kept in step when a status is added.
     */
    private int findColorStatus(String theStatus) {
        switch (theStatus) {
            case "Active":
                return R.color.dealactive;

            case "Expired":
            case "Out Of Stock":
                return R.color.dealexpired;

            default:
                return R.color.dealupcoming;
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size, to make room for the trailing button row.
        return values.size() + 1;
    }

    /**
     * Binds one AmazonInfo row; its click handler reads the item through the enclosing adapter's
     * values and context.
     */
    public class AmazonViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        TextView amazonTitle;
        TextView amazonDesc;
        TextView amazonCurrentPrice;
        TextView amazonSavingsOfTitle;
        TextView amazonSavingsOf;
        ImageView amazonIcon;
        ImageView primeEligible;

        private AmazonViewHolder(View v) {
            super(v);
            layout = v;

            // link layout items
            amazonTitle = v.findViewById(R.id.amazonTitle);
            amazonDesc = v.findViewById(R.id.amazonDescription);
            amazonCurrentPrice = v.findViewById(R.id.amazonCurrentPrice);
            amazonSavingsOfTitle = v.findViewById(R.id.amazonSavingsOfTitle);
            amazonSavingsOf = v.findViewById(R.id.amazonSavingsOf);
            amazonIcon = v.findViewById(R.id.amazonIcon);
            primeEligible = v.findViewById(R.id.amazonPrimeEligible);

            // set an onClickListener item
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A NullPointerException while reading the URL or starting the browser becomes
                    // a short toast instead of a crash.
                    try{
                        // get the URL from adapter position
                        String url = ((AmazonInfo) values.get(getAdapterPosition())).getItemURL();
                        // start the browser
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(i);

                    }catch (NullPointerException e){
                        Toast.makeText(view.getContext(), "An error Occurred.", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * Serves both deal rows and the trailing button row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        TextView dealTitle;
        TextView dealDesc;
        TextView dealStatus;
        TextView dealCat;
        TextView dealDate;
        TextView dealUp;
        TextView dealDown;
        ImageView dealIcon;
        View dealStatusIndicator;

        private ViewHolder(View v) {
            super(v);
            layout = v;

            // link layout items
            dealTitle = v.findViewById(R.id.savTitle);
            dealDesc = v.findViewById(R.id.rowDesc);
            dealStatus = v.findViewById(R.id.rowStatus);
            dealCat = v.findViewById(R.id.savCat);
            dealDate = v.findViewById(R.id.savOZURL);
            dealUp = v.findViewById(R.id.rowUp);
            dealDown = v.findViewById(R.id.rowDown);
            dealIcon = v.findViewById(R.id.savImage);
            dealStatusIndicator = v.findViewById(R.id.rowStatusIndicator);

            // set an onClickListener item
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // now we pass the position of the deal to a bundle intent
                    Intent intent = new Intent(context, WebActivity.class);
                    // Only the row index is sent as "theDeal", not the deal data; hotLive HOT
                    // sends "hot" and any other value sends "live".
                    intent.putExtra("EnumWeb", ABUtils.EnumWeb.DEAL.label);
                    intent.putExtra("theDeal", getAdapterPosition());
                    intent.putExtra("hotLive", hotLive == ABUtils.EnumHotLive.HOT ? "hot" : "live");

                    context.startActivity(intent);

                }
            });
        }
    }

}
