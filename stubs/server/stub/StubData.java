// Stand-in for the app's server, written for this project: reads the stand-in's data folder
// (CSV tables, properties, material and e-lecture files) and turns it into the server's answers.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The data folder:
 * config.properties (basic_auth_user, basic_auth_password, android_build, chunked_downloads),
 * accounts.csv, devices.csv (devices already activated when the server starts), languages.csv
 * (mid, code and the manual and e-lecture versions), material/CODE/*.csv (one table of the
 * material_list each, named by its key) with material/CODE/files/ (the material zip),
 * e-lecture/CODE/e_lecture.csv with e-lecture/CODE/files/ (the e-lecture zip).
 * CSV files have a header row of column names, each optionally typed as name:int or
 * name:double (otherwise a string); lines starting with # are comments.
 */
class StubData {

    private final File dir;

    StubData(File dir) {
        this.dir = dir;
    }

    //==================================== Accounts ====================================//

    boolean basicCredentialsMatch(String authorization) {
        Properties config = config();
        String expected = config.getProperty("basic_auth_user") + ":" + config.getProperty("basic_auth_password");
        if (authorization == null || !authorization.startsWith("Basic ")) return false;
        try {
            byte[] sent = Base64.getMimeDecoder().decode(authorization.substring(6).trim());
            return expected.equals(new String(sent, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The accounts.csv row of username (password, active 1/0, device_limit), or null. */
    Map<String, String> account(String username) {
        for (Map<String, String> account : records(new File(dir, "accounts.csv"))) {
            if (account.get("username").equals(username)) return account;
        }
        return null;
    }

    List<Map<String, String>> devices() {
        return records(new File(dir, "devices.csv"));
    }

    //==================================== Materials ====================================//

    boolean hasLanguage(String code) {
        return language(code) != null;
    }

    /** version.php: the app's build and, per language, the versions and zip sizes. */
    String versionJson() {
        StringBuilder versions = new StringBuilder("[");
        for (Map<String, String> language : records(new File(dir, "languages.csv"))) {
            String code = language.get("code");
            if (versions.length() > 1) versions.append(',');
            versions.append("{\"mid\":").append(Integer.parseInt(language.get("mid")))
                    .append(",\"code\":").append(quote(code))
                    .append(",\"manual\":").append(quote(language.get("manual")))
                    .append(",\"manual_file_size\":").append(quote(sizeText(zip(code, 1).length)))
                    .append(",\"e_lecture\":").append(quote(language.get("e_lecture")))
                    .append(",\"e_lecture_file_size\":").append(quote(sizeText(zip(code, 2).length)))
                    .append('}');
        }
        versions.append(']');
        int build = Integer.parseInt(config().getProperty("android_build").trim());
        return "{\"app_config\":{\"android_build\":" + build + "},\"material_version\":" + versions + "}";
    }

    /** Every table of material/CODE as one object keyed by file name. */
    String materialListJson(String code) {
        File[] tables = new File(dir, "material/" + code).listFiles((d, name) -> name.endsWith(".csv"));
        StringBuilder json = new StringBuilder("{");
        if (tables != null) {
            Arrays.sort(tables);
            for (File table : tables) {
                if (json.length() > 1) json.append(',');
                json.append(quote(table.getName().replace(".csv", ""))).append(':').append(tableJson(table));
            }
        }
        return json.append('}').toString();
    }

    String eLectureListJson(String code) {
        return tableJson(new File(dir, "e-lecture/" + code + "/e_lecture.csv"));
    }

    /**
     * The zip of one language's files, type 1 material, 2 e-lecture. Each folder has its own entry
     * before its files (the app's UnzipUtil creates folders only from such entries).
     */
    byte[] zip(String code, int type) {
        File root = new File(dir, (type == 2 ? "e-lecture/" : "material/") + code + "/files");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, root, "");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            ZipEntry entry = new ZipEntry(prefix + file.getName() + (file.isDirectory() ? "/" : ""));
            entry.setTimeLocal(LocalDateTime.of(2024, 1, 1, 0, 0));
            zip.putNextEntry(entry);
            if (file.isFile()) zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
            if (file.isDirectory()) addToZip(zip, file, entry.getName());
        }
    }

    String sizeText(long bytes) {
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024d);
        return String.format(Locale.US, "%.2f MB", bytes / 1024d / 1024d);
    }

    //==================================== Files ====================================//

    private Map<String, String> language(String code) {
        for (Map<String, String> language : records(new File(dir, "languages.csv"))) {
            if (language.get("code").equals(code)) return language;
        }
        return null;
    }

    /** config chunked_downloads: true sends the zips chunked, with no length. */
    boolean chunkedDownloads() {
        return Boolean.parseBoolean(config().getProperty("chunked_downloads", "false").trim());
    }

    private Properties config() {
        Properties config = new Properties();
        try (Reader in = Files.newBufferedReader(new File(dir, "config.properties").toPath())) {
            config.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    /** The rows of a CSV file keyed by column name (types dropped). */
    private List<Map<String, String>> records(File csv) {
        List<List<String>> rows = readCsv(csv);
        List<Map<String, String>> records = new ArrayList<>();
        for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
            Map<String, String> record = new LinkedHashMap<>();
            for (int i = 0; i < rows.get(0).size(); i++) {
                record.put(rows.get(0).get(i).split(":")[0], i < row.size() ? row.get(i) : "");
            }
            records.add(record);
        }
        return records;
    }

    /** A CSV table as a JSON array of objects, numbers written as numbers for typed columns. */
    private String tableJson(File csv) {
        List<List<String>> rows = readCsv(csv);
        StringBuilder json = new StringBuilder("[");
        for (int r = 1; r < rows.size(); r++) {
            if (r > 1) json.append(',');
            json.append('{');
            for (int i = 0; i < rows.get(0).size(); i++) {
                String[] column = rows.get(0).get(i).split(":");
                String value = i < rows.get(r).size() ? rows.get(r).get(i) : "";
                if (i > 0) json.append(',');
                json.append(quote(column[0])).append(':');
                if (column.length > 1 && column[1].equals("int")) json.append(Long.parseLong(value.trim()));
                else if (column.length > 1 && column[1].equals("double")) json.append(Double.parseDouble(value.trim()));
                else json.append(quote(value));
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    /** Comma separated, "quoted" fields may hold commas, quotes ("") and line breaks. */
    private static List<List<String>> readCsv(File csv) {
        List<List<String>> rows = new ArrayList<>();
        if (!csv.exists()) return rows;
        String text;
        try (InputStream in = new FileInputStream(csv)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false, rowStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (rowStart && !quoted && (c == '#' || c == '\n')) {
                // a comment or blank line
                while (i < text.length() && text.charAt(i) != '\n') i++;
                continue;
            }
            rowStart = false;
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
                rowStart = true;
            } else {
                field.append(c);
            }
        }
        if (!rowStart) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    //==================================== JSON ====================================//

    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') json.append('\\').append(c);
            else if (c == '\n') json.append("\\n");
            else if (c == '\r') json.append("\\r");
            else if (c == '\t') json.append("\\t");
            // Non-ASCII is escaped too: the app reads some answers in the JVM's default charset
            else if (c < 0x20 || c > 0x7e) json.append(String.format("\\u%04x", (int) c));
            else json.append(c);
        }
        return json.append('"').toString();
    }

    /** Reads JSON into Map, List, String, Double, Boolean or null. */
    static class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object read() {
            Object value = value();
            skipSpace();
            if (pos != text.length()) throw error();
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) throw error();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) return object;
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    object.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) return array;
                do {
                    array.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return array;
            }
            if (c == '"') return string();
            if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (text.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            while (pos < text.length() && "+-.eE0123456789".indexOf(text.charAt(pos)) >= 0) pos++;
            if (start == pos) throw error();
            return Double.parseDouble(text.substring(start, pos));
        }

        private String string() {
            expect('"');
            StringBuilder s = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    if (e == 'u') {
                        s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    } else {
                        s.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    s.append(c);
                }
            }
            expect('"');
            return s.toString();
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad JSON at " + pos);
        }
    }
}
