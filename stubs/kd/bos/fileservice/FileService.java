package kd.bos.fileservice;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import kd.bos.db.DB;

/** Stand-in for the platform's FileService: files kept in the database (t_file_store) under a path /<tenant>/<uuid>/<name>, which is their URL. */
public class FileService {
    private static volatile boolean ready;

    private FileService() {
    }

    /** A stored file. */
    public static final class StoredFile {
        public final String name;
        public final String contentType;
        public final byte[] data;

        StoredFile(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static void prepare() {
        if (!ready) {
            DB.withConnection(conn -> {
                try (PreparedStatement ps = conn.prepareStatement("CREATE TABLE IF NOT EXISTS t_file_store "
                        + "(fpath VARCHAR(500) PRIMARY KEY, fname VARCHAR(255), ftype VARCHAR(255), fdata BLOB)")) {
                    return ps.execute();
                }
            });
            ready = true;
        }
    }

    /** Stores the file and returns its path. */
    public static String upload(String tenant, String name, String contentType, byte[] data) {
        prepare();
        String fileName = name == null ? "file" : name.replaceAll(".*[/\\\\]", "");
        String path = "/" + tenant + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
        DB.withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO t_file_store (fpath, fname, ftype, fdata) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, path);
                ps.setString(2, fileName);
                ps.setString(3, contentType);
                ps.setBytes(4, data);
                return ps.executeUpdate();
            }
        });
        return path;
    }

    /** The file at the path, or null. */
    public static StoredFile download(String path) {
        prepare();
        return DB.withConnection(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT fname, ftype, fdata FROM t_file_store WHERE fpath = ?")) {
                ps.setString(1, path);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new StoredFile(rs.getString(1), rs.getString(2), rs.getBytes(3)) : null;
                }
            }
        });
    }
}
