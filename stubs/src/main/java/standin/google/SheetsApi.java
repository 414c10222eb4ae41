// Local stand-in for the Google Sheets v4 API host, part of GoogleApiStandIn, written for this project
// from the requests its Sheets transport sends through the Sheets client library; not any vendor's code.
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spreadsheets kept as JSON files of a folder: {@code <spreadsheetId>.json} holds
 * {@code {"title": "...", "sheets": [{"sheetId": 0, "title": "Sheet1", "values": [["a", "b"], ...]}]}}
 * (a spreadsheet is made by writing such a file; "sheetId" and "values" may be left out). Cells are
 * text; formulas are not calculated. Served: spreadsheets.get, spreadsheets.batchUpdate (addSheet),
 * spreadsheets.values.get, values.clear and values.batchUpdate (valueInputOption RAW or USER_ENTERED),
 * with ranges in A1 notation ("Sheet1", "'My sheet'!A1:C10", "Sheet1!A:B", "Sheet1!A2:C", "B3").
 */
final class SheetsApi {
    private static final Pattern CELL = Pattern.compile("([A-Za-z]*)(\\d*)");

    private final Path _root;

    SheetsApi(final Path root) {
        _root = root;
    }

    /**
     * A rectangle of one sheet; rows and columns from 0, the ends included (MAX_VALUE when open).
     */
    private static final class Area {
        JsonObject sheet;
        int row0, col0, row1 = Integer.MAX_VALUE, col1 = Integer.MAX_VALUE;
    }

    synchronized void handle(final GoogleApiStandIn.Call call) throws IOException {
        final String rest = call.path.substring("/v4/spreadsheets/".length());
        final int end = indexOfAny(rest, "/:");
        final String id = GoogleApiStandIn.decodePath(end >= 0 ? rest.substring(0, end) : rest);
        final String op = end >= 0 ? rest.substring(end) : "";
        final Path file = _root.resolve(id + ".json").normalize();
        if (id.isEmpty() || !file.getParent().equals(_root) || !Files.isRegularFile(file)) {
            call.error(404, "Requested entity was not found.");
            return;
        }
        final JsonObject book = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!book.has("sheets"))
            book.add("sheets", new JsonArray());

        // Only the spreadsheet id, title and sheet properties are returned, and query parameters
        // such as fields or includeGridData are ignored; the real spreadsheets.get also returns
        // fields like spreadsheetUrl and, with includeGridData, the cell data.
        if (call.method.equals("GET") && op.isEmpty())
            call.json(200, spreadsheet(id, book));
        else if (call.method.equals("POST") && op.equals(":batchUpdate"))
            batchUpdate(call, id, file, book);
        else if (call.method.equals("POST") && op.equals("/values:batchUpdate"))
            valuesBatchUpdate(call, id, file, book);
        else if (call.method.equals("POST") && op.startsWith("/values/") && op.endsWith(":clear")) {
            final String range = GoogleApiStandIn.decodePath(op.substring(8, op.length() - 6));
            final Area area = area(book, range);
            final List<List<String>> values = values(area.sheet);
            for (int r = area.row0; r < values.size() && r <= area.row1; r++)
                for (int c = area.col0; c < values.get(r).size() && c <= area.col1; c++)
                    values.get(r).set(c, "");
            store(area.sheet, values);
            save(file, book);
            final JsonObject answer = new JsonObject();
            answer.addProperty("spreadsheetId", id);
            answer.addProperty("clearedRange", a1(area, values));
            call.json(200, answer);
        } else if (call.method.equals("GET") && op.startsWith("/values/"))
            valuesGet(call, book, GoogleApiStandIn.decodePath(op.substring(8)));
        else
            call.error(404, "Not served: " + call.method + " " + call.path);
    }

    private static int indexOfAny(final String text, final String chars) {
        for (int i = 0; i < text.length(); i++)
            if (chars.indexOf(text.charAt(i)) >= 0)
                return i;
        return -1;
    }

    private static JsonObject spreadsheet(final String id, final JsonObject book) {
        final JsonArray sheets = new JsonArray();
        int index = 0;
        for (JsonElement element : book.getAsJsonArray("sheets")) {
            final JsonObject sheet = element.getAsJsonObject();
            final List<List<String>> values = values(sheet);
            final JsonObject grid = new JsonObject();
            grid.addProperty("rowCount", Math.max(1000, values.size()));
            grid.addProperty("columnCount", Math.max(26, values.stream().mapToInt(List::size).max().orElse(0)));
            final JsonObject props = new JsonObject();
            props.addProperty("sheetId", sheet.has("sheetId") ? sheet.get("sheetId").getAsInt() : index);
            props.addProperty("title", sheet.get("title").getAsString());
            props.addProperty("index", index++);
            props.addProperty("sheetType", "GRID");
            props.add("gridProperties", grid);
            final JsonObject item = new JsonObject();
            item.add("properties", props);
            sheets.add(item);
        }
        final JsonObject props = new JsonObject();
        props.addProperty("title", book.has("title") ? book.get("title").getAsString() : id);
        final JsonObject answer = new JsonObject();
        answer.addProperty("spreadsheetId", id);
        answer.add("properties", props);
        answer.add("sheets", sheets);
        return answer;
    }

    private void batchUpdate(final GoogleApiStandIn.Call call, final String id, final Path file, final JsonObject book)
            throws IOException {
        final JsonArray replies = new JsonArray();
        final JsonArray sheets = book.getAsJsonArray("sheets");
        for (JsonElement element : call.json().getAsJsonArray("requests")) {
            final JsonObject request = element.getAsJsonObject();
            // Any request kind other than addSheet gets a 400 here, while the real
            // spreadsheets.batchUpdate serves many kinds, such as deleteSheet or updateCells.
            if (!request.has("addSheet")) {
                call.error(400, "Only addSheet requests are served: " + request.keySet());
                return;
            }
            final JsonObject props = request.getAsJsonObject("addSheet").has("properties")
                    ? request.getAsJsonObject("addSheet").getAsJsonObject("properties") : new JsonObject();
            final String title = props.has("title") ? props.get("title").getAsString() : "Sheet" + (sheets.size() + 1);
            if (sheet(book, title) != null) {
                call.error(400, "Invalid requests[0].addSheet: A sheet with the name \"" + title
                        + "\" already exists. Please enter another name.");
                return;
            }
            int sheetId = 0;
            for (int i = 0; i < sheets.size(); i++) {
                final JsonObject other = sheets.get(i).getAsJsonObject();
                sheetId = Math.max(sheetId, (other.has("sheetId") ? other.get("sheetId").getAsInt() : i) + 1);
            }
            final JsonObject sheet = new JsonObject();
            sheet.addProperty("sheetId", sheetId);
            sheet.addProperty("title", title);
            sheet.add("values", new JsonArray());
            sheets.add(sheet);
            final JsonObject added = new JsonObject();
            added.add("properties", spreadsheet(id, book).getAsJsonArray("sheets").get(sheets.size() - 1)
                    .getAsJsonObject().get("properties"));
            final JsonObject reply = new JsonObject();
            reply.add("addSheet", added);
            replies.add(reply);
        }
        save(file, book);
        final JsonObject answer = new JsonObject();
        answer.addProperty("spreadsheetId", id);
        answer.add("replies", replies);
        call.json(200, answer);
    }

    private void valuesBatchUpdate(final GoogleApiStandIn.Call call, final String id, final Path file, final JsonObject book)
            throws IOException {
        final JsonObject request = call.json();
        final String option = request.has("valueInputOption") ? request.get("valueInputOption").getAsString() : "";
        if (!option.equals("RAW") && !option.equals("USER_ENTERED")) {
            call.error(400, "Invalid valueInputOption: INPUT_VALUE_OPTION_UNSPECIFIED");
            return;
        }
        final JsonArray responses = new JsonArray();
        int rows = 0, cols = 0, cells = 0;
        for (JsonElement element : request.getAsJsonArray("data")) {
            final JsonObject data = element.getAsJsonObject();
            final Area area = area(book, data.get("range").getAsString());
            final List<List<String>> values = values(area.sheet);
            int updatedRows = 0, updatedCols = 0, updatedCells = 0;
            final JsonArray in = data.has("values") ? data.getAsJsonArray("values") : new JsonArray();
            for (int r = 0; r < in.size() && area.row0 + r <= area.row1; r++) {
                final JsonArray row = in.get(r).getAsJsonArray();
                while (values.size() <= area.row0 + r)
                    values.add(new ArrayList<>());
                final List<String> target = values.get(area.row0 + r);
                for (int c = 0; c < row.size() && area.col0 + c <= area.col1; c++) {
                    if (row.get(c).isJsonNull())
                        continue;
                    while (target.size() <= area.col0 + c)
                        target.add("");
                    final String value = row.get(c).getAsString();
                    // Both valueInputOption values store the text unchanged, with booleans written
                    // as TRUE or FALSE, whereas the real API parses USER_ENTERED input as if typed
                    // into the editor, so numbers, dates and formulas become typed values there.
                    target.set(area.col0 + c, row.get(c).getAsJsonPrimitive().isBoolean() ? value.toUpperCase() : value);
                    updatedCells++;
                }
                updatedRows++;
                updatedCols = Math.max(updatedCols, row.size());
            }
            store(area.sheet, values);
            final Area written = new Area();
            written.sheet = area.sheet;
            written.row0 = area.row0;
            written.col0 = area.col0;
            written.row1 = area.row0 + Math.max(updatedRows, 1) - 1;
            written.col1 = area.col0 + Math.max(updatedCols, 1) - 1;
            final JsonObject response = new JsonObject();
            response.addProperty("spreadsheetId", id);
            response.addProperty("updatedRange", a1(written, values));
            response.addProperty("updatedRows", updatedRows);
            response.addProperty("updatedColumns", updatedCols);
            response.addProperty("updatedCells", updatedCells);
            responses.add(response);
            rows += updatedRows;
            cols = Math.max(cols, updatedCols);
            cells += updatedCells;
        }
        save(file, book);
        final JsonObject answer = new JsonObject();
        answer.addProperty("spreadsheetId", id);
        answer.addProperty("totalUpdatedRows", rows);
        answer.addProperty("totalUpdatedColumns", cols);
        answer.addProperty("totalUpdatedCells", cells);
        answer.addProperty("totalUpdatedSheets", responses.size());
        answer.add("responses", responses);
        call.json(200, answer);
    }

    /**
     * Query parameters such as majorDimension, valueRenderOption and dateTimeRenderOption are
     * ignored, and rows always come back as text, while the real values.get can return columns or
     * unformatted values when asked.
     */
    private void valuesGet(final GoogleApiStandIn.Call call, final JsonObject book, final String range) throws IOException {
        final Area area = area(book, range);
        final List<List<String>> values = values(area.sheet);
        final JsonArray rows = new JsonArray();
        for (int r = area.row0; r < values.size() && r <= area.row1; r++) {
            final JsonArray row = new JsonArray();
            final List<String> cells = values.get(r);
            int last = Math.min(cells.size() - 1, area.col1);
            while (last >= area.col0 && cells.get(last).isEmpty())
                last--;
            for (int c = area.col0; c <= last; c++)
                row.add(cells.get(c));
            rows.add(row);
        }
        while (rows.size() > 0 && rows.get(rows.size() - 1).getAsJsonArray().size() == 0)
            rows.remove(rows.size() - 1);
        final JsonObject answer = new JsonObject();
        answer.addProperty("range", a1(area, values));
        answer.addProperty("majorDimension", "ROWS");
        if (rows.size() > 0)
            answer.add("values", rows);
        call.json(200, answer);
    }

    private static JsonObject sheet(final JsonObject book, final String title) {
        for (JsonElement element : book.getAsJsonArray("sheets"))
            if (element.getAsJsonObject().get("title").getAsString().equals(title))
                return element.getAsJsonObject();
        return null;
    }

    /**
     * Reads an A1 range; a range without "!" is a sheet title when one has it, else cells of the
     * first sheet.
     */
    private static Area area(final JsonObject book, final String range) {
        final int bang = range.lastIndexOf('!');
        String title = bang >= 0 ? range.substring(0, bang) : range;
        String cells = bang >= 0 ? range.substring(bang + 1) : "";
        if (title.length() > 1 && title.startsWith("'") && title.endsWith("'"))
            title = title.substring(1, title.length() - 1).replace("''", "'");
        final Area area = new Area();
        area.sheet = sheet(book, title);
        if (area.sheet == null && bang < 0 && book.getAsJsonArray("sheets").size() > 0) {
            area.sheet = book.getAsJsonArray("sheets").get(0).getAsJsonObject();
            cells = range;
        }
        final String[] ends = cells.split(":", -1);
        final Matcher from = CELL.matcher(ends[0]);
        final Matcher to = CELL.matcher(ends[ends.length - 1]);
        if (area.sheet == null || ends.length > 2 || !from.matches() || !to.matches()
                || (!cells.isEmpty() && (ends[0].isEmpty() || ends[ends.length - 1].isEmpty())))
            throw new IllegalArgumentException("Unable to parse range: " + range);
        if (!cells.isEmpty()) {
            area.col0 = from.group(1).isEmpty() ? 0 : column(from.group(1));
            area.row0 = from.group(2).isEmpty() ? 0 : Integer.parseInt(from.group(2)) - 1;
            area.col1 = to.group(1).isEmpty() ? Integer.MAX_VALUE : column(to.group(1));
            area.row1 = to.group(2).isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(to.group(2)) - 1;
            if (area.row0 < 0 || area.row1 < area.row0 || area.col1 < area.col0)
                throw new IllegalArgumentException("Unable to parse range: " + range);
        }
        return area;
    }

    private static int column(final String letters) {
        int col = 0;
        for (char c : letters.toUpperCase().toCharArray())
            col = col * 26 + (c - 'A' + 1);
        return col - 1;
    }

    private static String letters(final int column) {
        final StringBuilder ret = new StringBuilder();
        for (int col = column + 1; col > 0; col = (col - 1) / 26)
            ret.insert(0, (char) ('A' + (col - 1) % 26));
        return ret.toString();
    }

    /**
     * @return the area in A1 notation, open ends closed at the size of the sheet's grid
     */
    private static String a1(final Area area, final List<List<String>> values) {
        final String title = area.sheet.get("title").getAsString();
        final int rows = Math.max(1000, values.size());
        final int cols = Math.max(26, values.stream().mapToInt(List::size).max().orElse(0));
        return (title.matches("[A-Za-z0-9_]+") ? title : "'" + title.replace("'", "''") + "'") + "!"
                + letters(area.col0) + (area.row0 + 1) + ":" + letters(Math.min(area.col1, cols - 1))
                + (Math.min(area.row1, rows - 1) + 1);
    }

    private static List<List<String>> values(final JsonObject sheet) {
        final List<List<String>> ret = new ArrayList<>();
        if (sheet.has("values"))
            for (JsonElement row : sheet.getAsJsonArray("values")) {
                final List<String> cells = new ArrayList<>();
                for (JsonElement cell : row.getAsJsonArray())
                    cells.add(cell.isJsonNull() ? "" : cell.getAsString());
                ret.add(cells);
            }
        return ret;
    }

    /**
     * Puts the cells back into the sheet, leaving out empty cells at the end of rows and empty rows
     * at the end.
     */
    private static void store(final JsonObject sheet, final List<List<String>> values) {
        final JsonArray rows = new JsonArray();
        for (List<String> cells : values) {
            int last = cells.size() - 1;
            while (last >= 0 && cells.get(last).isEmpty())
                last--;
            final JsonArray row = new JsonArray();
            for (int c = 0; c <= last; c++)
                row.add(cells.get(c));
            rows.add(row);
        }
        while (rows.size() > 0 && rows.get(rows.size() - 1).getAsJsonArray().size() == 0)
            rows.remove(rows.size() - 1);
        sheet.add("values", rows);
    }

    private static void save(final Path file, final JsonObject book) throws IOException {
        Files.writeString(file, GoogleApiStandIn.GSON.toJson(book), StandardCharsets.UTF_8);
    }
}
