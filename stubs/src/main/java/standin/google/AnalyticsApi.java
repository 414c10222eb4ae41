// Local stand-in for the Google Analytics Reporting v4 and Analytics v3 management API hosts, part of
// GoogleApiStandIn, written for this project from the requests its Analytics transports send through the
// Analytics client libraries; not any vendor's code.
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Analytics views kept as folders {@code <viewId>/} of a folder, each with
 * <ul>
 * <li>{@code report.csv}: the data of the view, one row per day and set of dimension values, a header of
 * the column names ({@code ga:date,ga:country,ga:sessions,...}; ga:date as yyyyMMdd). A report request
 * names dimensions and metrics among the columns; the rows in the date ranges (when there is a ga:date
 * column) that pass the filters are grouped by the dimensions (sorted by their values) and the metrics
 * summed per date range. Metric expressions are column names, not formulas; filters are
 * "," (or) and ";" (and) joined terms with ==, !=, =@ and !@ applied to the rows.</li>
 * <li>{@code activity/<userId>.json}: the user's sessions, a JSON array in the shape of the
 * userActivity:search answer's "sessions"; a search returns the ones whose sessionDate is in the date
 * range.</li>
 * <li>{@code view.properties} (optional): websiteUrl, name, accountId (default 1), webPropertyId
 * (default UA-&lt;accountId&gt;-&lt;viewId&gt;) and internalWebPropertyId (default the view id), which
 * the v3 management lists of web properties and views (profiles) show.</li>
 * </ul>
 * Pages: pageSize (default 1000) and pageToken (the row offset).
 */
final class AnalyticsApi {
    private static final DateTimeFormatter GA_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Pattern FILTER = Pattern.compile("(ga:\\w+)(==|!=|=@|!@)(.*)");

    private final Path _root;

    AnalyticsApi(final Path root) {
        _root = root;
    }

    void handle(final GoogleApiStandIn.Call call) throws IOException {
        if (call.method.equals("POST") && call.path.equals("/v4/reports:batchGet"))
            batchGet(call);
        else if (call.method.equals("POST") && call.path.equals("/v4/userActivity:search"))
            search(call);
        else if (call.method.equals("GET") && call.path.startsWith("/analytics/v3/management/accounts/"))
            management(call, call.path.substring("/analytics/v3/management/accounts/".length()).split("/"));
        else
            call.error(404, "Not served: " + call.method + " " + call.path);
    }

    private Path view(final String viewId) {
        if (GoogleApiStandIn.isNothing(viewId))
            return null;
        final Path view = _root.resolve(viewId).normalize();
        return view.getParent().equals(_root) && Files.isDirectory(view) ? view : null;
    }

    private static LocalDate[] dates(final JsonObject range) {
        return new LocalDate[]{
                GoogleApiStandIn.date(range != null && range.has("startDate") ? range.get("startDate").getAsString() : "7daysAgo"),
                GoogleApiStandIn.date(range != null && range.has("endDate") ? range.get("endDate").getAsString() : "yesterday")};
    }

    private static int pageSize(final JsonObject request) {
        return request.has("pageSize") ? Math.max(1, request.get("pageSize").getAsInt()) : 1000;
    }

    private static int offset(final JsonObject request) {
        return request.has("pageToken") && !request.get("pageToken").getAsString().isEmpty()
                ? Integer.parseInt(request.get("pageToken").getAsString()) : 0;
    }

    private void batchGet(final GoogleApiStandIn.Call call) throws IOException {
        final JsonArray reports = new JsonArray();
        // The real batchGet takes at most five report requests, each with at most two date ranges,
        // seven dimensions and ten metrics; this stub checks none of these limits.
        for (JsonElement element : call.json().getAsJsonArray("reportRequests")) {
            final JsonObject request = element.getAsJsonObject();
            final String viewId = request.has("viewId") ? request.get("viewId").getAsString() : null;
            final Path view = view(viewId);
            if (view == null || !Files.isRegularFile(view.resolve("report.csv"))) {
                call.error(403, "User does not have sufficient permissions for this profile: " + viewId);
                return;
            }
            final List<List<String>> data = GoogleApiStandIn.readCsv(view.resolve("report.csv"));
            final List<String> header = data.isEmpty() ? List.of() : data.get(0);
            final List<List<String>> rows = data.isEmpty() ? List.of() : data.subList(1, data.size());

            final List<String> dims = names(request, "dimensions", "name");
            final List<String> metrics = names(request, "metrics", "expression");
            for (String name : dims)
                if (!header.contains(name))
                    throw new IllegalArgumentException("Unknown dimension(s): " + name);
            if (metrics.isEmpty())
                throw new IllegalArgumentException("Selected dimensions and metrics cannot be queried together: no metrics");
            for (String name : metrics)
                if (!header.contains(name))
                    throw new IllegalArgumentException("Unknown metric(s): " + name);

            final List<LocalDate[]> ranges = new ArrayList<>();
            if (request.has("dateRanges"))
                for (JsonElement range : request.getAsJsonArray("dateRanges"))
                    ranges.add(dates(range.getAsJsonObject()));
            else
                ranges.add(dates(null));
            final int dateCol = header.indexOf("ga:date");
            final String filter = request.has("filtersExpression") ? request.get("filtersExpression").getAsString() : "";

            // dimension values -> [date range][metric] sums
            final TreeMap<List<String>, BigDecimal[][]> groups = new TreeMap<>(AnalyticsApi::compare);
            final boolean[] integral = new boolean[metrics.size()];
            Arrays.fill(integral, true);
            for (List<String> row : rows) {
                if (!matches(header, row, filter))
                    continue;
                final List<String> key = dims.stream().map(d -> cell(header, row, d)).collect(Collectors.toList());
                for (int r = 0; r < ranges.size(); r++) {
                    if (dateCol >= 0) {
                        final LocalDate day = LocalDate.parse(cell(header, row, "ga:date"), GA_DATE);
                        if (day.isBefore(ranges.get(r)[0]) || day.isAfter(ranges.get(r)[1]))
                            continue;
                    }
                    final BigDecimal[][] sums = groups.computeIfAbsent(key, k -> zeros(ranges.size(), metrics.size()));
                    for (int m = 0; m < metrics.size(); m++) {
                        final String text = cell(header, row, metrics.get(m));
                        final BigDecimal value = text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
                        integral[m] &= value.stripTrailingZeros().scale() <= 0;
                        sums[r][m] = sums[r][m].add(value);
                    }
                }
            }
            if (dims.isEmpty() && groups.isEmpty())
                groups.put(List.of(), zeros(ranges.size(), metrics.size()));

            final BigDecimal[][] totals = zeros(ranges.size(), metrics.size());
            for (BigDecimal[][] sums : groups.values())
                for (int r = 0; r < ranges.size(); r++)
                    for (int m = 0; m < metrics.size(); m++)
                        totals[r][m] = totals[r][m].add(sums[r][m]);

            final List<Map.Entry<List<String>, BigDecimal[][]>> all = new ArrayList<>(groups.entrySet());
            final int from = Math.min(offset(request), all.size());
            final int to = Math.min(from + pageSize(request), all.size());
            final JsonArray outRows = new JsonArray();
            for (Map.Entry<List<String>, BigDecimal[][]> group : all.subList(from, to)) {
                final JsonObject row = new JsonObject();
                if (!dims.isEmpty())
                    row.add("dimensions", strings(group.getKey()));
                row.add("metrics", rangeValues(group.getValue(), integral));
                outRows.add(row);
            }

            final JsonArray entries = new JsonArray();
            for (int m = 0; m < metrics.size(); m++) {
                final JsonObject entry = new JsonObject();
                entry.addProperty("name", metrics.get(m));
                // The type here is inferred from the summed data and is only INTEGER or FLOAT,
                // while the real API takes it from the metric's definition and can also give
                // CURRENCY, PERCENT or TIME.
                entry.addProperty("type", integral[m] ? "INTEGER" : "FLOAT");
                entries.add(entry);
            }
            final JsonObject metricHeader = new JsonObject();
            metricHeader.add("metricHeaderEntries", entries);
            final JsonObject columnHeader = new JsonObject();
            if (!dims.isEmpty())
                columnHeader.add("dimensions", strings(dims));
            columnHeader.add("metricHeader", metricHeader);

            final JsonObject reportData = new JsonObject();
            if (outRows.size() > 0)
                reportData.add("rows", outRows);
            // Only totals are filled in; real reports also carry minimums and maximums per date
            // range.
            reportData.add("totals", rangeValues(totals, integral));
            reportData.addProperty("rowCount", all.size());
            final JsonObject report = new JsonObject();
            report.add("columnHeader", columnHeader);
            report.add("data", reportData);
            if (to < all.size())
                report.addProperty("nextPageToken", String.valueOf(to));
            reports.add(report);
        }
        final JsonObject answer = new JsonObject();
        answer.add("reports", reports);
        call.json(200, answer);
    }

    private static List<String> names(final JsonObject request, final String list, final String field) {
        final List<String> ret = new ArrayList<>();
        if (request.has(list))
            for (JsonElement element : request.getAsJsonArray(list))
                ret.add(element.getAsJsonObject().get(field).getAsString());
        return ret;
    }

    private static String cell(final List<String> header, final List<String> row, final String name) {
        final int col = header.indexOf(name);
        return col >= 0 && col < row.size() ? row.get(col) : "";
    }

    private static int compare(final List<String> a, final List<String> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            final int diff = a.get(i).compareTo(b.get(i));
            if (diff != 0)
                return diff;
        }
        return a.size() - b.size();
    }

    private static BigDecimal[][] zeros(final int ranges, final int metrics) {
        final BigDecimal[][] ret = new BigDecimal[ranges][metrics];
        for (BigDecimal[] sums : ret)
            Arrays.fill(sums, BigDecimal.ZERO);
        return ret;
    }

    private static JsonArray strings(final List<String> values) {
        final JsonArray ret = new JsonArray();
        values.forEach(ret::add);
        return ret;
    }

    private static JsonArray rangeValues(final BigDecimal[][] sums, final boolean[] integral) {
        final JsonArray ret = new JsonArray();
        for (BigDecimal[] range : sums) {
            final JsonArray values = new JsonArray();
            for (int m = 0; m < range.length; m++)
                values.add(integral[m] ? range[m].toBigInteger().toString() : range[m].stripTrailingZeros().toPlainString());
            final JsonObject item = new JsonObject();
            item.add("values", values);
            ret.add(item);
        }
        return ret;
    }

    /**
     * @return whether the row passes the filters ("," or, ";" and; ==, !=, =@, !@)
     */
    private static boolean matches(final List<String> header, final List<String> row, final String filter) {
        if (filter.trim().isEmpty())
            return true;
        for (String and : filter.split(";")) {
            boolean any = false;
            for (String term : and.split(",")) {
                final Matcher m = FILTER.matcher(term.trim());
                // The real filtersExpression also has the =~ and !~ regular-expression matches and
                // the numeric comparisons >, <, >= and <= on metrics; this pattern does not match
                // them, so such a term is refused as invalid.
                if (!m.matches() || !header.contains(m.group(1)))
                    throw new IllegalArgumentException("Invalid filter expression: " + term);
                final String value = cell(header, row, m.group(1));
                final String operand = m.group(3);
                any |= switch (m.group(2)) {
                    case "==" -> value.equals(operand);
                    case "!=" -> !value.equals(operand);
                    case "=@" -> value.contains(operand);
                    default -> !value.contains(operand);
                };
            }
            if (!any)
                return false;
        }
        return true;
    }

    private void search(final GoogleApiStandIn.Call call) throws IOException {
        final JsonObject request = call.json();
        final String viewId = request.has("viewId") ? request.get("viewId").getAsString() : null;
        final Path view = view(viewId);
        if (view == null) {
            call.error(403, "User does not have sufficient permissions for this profile: " + viewId);
            return;
        }
        // activityTypes in the request is not read, so every session in the range is returned as
        // stored, while the real API can keep only the chosen activity types.
        final JsonObject user = request.has("user") ? request.getAsJsonObject("user") : new JsonObject();
        final String userId = user.has("userId") ? user.get("userId").getAsString() : null;
        final String type = user.has("type") ? user.get("type").getAsString() : "CLIENT_ID";
        if (GoogleApiStandIn.isNothing(userId))
            throw new IllegalArgumentException("Field user.userId is required.");
        if (!type.equals("CLIENT_ID") && !type.equals("USER_ID"))
            throw new IllegalArgumentException("Invalid value at 'user.type': " + type);
        final LocalDate[] range = dates(request.has("dateRange") ? request.getAsJsonObject("dateRange") : null);

        final List<JsonObject> sessions = new ArrayList<>();
        final Path file = view.resolve("activity").resolve(userId + ".json").normalize();
        if (file.getParent().equals(view.resolve("activity")) && Files.isRegularFile(file))
            for (JsonElement session : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                final JsonObject item = session.getAsJsonObject();
                final LocalDate day = item.has("sessionDate") ? LocalDate.parse(item.get("sessionDate").getAsString()) : null;
                if (day == null || (!day.isBefore(range[0]) && !day.isAfter(range[1])))
                    sessions.add(item);
            }
        final int from = Math.min(offset(request), sessions.size());
        final int to = Math.min(from + pageSize(request), sessions.size());
        final JsonArray page = new JsonArray();
        sessions.subList(from, to).forEach(page::add);
        final JsonObject answer = new JsonObject();
        answer.add("sessions", page);
        answer.addProperty("totalRows", sessions.size());
        // Fixed at 1 in this stub, where the real API reports the sample rate it used.
        answer.addProperty("sampleRate", 1);
        if (to < sessions.size())
            answer.addProperty("nextPageToken", String.valueOf(to));
        call.json(200, answer);
    }

    /**
     * accounts/{account}/webproperties and accounts/{account}/webproperties/{webPropertyId}/profiles
     * ("~all" for all).
     */
    private void management(final GoogleApiStandIn.Call call, final String[] parts) throws IOException {
        final boolean profiles = parts.length == 4 && parts[1].equals("webproperties") && parts[3].equals("profiles");
        if (!profiles && !(parts.length == 2 && parts[1].equals("webproperties"))) {
            call.error(404, "Not served: " + call.method + " " + call.path);
            return;
        }
        final String account = GoogleApiStandIn.decodePath(parts[0]);
        final String property = profiles ? GoogleApiStandIn.decodePath(parts[2]) : "~all";
        final JsonArray items = new JsonArray();
        final List<String> seen = new ArrayList<>();
        final List<Path> views;
        try (Stream<Path> list = Files.list(_root)) {
            views = list.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        for (Path view : views) {
            final String viewId = view.getFileName().toString();
            final Properties props = new Properties();
            if (Files.isRegularFile(view.resolve("view.properties")))
                try (Reader in = Files.newBufferedReader(view.resolve("view.properties"), StandardCharsets.UTF_8)) {
                    props.load(in);
                }
            final String accountId = props.getProperty("accountId", "1");
            final String webPropertyId = props.getProperty("webPropertyId", "UA-" + accountId + "-" + viewId);
            if (!(account.equals("~all") || account.equals(accountId)) || !(property.equals("~all") || property.equals(webPropertyId))
                    || (!profiles && seen.contains(webPropertyId)))
                continue;
            seen.add(webPropertyId);
            final JsonObject item = new JsonObject();
            item.addProperty("kind", profiles ? "analytics#profile" : "analytics#webproperty");
            item.addProperty("id", profiles ? viewId : webPropertyId);
            item.addProperty("accountId", accountId);
            if (profiles)
                item.addProperty("webPropertyId", webPropertyId);
            item.addProperty("internalWebPropertyId", props.getProperty("internalWebPropertyId", viewId));
            item.addProperty("name", props.getProperty("name", viewId));
            if (props.getProperty("websiteUrl") != null)
                item.addProperty("websiteUrl", props.getProperty("websiteUrl"));
            items.add(item);
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("kind", profiles ? "analytics#profiles" : "analytics#webproperties");
        // Fixed values: the real answer names the signed-in user and follows the start-index and
        // max-results parameters, which this stub does not read, so all matching items come in one
        // page.
        answer.addProperty("username", "standin");
        answer.addProperty("totalResults", items.size());
        answer.addProperty("startIndex", 1);
        answer.addProperty("itemsPerPage", 1000);
        answer.add("items", items);
        call.json(200, answer);
    }
}
