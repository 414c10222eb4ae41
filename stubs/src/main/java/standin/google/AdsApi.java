// Local stand-in for the AdWords report download host, part of GoogleApiStandIn, written for this project
// from the requests its Ads transport sends through the Ads client library; not any vendor's code.
package standin.google;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Forms;

/**
 * Report download (POST /api/adwords/reportdownload/&lt;version&gt;, form fields __rdquery and __fmt=CSV,
 * headers developerToken and clientCustomerId) over a folder: {@code <clientCustomerId>/<REPORT>.csv}
 * holds the rows of a report of an account with a header of the field names (a "Date" column as
 * yyyy-MM-dd). The AWQL query {@code SELECT f1, f2 FROM REPORT [WHERE f op v AND ...] [DURING ...]}
 * (op =, !=, &gt;, &gt;=, &lt;, &lt;=, IN [...]; DURING yyyyMMdd,yyyyMMdd or TODAY, YESTERDAY, LAST_7_DAYS,
 * LAST_14_DAYS, LAST_30_DAYS, THIS_MONTH, LAST_MONTH, ALL_TIME, applied to the Date column) picks the
 * rows and the fields; rows are not summed. The answer is CSV with a header of the field names unless
 * the skipColumnHeader header is true; no report title or total lines are written.
 */
final class AdsApi {
    private static final Pattern AWQL = Pattern.compile(
            "(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+DURING\\s+(.+?))?\\s*");
    private static final Pattern CONDITION = Pattern.compile(
            "(?is)\\s*(\\w+)\\s*(!=|>=|<=|=|>|<|IN\\b)\\s*(.+?)\\s*");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final Path _root;

    AdsApi(final Path root) {
        _root = root;
    }

    void handle(final GoogleApiStandIn.Call call) throws IOException {
        final Map<String, String> form = Forms.parse(call.text());
        form.putAll(call.query);
        final String customer = call.exchange.getRequestHeaders().getFirst("clientCustomerId");
        final String query = form.get("__rdquery");
        if (!call.method.equals("POST")) {
            call.error(404, "Not served: " + call.method + " " + call.path);
            return;
        }
        // Only the presence of a developer token is checked, never its value, whereas the real
        // service rejects a token that is not approved.
        if (GoogleApiStandIn.isNothing(call.exchange.getRequestHeaders().getFirst("developerToken"))) {
            error(call, "AuthenticationError.DEVELOPER_TOKEN_NOT_APPROVED", "");
            return;
        }
        if (GoogleApiStandIn.isNothing(customer)) {
            error(call, "AuthenticationError.CLIENT_CUSTOMER_ID_IS_REQUIRED", "");
            return;
        }
        if (!"CSV".equals(form.get("__fmt"))) {
            error(call, "ReportDownloadError.INVALID_FORMAT_FOR_DOWNLOAD", String.valueOf(form.get("__fmt")));
            return;
        }
        final Matcher awql = AWQL.matcher(query == null ? "" : query);
        if (!awql.matches()) {
            error(call, "QueryError.PARSING_FAILED", String.valueOf(query));
            return;
        }
        // The customer id is used as a folder name exactly as sent, so "123-456-7890" and
        // "1234567890" are different accounts here, while the real service accepts both forms for
        // one account.
        final Path account = _root.resolve(customer.trim()).normalize();
        final Path file = account.resolve(awql.group(2) + ".csv").normalize();
        if (!account.getParent().equals(_root) || !file.getParent().equals(account) || !Files.isRegularFile(file)) {
            error(call, "ReportDefinitionError.INVALID_REPORT_DEFINITION_TYPE", awql.group(2));
            return;
        }

        final List<List<String>> data = GoogleApiStandIn.readCsv(file);
        final List<String> header = data.isEmpty() ? List.of() : data.get(0);
        final List<Integer> columns = new ArrayList<>();
        final List<String> fields = new ArrayList<>();
        for (String field : awql.group(1).split(",")) {
            if (!header.contains(field.trim())) {
                error(call, "ReportDefinitionError.INVALID_FIELD_NAME_FOR_REPORT", field.trim());
                return;
            }
            fields.add(field.trim());
            columns.add(header.indexOf(field.trim()));
        }
        Predicate<List<String>> filter = row -> true;
        if (awql.group(3) != null)
            for (String term : awql.group(3).split("(?i)\\s+AND\\s+")) {
                // Only the operators in CONDITION are parsed. Other AWQL operators that the real
                // service accepts, such as CONTAINS, STARTS_WITH or NOT_IN, do not match here and
                // are answered with INVALID_WHERE_CLAUSE.
                final Matcher m = CONDITION.matcher(term);
                if (!m.matches() || !header.contains(m.group(1))) {
                    error(call, "QueryError.INVALID_WHERE_CLAUSE", term.trim());
                    return;
                }
                final int col = header.indexOf(m.group(1));
                final String op = m.group(2).toUpperCase();
                final List<String> values = new ArrayList<>();
                for (String value : (op.equals("IN") ? m.group(3).replaceAll("^\\[|]$", "") : m.group(3)).split(","))
                    values.add(value.trim().replaceAll("^['\"]|['\"]$", ""));
                filter = filter.and(row -> test(col < row.size() ? row.get(col) : "", op, values));
            }
        if (awql.group(4) != null && header.contains("Date")) {
            final LocalDate[] range = during(awql.group(4).trim());
            final int col = header.indexOf("Date");
            filter = filter.and(row -> {
                final LocalDate day = LocalDate.parse(row.get(col));
                return range == null || (!day.isBefore(range[0]) && !day.isAfter(range[1]));
            });
        }

        final StringBuilder csv = new StringBuilder();
        if (!"true".equalsIgnoreCase(call.exchange.getRequestHeaders().getFirst("skipColumnHeader")))
            csv.append(GoogleApiStandIn.csvLine(fields)).append('\n');
        for (List<String> row : data.subList(Math.min(1, data.size()), data.size())) {
            if (!filter.test(row))
                continue;
            final List<String> cells = new ArrayList<>();
            for (int col : columns)
                cells.add(col < row.size() ? row.get(col) : "");
            csv.append(GoogleApiStandIn.csvLine(cells)).append('\n');
        }
        call.send(200, "text/csv; charset=UTF-8", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean test(final String cell, final String op, final List<String> values) {
        if (op.equals("IN"))
            return values.contains(cell);
        final String value = values.get(0);
        int diff;
        try {
            diff = new BigDecimal(cell).compareTo(new BigDecimal(value));
        } catch (NumberFormatException ex) {
            diff = cell.compareTo(value);
        }
        return switch (op) {
            case "=" -> diff == 0;
            case "!=" -> diff != 0;
            case ">" -> diff > 0;
            case ">=" -> diff >= 0;
            case "<" -> diff < 0;
            default -> diff <= 0;
        };
    }

    /**
     * @return the first and last day of a DURING clause; null for ALL_TIME
     */
    private static LocalDate[] during(final String during) {
        final LocalDate today = LocalDate.now();
        if (during.contains(","))
            return new LocalDate[]{LocalDate.parse(during.split(",")[0].trim(), DAY), LocalDate.parse(during.split(",")[1].trim(), DAY)};
        return switch (during.toUpperCase()) {
            case "TODAY" -> new LocalDate[]{today, today};
            case "YESTERDAY" -> new LocalDate[]{today.minusDays(1), today.minusDays(1)};
            case "LAST_7_DAYS" -> new LocalDate[]{today.minusDays(7), today.minusDays(1)};
            case "LAST_14_DAYS" -> new LocalDate[]{today.minusDays(14), today.minusDays(1)};
            case "LAST_30_DAYS" -> new LocalDate[]{today.minusDays(30), today.minusDays(1)};
            case "THIS_MONTH" -> new LocalDate[]{today.withDayOfMonth(1), today};
            case "LAST_MONTH" -> new LocalDate[]{today.minusMonths(1).withDayOfMonth(1), today.withDayOfMonth(1).minusDays(1)};
            case "ALL_TIME" -> null;
            default -> throw new IllegalArgumentException("Invalid DURING: " + during);
        };
    }

    private static void error(final GoogleApiStandIn.Call call, final String type, final String trigger) throws IOException {
        final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><reportDownloadError><ApiError><type>"
                + type + "</type><trigger>" + trigger.replace("&", "&amp;").replace("<", "&lt;")
                + "</trigger><fieldPath></fieldPath></ApiError></reportDownloadError>";
        call.send(400, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
