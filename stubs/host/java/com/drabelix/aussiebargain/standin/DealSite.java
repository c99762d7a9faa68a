// Local stand-in for the deals site www.ozbargain.com.au: renders the deal lists, the search
// results and placeholder deal images from data/deals.tsv and data/categories.tsv, in the markup
// the app's DataService and SearchService cut apart.
package com.drabelix.aussiebargain.standin;

import com.drabelix.aussiebargain.standin.StandInServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class DealSite {
    static final String HOST = "www.ozbargain.com.au";
    static final int PAGE = 20, SEARCH_PAGE = 10;
    private static final DateTimeFormatter POSTED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    // The deal lists show " dd/MM/yyyy - HH:mm "; the app keeps " dd/MM/yy" of it. Search shows the date.
    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern(" dd/MM/yyyy - HH:mm ");
    private static final DateTimeFormatter SEARCH_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    record Deal(String id, LocalDateTime posted, int up, int down, String cat, String status, Set<String> flags,
                String image, String title, String desc) {
        int score() {
            return up - down;
        }
    }

    record Category(String id, String slug, String label) {
    }

    private record Feed(String heading, Predicate<Deal> filter, Comparator<Deal> order, boolean extraTitle) {
    }

    private static final Comparator<Deal> NEWEST = Comparator.comparing(Deal::posted).thenComparing(Deal::id).reversed();
    private static final Comparator<Deal> TOP = Comparator.comparingInt(Deal::score).reversed().thenComparing(NEWEST);
    private static final Map<String, Feed> FEEDS = Map.of(
            "/", new Feed("Front Page", d -> true, TOP, false),
            "/deals", new Feed("New Deals", d -> true, NEWEST, false),
            "/freebies", new Feed("Freebies", d -> d.flags().contains("freebie"), NEWEST, false),
            "/deals/popular", new Feed("Popular Deals", d -> d.flags().contains("popular"), TOP, false),
            "/deals/expiring", new Feed("Expiring Soon", d -> d.flags().contains("expiring"), NEWEST, true),
            "/deals/starting", new Feed("Starting Soon", d -> d.flags().contains("starting"), NEWEST, true),
            "/deals/longrunning", new Feed("Long Running Deals", d -> d.flags().contains("longrunning"), NEWEST, true));

    private DealSite() {
    }

    static List<Deal> deals() throws IOException {
        List<Deal> deals = new ArrayList<>();
        for (String[] f : StandInServer.rows("deals.tsv", 10))
            deals.add(new Deal(f[0], LocalDateTime.parse(f[1], POSTED), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    f[4], f[5], Set.of(f[6].split(",")), f[7], f[8], f[9]));
        return deals;
    }

    static List<Category> categories() throws IOException {
        List<Category> cats = new ArrayList<>();
        for (String[] f : StandInServer.rows("categories.tsv", 3)) cats.add(new Category(f[0], f[1], f[2]));
        return cats;
    }

    static Reply handle(String method, String path, Map<String, String> q, String body) throws IOException {
        if (!method.equals("GET")) return Reply.text(405, "GET only");
        int page = pageNumber(q.get("page"));
        if (path.startsWith("/images/")) return image(path);
        if (path.startsWith("/search/node/")) return search(path.substring("/search/node/".length()), page, q);
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        Feed feed = FEEDS.get(p);
        if (feed == null && p.startsWith("/cat/")) {
            for (Category c : categories())
                if (p.equals("/cat/" + c.slug())) feed = new Feed(c.label(), d -> d.cat().equals(c.slug()), NEWEST, true);
        }
        if (feed == null) return StandInServer.NOT_FOUND;
        List<Deal> all = deals().stream().filter(feed.filter()).sorted(feed.order()).toList(), deals = pageOf(all, page, PAGE);
        StringBuilder html = head(feed.heading());
        // These pages carry one data-title before the deals, which the app skips.
        if (feed.extraTitle())
            html.append("<h1 class=\"page-title\" data-title=\"").append(esc(feed.heading())).append("\"><a href=\"")
                    .append(esc(p)).append("\">").append(esc(feed.heading())).append("</a></h1>\n");
        Map<String, String> labels = new HashMap<>();
        for (Category c : categories()) labels.put(c.slug(), c.label());
        for (Deal d : deals) {
            html.append("<div class=\"node node-ozbdeal\" id=\"node").append(d.id()).append("\">\n")
                    .append(votes(d))
                    .append("<h2 class=\"title\" id=\"title").append(d.id()).append("\" data-title=\"").append(esc(d.title()))
                    .append("\">").append(statusTag(d)).append("<a href=\"/node/").append(d.id()).append("\">")
                    .append(esc(d.title())).append("</a></h2>\n")
                    .append("<div class=\"submitted\"><strong>Posted</strong> on").append(LIST_TIME.format(d.posted()))
                    .append("<span class=\"nodecat\"><i class=\"fa fa-tag\"></i> <a href=\"/cat/").append(d.cat()).append("\">")
                    .append(esc(labels.getOrDefault(d.cat(), d.cat()))).append("</a></span></div>\n")
                    .append("<div class=\"foxshot-container\"><a href=\"/goto/").append(d.id()).append("\" rel=\"nofollow\"><img src=\"")
                    .append(esc(d.image())).append("\" alt=\"\" width=\"50\" height=\"50\"></a></div>\n")
                    .append("<div class=\"content\"><p>").append(esc(d.desc())).append("</p></div>\n</div>\n");
        }
        return Reply.of(200, "text/html", foot(html, p, page, (page + 1L) * PAGE < all.size()));
    }

    /** The query that SearchService builds: /search/node/<term>?page=N&s=t&t=b|e&c=<category id, 0 for all>. */
    private static Reply search(String term, int page, Map<String, String> q) throws IOException {
        // Category id 0 means all; an id missing from categories.tsv matches no deal.
        String cat = q.getOrDefault("c", "0"), want = term.toLowerCase(Locale.ROOT);
        String only = cat.equals("0") ? null
                : categories().stream().filter(c -> c.id().equals(cat)).map(Category::slug).findFirst().orElse("");
        boolean hideEnded = "e".equals(q.get("t"));
        List<Deal> all = deals().stream()
                .filter(d -> d.title().toLowerCase(Locale.ROOT).contains(want))
                .filter(d -> only == null || d.cat().equals(only))
                .filter(d -> !hideEnded || !(d.status().equals("expired") || d.status().equals("outofstock")))
                .sorted(NEWEST).toList(), hits = pageOf(all, page, SEARCH_PAGE);
        StringBuilder html = head("Search results for " + term).append("<dl class=\"search-results\">\n");
        for (Deal d : hits) {
            html.append("<dt class=\"title\"><div class=\"foxshot-container small\"><a href=\"/node/").append(d.id())
                    .append("\"><img src=\"").append(esc(d.image())).append("\" alt=\"\"></a></div>\n")
                    .append(votes(d))
                    .append("<h2 class=\"title\">").append(statusTag(d)).append("<a href=\"/node/").append(d.id()).append("\">")
                    .append(highlight(d.title(), term)).append("</a></h2></dt>\n")
                    .append("<dd><ul class=\"search-info\"><li>deal</li><li>").append(SEARCH_DATE.format(d.posted()))
                    .append("</li><li><i class=\"fa fa-comments-o\"></i></li></ul>\n<p>").append(highlight(d.desc(), term))
                    .append("</p></dd>\n");
        }
        return Reply.of(200, "text/html", foot(html.append("</dl>\n"), "/search/node/" + term.replace(" ", "%20"), page,
                (page + 1L) * SEARCH_PAGE < all.size()));
    }

    private static Reply image(String path) throws IOException {
        String url = "https://" + HOST + path;
        boolean named = deals().stream().anyMatch(d -> d.image().equals(url))
                || ItemApi.items().stream().anyMatch(f -> f[5].equals(url));
        if (!named || !path.endsWith(".png")) return StandInServer.NOT_FOUND;
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static String votes(Deal d) {
        return "<div class=\"n-vote\"><div class=\"voteup\"><i class=\"fa fa-plus\"></i><span>" + d.up()
                + "</span></div><div class=\"votedown\"><i class=\"fa fa-minus\"></i><span>" + d.down() + "</span></div></div>\n";
    }

    private static String statusTag(Deal d) {
        String s = d.status();
        if (s.startsWith("upcoming:"))
            return "<span class=\"tagger upcoming\" title=\"Upcoming deal\">" + esc(s.substring(9)) + "</span> ";
        if (s.equals("expired")) return "<span class=\"tagger expired\">expired</span> ";
        if (s.equals("outofstock")) return "<span class=\"tagger outofstock\">out of stock</span> ";
        if (s.equals("active")) return "";
        throw new IllegalStateException("unknown status " + s);
    }

    /** Escapes text and marks each match of the search term with strong, as search results do. */
    private static String highlight(String text, String term) {
        if (term.isEmpty()) return esc(text);
        StringBuilder out = new StringBuilder();
        Matcher m = Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE).matcher(text);
        int at = 0;
        while (m.find()) {
            out.append(esc(text.substring(at, m.start()))).append("<strong>").append(esc(m.group())).append("</strong>");
            at = m.end();
        }
        return out.append(esc(text.substring(at))).toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#039;");
    }

    private static int pageNumber(String page) {
        try {
            return page == null ? 0 : Math.max(0, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static <T> List<T> pageOf(List<T> all, int page, int size) {
        long from = (long) page * size;
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static StringBuilder head(String heading) {
        return new StringBuilder("<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"utf-8\"><title>")
                .append(esc(heading)).append("</title></head>\n<body>\n<div id=\"header\"><a href=\"/\">Front Page</a> ")
                .append("<a href=\"/deals/\">New Deals</a> <a href=\"/freebies\">Freebies</a></div>\n<div id=\"main\">\n");
    }

    private static String foot(StringBuilder html, String path, int page, boolean more) {
        html.append("</div>\n<ul class=\"pager\">");
        if (page > 0) html.append("<li><a href=\"").append(esc(path)).append("?page=").append(page - 1).append("\">previous</a></li>");
        if (more) html.append("<li><a href=\"").append(esc(path)).append("?page=").append(page + 1).append("\">next</a></li>");
        return html.append("</ul>\n</body></html>\n").toString();
    }
}
