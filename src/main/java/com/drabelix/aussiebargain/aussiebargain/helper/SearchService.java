/*
 * Runs a deal search for each incoming intent and collects the results in two static lists that
 * outlast any single service instance. onHandleIntent builds a search URL from the intent extras,
 * reads up to 70000 characters of HTML and passes it to fillSearchArray. That method cuts parallel
 * string arrays out of the markup and turns each row into a dealInfo in searchArray. Unless the
 * disableEbay extra is set, a JSON POST then fetches Amazon items into searchAmazonArray, and
 * insertAmazonDealsIntoDeal spreads them through searchArray. Every normal end broadcasts a
 * "fetch" action through informGonDor, while parse and stream failures open ErrorActivity.
 */
package com.drabelix.aussiebargain.aussiebargain.helper;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drabelix.aussiebargain.aussiebargain.ErrorActivity;
import com.drabelix.aussiebargain.aussiebargain.model.AmazonInfo;
import com.drabelix.aussiebargain.aussiebargain.model.dealInfo;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchService extends IntentService {

    /**
     * Holds dealInfo rows and, after insertion, AmazonInfo items, so anyone reading it must check
     * each element's type.
     */
    public static List<Object> searchArray;
    public static ArrayList<AmazonInfo> searchAmazonArray;
    private String theFetchResult = "";

    private static SearchService instance;
    private static final String OZURL = "https://www.ozbargain.com.au";

    /**
     * Lazily creates one shared instance on first call; the constructor it runs also sets up the
     * static lists if they are missing.
     */
    public static SearchService getInstance() {
        if (instance == null) {
            instance = new SearchService();
        }

        return instance;
    }

    private static final String sSTART = "https://www.ozbargain.com.au/search/node/";
    private static final String sENDNOEXPIRED = "&s=t&t=e&c="; // hide expired/out of stock
    private static final String sEND = "&s=t&t=b&c=";
    private static final String sPage = "?page=";

    public SearchService() {
        super("SearchService");

        // The lists are created only while both are null, so later instances reuse and refill the
        // same lists instead of replacing them.
        if (searchArray == null && searchAmazonArray == null) {
            searchArray = new ArrayList<>();
            searchAmazonArray = new ArrayList<>();
        }
    }

    /**
     * Missing extras fall back to page 0 and category 0, with both flags false.
     */
    protected void onHandleIntent(@NonNull Intent theIntent) {

        String theTerm = theIntent.getStringExtra("theTerm");
        int theCat = theIntent.getIntExtra("theCat", 0);
        int pageNo = theIntent.getIntExtra("pageNo", 0);
        boolean disableEbay = theIntent.getBooleanExtra("disableEbay", false);
        // ^^ all disableEbay terminology is misnomer, its really Amazon now.
        boolean hideExpiredSearch = theIntent.getBooleanExtra("hideExpiredSearch", false);

        // give this thing a heads up
        theIntent.setAction("fetch");
        String urlEnd;
        // The term is percent-encoded as one path segment, spaces as %20.
        String encodedTerm = Uri.encode(theTerm);
        // Example: term "usb c", page 2, category 0 with expired deals shown gives sSTART +
        // "usb%20c" + "?page=2" + "&s=t&t=b&c=0".
        encodedTerm = encodedTerm.replace("\"", "%22"); // just in case, remove literal double quotes
        // build the search string
        if (hideExpiredSearch) // if hide expired/out of stock box is checked
            urlEnd = sSTART + encodedTerm + sPage + pageNo + sENDNOEXPIRED + theCat;
        else
            urlEnd = sSTART + encodedTerm + sPage + pageNo + sEND + theCat;


        URL url;
        InputStream is = null;
        HttpsURLConnection httpConn = null;
        String fetched = null;
        try {
            url = new URL(urlEnd);
            httpConn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            is = httpConn.getInputStream();
            if (is != null) {
                Reader in = new InputStreamReader(is);
                // The budget shrinks by each read. Example: reads of 50000 and 30000 characters
                // keep 50000, then 20000 (clamped), and the loop stops once the budget reaches 0.
                int numChars = 70000; // cap on characters read
                char[] buf = new char[numChars];

                StringBuffer content = new StringBuffer();

                int n = 0;
                // The read runs before the budget test, so one more chunk is read and dropped
                // after the budget reaches 0.
                while (0 < (n = in.read(buf)) && 0 < numChars) {
                    if (n > numChars) {
                        n = numChars;
                    }
                    content.append(buf, 0, n);
                    numChars -= n;
                }
                fetched = content.toString();
            } else {
                Log.d("AB-searchTag", "Stream is null");
                fetched = null;
            }
        } catch (Exception e) {
            Log.d("AB-searchTag", "Error getting content: " + e.getMessage());
            e.printStackTrace();
            fetched = null;
        } finally {
            try {
                // stored first, so a failed fetch is not answered with the previous page
                theFetchResult = fetched;
                is.close();
                httpConn.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
                soundTheAlarm();
            }
        }

        // With Amazon disabled this call sends the completion broadcast; otherwise a later step on
        // the Amazon path sends it.
        fillSearchArray(theFetchResult, urlEnd, disableEbay); // informs back when Amazon search is disabled

        if (!disableEbay) {
            HttpsURLConnection conn = null;
            try {
                JSONObject jsonRequestObj = new JSONObject();
                jsonRequestObj.put("keyword", theTerm);
                // Example body for page 2: {"keyword":"usb c","page":3}; the raw term is sent, not
                // the URL-encoded one.
                jsonRequestObj.put("page", (pageNo + 1));
                URL urlObj = new URL("https://api.dealsearch.example/amzsearch");

                conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // Writing to the output stream of a connection still set to GET turns the request
                // into a POST.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                byte[] input = jsonRequestObj.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);

                String response = convertStreamToString(conn.getInputStream());

                JSONArray jArray = new JSONArray(response);
                // Any failure before this point, including a non-array response, goes to the
                // catch, which still broadcasts so the caller is not left waiting.
                fillAmazonArray(jArray);

            } catch (Exception e) {
                informGonDor();
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

    }

    private void fillAmazonArray(JSONArray amzSearchItemsArr) {
        try {
            // An empty reply broadcasts without touching searchArray, so the deal rows stand
            // alone.
            if (amzSearchItemsArr.length() <= 0) {
                informGonDor();
                return;
            }
            if (searchAmazonArray.size() > 0) {
                searchAmazonArray.clear(); // really shouldn't need this
            }
            for (int a = 0; a < amzSearchItemsArr.length(); a++) {
                JSONObject jo = amzSearchItemsArr.getJSONObject(a);
                String itemUrl = jo.getString("itemUrl");
                String itemImage = jo.getString("itemImage");
                String itemTitle = jo.getString("itemTitle");
                boolean isFreeShipping = jo.getBoolean("isFreeShipping");
                boolean isPrimeEligible = jo.getBoolean("isPrimeEligible");
                double itemPrice = jo.getDouble("itemPrice");
                // itemSavings is optional and defaults to 0.0, while every other key is required;
                // a missing one throws and ends the whole batch.
                Double itemSavings = jo.optDouble("itemSavings", 0.0);

                AmazonInfo amazonItem = new AmazonInfo(itemUrl, itemImage,
                        itemTitle, isFreeShipping, isPrimeEligible, itemPrice, itemSavings);

                searchAmazonArray.add(amazonItem);
            }

            insertAmazonDealsIntoDeal();

        } catch (Exception e) {
            informGonDor();
        }
    }

    /**
     * Runs only after fillSearchArray has rebuilt searchArray for the same intent, because the
     * spacing depends on how many deals it holds.
     */
    private void insertAmazonDealsIntoDeal() {
        if (searchAmazonArray.size() <= 0) {
            informGonDor();
            return;
        }
        int idx = 1;

        // spread the Amazon items evenly through the search results
        int howManySpots = searchArray.size() / searchAmazonArray.size();

        for (AmazonInfo amazonItem : searchAmazonArray) {
            // Example: 20 deals and 5 items give spacing 4, so items go to indexes 4, 8, 12, 16
            // and 20 of the growing list. Each index stays within bounds because spacing times the
            // item count never exceeds the original deal count. With fewer deals than items the
            // spacing is 0, so every item lands at index 0 and they end up in reverse order.
            searchArray.add((howManySpots * idx), amazonItem);
            idx++;
        }

        informGonDor();
    }

    private void fillSearchArray(String theFetchResult, String urlString, Boolean disableEbay) {
        int indexer;
        String sUp, sDown, image, title, time, status, link, desc;
        String[] upArray;
        String[] downArray;
        String[] imageArray;
        String[] titleArray;
        String[] linkArray;
        String[] timeArray;
        String[] descArray;

        // substring for searching how many results, then looping through that many
        // search e.g. "<i class="fa fa-plus"></i><span>" (element tagName followed by span, which has the vote as innerHTML)
        upArray = StringUtils.substringsBetween(theFetchResult, "<i class=\"fa fa-plus\"></i><span>", "<");
        downArray = StringUtils.substringsBetween(theFetchResult, "<i class=\"fa fa-minus\"></i><span>", "<");
        imageArray = StringUtils.substringsBetween(theFetchResult, "<div class=\"foxshot-container small\"><a href=\"/node/", "</a>");
        titleArray = StringUtils.substringsBetween(theFetchResult, "</span></div></div>", "</a>");
        linkArray = StringUtils.substringsBetween(theFetchResult, "<div class=\"foxshot-container small\"><a href=\"", "\"");
        timeArray = StringUtils.substringsBetween(theFetchResult, "<li>deal</li>", "</li>");

        descArray = StringUtils.substringsBetween(theFetchResult, "<li><i class=\"fa fa-comments-o\">", "</dd>");

        if (searchArray.size() > 0) {
            searchArray.clear();
        }

        // substringsBetween returns null when the input is null or a pattern never matches, so a
        // failed fetch or a page with no results leaves the list empty.
        if (upArray == null || downArray == null || imageArray == null || titleArray == null || linkArray == null || timeArray == null || descArray == null)
            searchArray.clear();
        else {

            // The row count follows timeArray. A shorter sibling array, a non-numeric vote count
            // or a helper that throws opens ErrorActivity and stops the loop, keeping the rows
            // already added.
            for (indexer = 0; indexer < timeArray.length; indexer++) {
                try {
                    sUp = upArray[indexer];
                    sDown = downArray[indexer];
                    image = imageArray[indexer];
                    title = titleArray[indexer];
                    time = timeArray[indexer];
                    link = linkArray[indexer];
                    desc = descArray[indexer];

                    // getStatus reads the raw title segment, because the upcoming, expired and
                    // out-of-stock markers sit there rather than in the cleaned title.
                    searchArray.add(new dealInfo(Integer.parseInt(sUp), Integer.parseInt(sDown), getImage(image), getTitle(title), getTime(time), "Search", (OZURL + link), getDesc(desc), getStatus(title)));

                } catch (Exception e) {
                    e.printStackTrace();
                    soundTheAlarm();
                    break;
                }
            }
        }
        if (disableEbay) {
            informGonDor();
        }
    }

    private String getImage(@NonNull String image) {
        return StringUtils.substringBetween(image, "<img src=\"", "\"");
    }


    private String getTitle(@NonNull String title) {
        // Example: '<a href="/node/1">Cheap <strong>TV</strong>' becomes '/node/1">Cheap TV<e'
        // after the first cut and "Cheap TV" after the second; the appended "<end>" gives both
        // cuts a closing marker.
        title = title.replace("<strong>", "").replace("</strong>", "") + "<end>";
        title = StringUtils.substringBetween(title, "<a href=\"", "nd>");
        title = StringUtils.substringBetween(title, "\">", "<e");

        return sanitizeText(title);
    }

    private String getTime(@NonNull String time) {
        time = time + "<end>";
        time = StringUtils.substringBetween(time, "<li>", "<end>");
        // Keeps everything except the last four characters, then appends the text from index 8 on.
        // Example: "ABCDEFGHIJ" gives "ABCDEF" + "IJ" = "ABCDEFIJ". Text shorter than 8 characters
        // throws, which the row loop catches.
        String temper = time.substring(8);

        time = time.substring(0, (time.length() - 4)) + temper;
        return time;
    }

    private String getDesc(@NonNull String desc) {
        desc = StringUtils.substringBetween(desc, "<p>", "</p>");
        desc = desc.replace("<strong>", "").replace("</strong>", "");
        // In multiline mode this removes every line that is empty or holds only spaces and tabs.
        desc = desc.replaceAll("(?m)^[ \t]*\r?\n", "");
        return sanitizeText(desc);
    }

    private String getStatus(@NonNull String inputStatus) {
        if (inputStatus.contains("upcoming")) {
            // An upcoming deal reports the text of its "Upcoming deal" span instead of a fixed
            // label; the checks run in this order, so "upcoming" wins over the other markers.
            return sanitizeText(StringUtils.substringBetween(inputStatus, "title=\"Upcoming deal\">", "</span>")); // upcoming date
        } else if (inputStatus.contains("out of stock")) {
            return "Out Of Stock";
        } else if (inputStatus.contains("expired")) {
            return "Expired";
        } else
            return "Active";
    }

    private String sanitizeText(@NonNull String s) {
        // "&amp;" is replaced after the numeric entities, so "&amp;#039;" ends as "&#039;" and not
        // as an apostrophe.
        s = s.replace("&#039;", "'");
        s = s.replace("&#034;", "\"");
        s = s.replace("&#8230;", "...");
        s = s.replace("&amp;", "&");
        return s.replace("&quot;", "\"");
    }

    // everything finished, inform return to UI
    private void informGonDor() {
        Intent localIntent = new Intent();
        localIntent.setAction("fetch");
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // for the "fetch" action get it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent.putExtra("broadcastMessage", "success"));
    }

    // final no-can-do
    private void soundTheAlarm() {
        Intent crackAlarm = new Intent(getApplicationContext(), ErrorActivity.class);
        // NEW_TASK is required to start an activity from a service context, and NO_HISTORY keeps
        // the error screen off the back stack.
        crackAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(crackAlarm);
    }

    /**
     * Collects the bytes in 1024-byte chunks. An IOException stops reading and returns whatever
     * arrived, and toString decodes with the platform default charset.
     */
    private String convertStreamToString(java.io.InputStream is) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while (true) {
            try {
                if ((length = is.read(buffer)) == -1) break;
                result.write(buffer, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        return result.toString();
    }

}
