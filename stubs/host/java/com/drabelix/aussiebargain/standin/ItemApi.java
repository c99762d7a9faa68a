// Local stand-in for the item APIs: api.dealsapp.example (GET /amazon/<category id>) and
// api.dealsearch.example (POST /amzsearch {"keyword","page"}), answering from data/items.tsv.
package com.drabelix.aussiebargain.standin;

import com.drabelix.aussiebargain.standin.StandInServer.Reply;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ItemApi {
    static final int SEARCH_PAGE = 5;

    private ItemApi() {
    }

    /** Columns: category id, price, savings or -, free shipping yes/no, prime yes/no, image, url, title. */
    static List<String[]> items() throws IOException {
        return StandInServer.rows("items.tsv", 8);
    }

    private static Map<String, Object> toJson(String[] f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("itemUrl", f[6]);
        m.put("itemImage", f[5]);
        m.put("itemTitle", f[7]);
        m.put("isFreeShipping", f[3].equals("yes"));
        m.put("isPrimeEligible", f[4].equals("yes"));
        m.put("itemPrice", new BigDecimal(f[1]));
        if (!f[2].equals("-")) m.put("itemSavings", new BigDecimal(f[2]));
        return m;
    }

    /** Items of one category; category 0 gives them all. */
    static Reply byCategory(String method, String path, Map<String, String> q, String body) throws IOException {
        if (!method.equals("GET") || !path.matches("/amazon/\\d+")) return StandInServer.NOT_FOUND;
        String cat = String.valueOf(Integer.parseInt(path.substring("/amazon/".length())));
        List<Object> out = new ArrayList<>();
        for (String[] f : items()) if (cat.equals("0") || f[0].equals(cat)) out.add(toJson(f));
        return Reply.json(out);
    }

    /** Items whose title holds the keyword (any case), SEARCH_PAGE a page, pages from 1. */
    static Reply search(String method, String path, Map<String, String> q, String body) throws IOException {
        if (!method.equals("POST") || !path.equals("/amzsearch")) return StandInServer.NOT_FOUND;
        Map<String, Object> request = StandInServer.jsonObject(body);
        if (!(request.get("keyword") instanceof String keyword) || !(request.get("page") instanceof BigDecimal page))
            throw new IllegalArgumentException("keyword and page expected");
        List<Object> hits = new ArrayList<>();
        for (String[] f : items())
            if (f[7].toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) hits.add(toJson(f));
        int from = (page.intValue() - 1) * SEARCH_PAGE;
        return Reply.json(from < 0 || from >= hits.size() ? List.of() : hits.subList(from, Math.min(hits.size(), from + SEARCH_PAGE)));
    }
}
