/*
 * Collects a deal's title, link, coupon, start date and end date, encodes each with sanitize and
 * appends them to a fixed submission URL as edit[...] query parameters. It then opens WebActivity
 * with that URL and the SUBMIT label. Title and link are required; the other three may be blank
 * and are then sent as empty values.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.google.android.material.snackbar.Snackbar;

public class SubmitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submit);
        initializeUI();
    }


    private void initializeUI()
    {
        getSupportActionBar().setTitle("Submit Deals");
    }

    public void subSubmit(View view)
    {
        //  Create reference to views
        TextView subTitle = findViewById(R.id.subTitle);
        TextView subURL = findViewById(R.id.subURL);
        TextView subCoupon = findViewById(R.id.subCoupon);
        TextView subStartDate = findViewById(R.id.subStartDate);
        TextView subEnd = findViewById(R.id.subEnd);

        //  Check if the Title and URL are not empty
        if(!subTitle.getText().toString().equals("") && !subURL.getText().toString().equals(""))
        {
            Intent subIntent = new Intent(SubmitActivity.this, WebActivity.class);
            String finalURL;
            String theTitle = sanitize(subTitle.getText().toString());
            String theURL = sanitize(subURL.getText().toString());
            String theCoupon = sanitize(subCoupon.getText().toString());


            // The parameter names keep their brackets unencoded; only the values go through
            // sanitize.
            finalURL = "https://www.ozbargain.com.au/deals/submit?";
            // Each value is encoded for the query. "Big Sale" becomes "Big+Sale", and "&" becomes
            // "%26".
            finalURL += "edit[title]="+theTitle;
            finalURL += "&edit[url]="+theURL;
            finalURL += "&edit[start]="+sanitize(subStartDate.getText().toString());
            finalURL += "&edit[expiry]="+sanitize(subEnd.getText().toString());
            finalURL += "&edit[coupon]="+theCoupon;


            //  Start WebAcitvity With URL to submit
            subIntent.putExtra("EnumWeb", ABUtils.EnumWeb.SUBMIT.label);
            subIntent.putExtra("submitURL", finalURL);
            startActivity(subIntent);
        }
        else
        {
            //  Show error message
            Snackbar.make(findViewById(R.id.subTableLayout), "Title / URL cannot be empty", Snackbar.LENGTH_SHORT).show();
        }
    }

    //  Encode the value for a query, with all spaces as +
    private String sanitize(String theInput)
    {
        if(theInput.equals("")){
            return  theInput;
        }
        else {
            // Spaces are passed to Uri.encode as allowed characters so they come through
            // unescaped, and the next line turns them into plus signs; every other reserved
            // character is percent-encoded.
            theInput = Uri.encode(theInput, " ");
            theInput = theInput.replace(" ", "+");
            return theInput;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Defers to BaseActivity's menu; this screen adds no items of its own.
        return super.onCreateOptionsMenu(menu);
    }

}
