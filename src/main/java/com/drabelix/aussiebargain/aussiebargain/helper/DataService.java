/*
 * Background worker that loads one deal page, cuts deal fields out of the raw HTML by text
 * markers, and fills shared static lists that other screens read. onHandleIntent fetches the page
 * and hands it to fillDealArray, which rebuilds either the hot list or the live list. Unless
 * disableEbay is set, it then mixes up to five random Amazon items into that list, reusing a
 * six-hour cache in amazonArray or fetching JSON anew. Completion is signalled by a local "fetch"
 * broadcast from informGonDor, while parse failures open ErrorActivity through soundTheAlarm.
 */
package com.drabelix.aussiebargain.aussiebargain.helper;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drabelix.aussiebargain.aussiebargain.ErrorActivity;
import com.drabelix.aussiebargain.aussiebargain.model.AmazonInfo;
import com.drabelix.aussiebargain.aussiebargain.model.dealInfo;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataService extends IntentService {

    /**
     * Prefix joined with each scraped node id to form a deal's link.
     */
    private static final String OZURL = "https://www.ozbargain.com.au/node/";
    private String[] catArray = new String[]{"New Deals", "Freebies", "Popular Deals", "Expiring Soon", "Starting Soon", "Long Running Deals", "----------", "Automotive", "Books & Magazines", "Computing", "Dining & Takeaway", "Education", "Electrical & Electronics", "Entertainment", "Fashion & Apparel", "Financial", "Gaming", "Groceries", "Health & Beauty", "Home & Garden", "Internet", "Mobile", "Pets", "Sports & Outdoors", "Toys & Kids", "Travel", "Other"};
    /**
     * These lists are static, so every instance and any reader shares them; they are typed Object
     * because AmazonInfo items are inserted among the dealInfo entries.
     */
    public static List<Object> dealArray;
    public static List<Object> liveDealArray;
    public static ArrayList<AmazonInfo> amazonArray;
    /**
     * Private SharedPreferences file that holds prime_last_checked, the time in milliseconds of
     * the last Amazon fetch.
     */
    private static final String preferenceFile = "AussiePrefs";

    public ABUtils.ABStatus abStatus;

    /**
     * Text of the last page read; it is assigned in the finally block and then passed to
     * fillDealArray.
     */
    private String theFetchResult = "";
    /**
     * Category of the previous request, compared with the new one to decide whether cached Amazon
     * items can be reused.
     */
    private ABUtils.EnumOzCategory currentCategory = ABUtils.EnumOzCategory.none;


    private static DataService instance; //单例

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static DataService getInstance(){
        if(instance==null){
            instance=new DataService();
        }
        return instance;
    }




    /**
     * The static lists are created only while both deal lists are still null, so later
     * constructions keep data that is already loaded. abStatus is an instance field that is always
     * null here, so each instance gets a fresh ABStatus.
     */
    public DataService() {
        super("DataService");
        if (dealArray == null && liveDealArray == null) {
            dealArray = new ArrayList<>();
            liveDealArray = new ArrayList<>();
            amazonArray = new ArrayList<>();
        }
        if(abStatus == null){
            abStatus = new ABUtils.ABStatus();
        }
    }

    /**
     * Runs on the IntentService worker thread. theURL is the page to load, and hotOrLive picks the
     * target list: "hot", or anything else for live. disableEbay skips the Amazon step. category
     * is a label resolved through EnumOzCategory.fromString, giving null when it does not match.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {

        InputStream is = null;
        String theUrl = workIntent.getStringExtra("theURL");
        String hotOrLive = workIntent.getStringExtra("hotOrLive");
        boolean disableEbay = workIntent.getBooleanExtra("disableEbay", false);
        workIntent.getIntExtra("pageNo", 0);
        ABUtils.EnumOzCategory requestCategory = ABUtils.EnumOzCategory.fromString(workIntent.getStringExtra("category"));
        workIntent.setAction("fetch");

        HttpsURLConnection urlConnection = null;
        String theResult = null;
        try {
            // The cast requires theURL to be an https address; any other address throws
            // ClassCastException into the catch below.
            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(theUrl).openConnection());

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            is = urlConnection.getInputStream();
            if (is != null) {
                // read at most 70000 chars of the page
                Reader reader = new InputStreamReader(is);
                // contentLength counts how many chars may still be kept. Each read is trimmed to
                // it, and the loop stops at 0. For example, reads of 50000 and then 30000 keep
                // 50000 plus 20000, and deals beyond the cap are never parsed.
                int maxReadSize = 70000;
                char[] buffer = new char[maxReadSize];
                StringBuffer out = new StringBuffer();
                int contentLength = maxReadSize;
                for (int numRead; (numRead = reader.read(buffer)) != -1 && contentLength > 0; ) {
                    if (numRead > contentLength)
                        numRead = contentLength;
                    out.append(buffer, 0, numRead);
                    contentLength = contentLength - numRead;
                }
                theResult = out.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // A failed request leaves no stream; the null result then shows the error screen.
                if (is != null) is.close();
                urlConnection.disconnect();
                theFetchResult = theResult;
            } catch (Exception e) {
                e.printStackTrace();
                soundTheAlarm();
            }
        }
        // disableEbay doubles as fillDealArray's inform flag. When Amazon is skipped, the deal
        // parser broadcasts completion itself; otherwise the Amazon step below sends the broadcast
        // after merging.
        fillDealArray(theFetchResult, theUrl, hotOrLive, disableEbay);

        if (!disableEbay) {
            //检查amazon的事
            SharedPreferences preferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);
            // 0 means no fetch has been recorded, which always forces a network fetch.
            long lastChecked = preferences.getLong("prime_last_checked", 0);
            Date now = new Date();
            // Cached items are reused only when the category matches the previous request, the
            // cache is non-empty, and the last fetch was at most 21600 * 1000 ms (six hours) ago.
            // For example, a fetch three hours back passes, while one seven hours back triggers a
            // refetch.
            if ( requestCategory == currentCategory && amazonArray.size() != 0 && (lastChecked != 0 && now.getTime() - 21600 * 1000L <= lastChecked)) {
                //如果返回的qun跟上一次的qun相同，而且并没有超过6个小时，那么不需要重新访问网络
                if (shouldDisplayAmazon()) {
                    insertAmazonDealsIntoDeal(hotOrLive);
                } else {
                    informGonDor();
                }
            } else {
                HttpsURLConnection amazonConnection = null;
                try {
                    // A null requestCategory makes the switch in getPrimeCategory throw, and the
                    // catch turns that into a completion broadcast with no Amazon items.
                    String primeCategory = getPrimeCategory(requestCategory);
                    String amazonUrl = "https://api.dealsapp.example/amazon/" + primeCategory;
                    amazonConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(amazonUrl).openConnection());
                    // The response must be a JSON array; anything else throws here, and the catch
                    // still broadcasts so listeners stop waiting.
                    String theAmazonResult = convertStreamToString(amazonConnection.getInputStream());
                    JSONArray resultArray = new JSONArray(theAmazonResult);
                    fillAmazonArray(resultArray, hotOrLive);
                    SharedPreferences.Editor editor = preferences.edit();
                    // fillAmazonArray catches its own errors, so the timestamp is saved once the
                    // array parses, even if no item was kept.
                    editor.putLong("prime_last_checked", now.getTime());
                    editor.apply();


                } catch (Exception e) {
                    informGonDor();
                    e.printStackTrace();
                } finally {
                    if (amazonConnection != null) {
                        amazonConnection.disconnect();
                    }
                }
            }
        }
        // Recorded after both fetches, for the next call's cache comparison.
        currentCategory = requestCategory;
    }


    /**
     * Replaces the cached Amazon items with the new response, then merges them in. An empty
     * response keeps the old cache and only broadcasts. Each element needs itemUrl, itemImage,
     * itemTitle, isFreeShipping, isPrimeEligible and itemPrice, while itemSavings defaults to 0. A
     * missing key throws partway through, which keeps the items read so far and broadcasts without
     * merging.
     */
    private void fillAmazonArray(JSONArray resultArray, String hotOrLive) {
        try {

            if (resultArray.length() <= 0) {
                informGonDor();
                return;
            }
            if (amazonArray.size() > 0) {
                amazonArray.clear();
            }
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject jsonObj = resultArray.getJSONObject(i);
                String url = jsonObj.getString("itemUrl");
                String imageUrl = jsonObj.getString("itemImage");
                String title = jsonObj.getString("itemTitle");
                boolean freeShipping = jsonObj.getBoolean("isFreeShipping");
                boolean primeEligible = jsonObj.getBoolean("isPrimeEligible");
                double price = jsonObj.getDouble("itemPrice");
                Double savings = jsonObj.optDouble("itemSavings", 0);
                AmazonInfo amazon = new AmazonInfo(url, imageUrl, title, freeShipping, primeEligible, price, savings);
                amazonArray.add(amazon);
            }
            insertAmazonDealsIntoDeal(hotOrLive);
        } catch (Exception e) {
            informGonDor();
        }

    }

    /**
     * True only for a non-null, non-empty cache.
     */
    private boolean shouldDisplayAmazon() {
        if (amazonArray == null) {
            return false;
        } else if (amazonArray.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Spreads the random picks evenly through the chosen list: inter = list size / picks, and pick
     * i goes to index inter * i. With 20 deals and 5 picks, inter is 4 and the inserts land at 4,
     * 8, 12, 16 and 20; index 20 is still valid because the list has grown by then. With fewer
     * deals than picks, inter is 0 and every pick goes to the front.
     */
    private void insertAmazonDealsIntoDeal(String hotLive) {
        if (amazonArray.size() <= 0) {
            informGonDor();
            return;
        }

        ArrayList<AmazonInfo> rndAmazonArray = getRandomArray(amazonArray, 5);
        if (hotLive.equalsIgnoreCase("hot")) {
            int inter = dealArray.size() / rndAmazonArray.size();
            int i = 1;
            for (AmazonInfo e : rndAmazonArray) {
                dealArray.add(inter * i, e);
                i++;
            }
        } else {
            int inter = liveDealArray.size() / rndAmazonArray.size();
            int i = 1;
            for (AmazonInfo e : rndAmazonArray) {
                liveDealArray.add(inter * i, e);
                i++;
            }
        }
        informGonDor();
    }

    /**
     * Picks a random index, then removes that item from inputArray, so no item is taken twice and
     * the input list shrinks by each pick. When the input holds 5 or fewer items, all of them are
     * taken in random order.
     */
    private ArrayList<AmazonInfo> getRandomArray(ArrayList<AmazonInfo> inputArray, int size) {
        ArrayList outputRndArray = new ArrayList();
        Random rn = new Random();
        if (inputArray.size() <= 5) {
            size = inputArray.size();
        }
        for (int i = 0; i < size; i++) {
            int rndInt = rn.nextInt(inputArray.size());
            outputRndArray.add(inputArray.get(rndInt));
            inputArray.remove(rndInt);
        }
        return outputRndArray;
    }

    /**
     * Cuts text between fixed HTML markers into eight arrays, then builds one entry per index,
     * assuming the nth match in every array belongs to the nth deal. The count comes from the
     * category matches. If another array is shorter, the index lookup throws, the catch opens the
     * error screen, and the deals added before that point stay in the list.
     */
    private void fillDealArray(String theResult, String url, String hotLive, Boolean inform) {
        String[] hitsArray = StringUtils.substringsBetween(theResult, "<i class=\"fa fa-plus\"></i><span>", "<");
        String[] missArray = StringUtils.substringsBetween(theResult, "<i class=\"fa fa-minus\"></i><span>", "<");
        String[] itemImageArray = StringUtils.substringsBetween(theResult, "<div class=\"foxshot-container\"><a href=\"/goto/", "</a>");
        String[] itemTitleArray = StringUtils.substringsBetween(theResult, "data-title=\"", "<a href");
        String[] itemIdArray = StringUtils.substringsBetween(theResult, "<h2 class=\"title\" id=\"title", "\"");
        String[] itemTimeArray = StringUtils.substringsBetween(theResult, "</strong> on", "<span");
        String[] itemCategoryArray = StringUtils.substringsBetween(theResult, "</i> <a href=\"/cat/", "\"");
        String[] itemDescArray = StringUtils.substringsBetween(theResult, "<div class=\"content\">", "</p>");
        // These pages have one extra data-title match before the first deal. Dropping it realigns
        // titles with the other arrays. A failed page has no match to drop.
        if (ArrayUtils.isNotEmpty(itemTitleArray) && (url.contains("expiring") || url.contains("starting") || url.contains("longrunning") || url.contains("cat/"))) {
            //skip the first title match on these pages
            itemTitleArray = (String[]) ArrayUtils.remove(itemTitleArray, 0);
        }
        int i = 0;
        // Only the list named by hotLive is cleared here; the other keeps its data unless the
        // failure branch below clears both.
        if (hotLive.equalsIgnoreCase("hot")) {
            if (dealArray.size() > 0) dealArray.clear(); //flush array from old data.
        } else {
            if (liveDealArray.size() > 0) liveDealArray.clear(); //flush array from old data.
        }
        // substringsBetween gives null when the text is null or a marker never occurs, so a failed
        // fetch or an unrecognized page lands here.
        if (hitsArray == null || missArray == null || itemImageArray == null || itemTitleArray == null || itemIdArray == null || itemTimeArray == null || itemCategoryArray == null || itemDescArray == null) {
            dealArray.clear();
            liveDealArray.clear();
            soundTheAlarm();
        } else {
            try {
                while (i < itemCategoryArray.length) {
                    if (hotLive.equalsIgnoreCase("hot")) {
                        // The hits and misses text must be plain integers, or parseInt throws into
                        // the catch.
                        dealArray.add(new dealInfo(Integer.parseInt(hitsArray[i]), Integer.parseInt(missArray[i]), getImage(itemImageArray[i]), getTitle(itemTitleArray[i]), getTime(itemTimeArray[i]), getCategory(itemCategoryArray[i]), OZURL + itemIdArray[i], getDesc(itemDescArray[i]), getStatus(itemTitleArray[i])));
                    } else {
                        liveDealArray.add(new dealInfo(Integer.parseInt(hitsArray[i]), Integer.parseInt(missArray[i]), getImage(itemImageArray[i]), getTitle(itemTitleArray[i]), getTime(itemTimeArray[i]), getCategory(itemCategoryArray[i]), OZURL + itemIdArray[i], getDesc(itemDescArray[i]), getStatus(itemTitleArray[i])));
                    }
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                soundTheAlarm();
            }
        }
        if (inform) informGonDor();

    }

    /**
     * Maps a deal category to the Amazon path segment; every constant without a case, such as
     * hotDeals, newDeals or none, keeps the default "0".
     */
    private String getPrimeCategory(ABUtils.EnumOzCategory category) {
        String primeCategory = "0";
        switch (category) {
            case automotive:
                primeCategory = "9";
                break;
            case books:
                primeCategory = "10";
                break;
            case computing:
                primeCategory = "12";
                break;
            case dining:
                primeCategory = "100763";
                break;
            case education:
                primeCategory = "17";
                break;
            case electrical:
                primeCategory = "13";
                break;
            case entertainment:
                primeCategory = "14";
                break;
            case fashion:
                primeCategory = "8";
                break;
            case financial:
                primeCategory = "15";
                break;
            case gaming:
                primeCategory = "32155";
                break;
            case groceries:
                primeCategory = "16";
                break;
            case health:
                primeCategory = "18";
                break;
            case home:
                primeCategory = "19";
                break;
            case internet:
                primeCategory = "20";
                break;
            case mobile:
                primeCategory = "21";
                break;
            case pets:
                primeCategory = "22";
                break;
            case sports:
                primeCategory = "40446";
                break;
            case toys:
                primeCategory = "23";
                break;
            case travel:
                primeCategory = "24";
                break;
            case other:
                primeCategory = "25";
                break;
        }
        return primeCategory;
    }


    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers in this app get it. It
     * is also sent after a failed Amazon step, so it signals that loading ended, not that it
     * succeeded.
     */
    private void informGonDor() {//Ok, informs listeners that we're done loading.
        Intent localIntent = new Intent();
        localIntent.setAction("fetch");
        localIntent.putExtra("broadcastMessage", "success");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
    }

    /**
     * NEW_TASK is required to start an activity from a service context. NO_HISTORY keeps the error
     * screen off the back stack once the user leaves it.
     */
    private void soundTheAlarm() {
        Intent localIntent = new Intent(getApplicationContext(), ErrorActivity.class);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(localIntent);
    }

    /**
     * Returns the src value of the first img tag in the chunk, or null when there is none.
     */
    private String getImage(String url) {
        return StringUtils.substringBetween(url, "<img src=\"", "\"");
    }

    /**
     * Prepending the marker makes substringBetween return the text from the chunk's start up to
     * the first '">'. Without that sequence it returns null, sanitizeText then throws, and
     * fillDealArray's catch reports it.
     */
    private String getTitle(String title) {
        title = "<begin>" + title;
        return sanitizeText(StringUtils.substringBetween(title, "<begin>", "\">"));
    }

    private String sanitizeText(String content) {
        // "&amp;" is decoded after the numeric entities, so an escaped "&amp;#039;" ends as
        // "&#039;" rather than "'". Content must not be null.
        return content.replace("&#039;", "'").replace("&#034;", "\"").replace("&#8230;", "...").replace("&amp;", "&").replace("&quot;", "\"");
    }

    /**
     * a drops the last 9 chars, b is a from index 9, c is a without its last 4 chars, and the
     * result is c followed by b. For example, 30 input chars give an a of 21, b of 12, c of 17 and
     * a 29-char result. Input shorter than 18 chars throws StringIndexOutOfBoundsException.
     */
    private String getTime(String time) {
        String a = time.substring(0, time.length() - 9);
        String b = a.substring(9);//gets the date from the entire string
        String c = a.substring(0, a.length() - 4);
        a = (c + b);
        return a;
    }

    /**
     * Uppercases only the first letter and turns each hyphen into " & ", so "home-garden" becomes
     * "Home & garden".
     */
    private String getCategory(String category) {
        return StringUtils.capitalize(category).replace("-", " & ");
    }

    /**
     * Appending the marker makes the result run from the first <p> to the end of the chunk; a
     * chunk without <p> gives null, and sanitizeText then throws.
     */
    private String getDesc(String desc) {
        desc = desc + ("<ending>");
        return sanitizeText(StringUtils.substringBetween(desc, "<p>", "<ending>"));
    }

    /**
     * The checks run in order on the raw title chunk and are case-sensitive. upcoming comes first
     * and takes the badge text after 'Upcoming deal">', then out of stock, then expired, and
     * anything else is Active.
     */
    private String getStatus(String status) {
        if (status.contains("upcoming")) {
            return sanitizeText(StringUtils.substringBetween(status, "Upcoming deal\">", "</span>"));
        } else if (status.contains("out of stock")) {
            return "Out Of Stock";
        } else if (status.contains("expired")) {
            return "Expired";
        } else {
            return "Active";
        }
    }


    /**
     * Reads the whole stream in 1024-byte chunks, and an IOException ends reading with what was
     * read so far. toString decodes the bytes with the platform default charset.
     */
    private String convertStreamToString(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while (true) {
            try {
                if ((length = is.read(buffer)) == -1) break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            out.write(buffer, 0, length);
        }
        return out.toString();
    }


}
