/*
 * Keeps accounts, loans and transaction history in a SQLite file and turns each public operation
 * into one SQL statement. Every public method goes through update or list, which bind their
 * parameters in order through prepare and pass the work to call. call runs it against the single
 * conn field under this object's lock, and any SQLException or RuntimeException ends in a warning
 * and the caller's fallback. initialize must run before anything else, because it opens conn and
 * creates the three tables; until then each call hits a null connection and returns its fallback.
 */
package com.example.bank.data;

import com.example.bank.BankPlugin;
import com.example.bank.model.BankAccount;
import com.example.bank.model.BankLoan;
import com.example.bank.model.BankTransaction;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SQLite storage in the plug-in's data folder: accounts, one loan row per player, and the
 * transaction history. Called from the main thread and from async tasks, so every call holds the
 * one connection in turn. A failing call is logged and returns a value its caller can go on with.
 */
public class BankDatabase {

    /**
     * Query is the work call runs with the shared connection; Row turns the current result row
     * into one object and is applied by list to each row in turn.
     */
    private interface Query<T>  { T run(Connection c) throws SQLException; }
    private interface Row<T>    { T read(ResultSet rs) throws SQLException; }

    private final BankPlugin plugin;
    /**
     * Assigned only by initialize; it stays null if the file cannot be opened, and every later
     * call then fails inside call and yields its fallback.
     */
    private Connection conn;

    public BankDatabase(BankPlugin plugin) { this.plugin = plugin; }

    public void initialize() {
        // The lambda assigns the field instead of using c, because c is the old, still null,
        // connection when initialize first runs.
        call("初期化", null, c -> {
            File dir = plugin.getDataFolder();
            // The data folder may not exist on first start; the result is ignored, so a real
            // failure surfaces as getConnection failing.
            dir.mkdirs();
            conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "bank.db").getPath());
            try (Statement st = conn.createStatement()) {
                // IF NOT EXISTS keeps the existing rows on every later start.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS accounts (uuid TEXT PRIMARY KEY, name TEXT NOT NULL,"
                        + " balance REAL NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
                // The uuid key allows at most one loan row per player, of any status.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS loans (uuid TEXT PRIMARY KEY, principal REAL NOT NULL,"
                        + " remaining REAL NOT NULL, interest_rate REAL NOT NULL, taken_at INTEGER NOT NULL,"
                        + " due_at INTEGER NOT NULL, late_days INTEGER NOT NULL, status TEXT NOT NULL)");
                // The autoincrement id gives the write order that getTransactions sorts on for
                // newest first.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS transactions (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " uuid TEXT NOT NULL, type TEXT NOT NULL, amount REAL NOT NULL, balance_after REAL NOT NULL,"
                        + " note TEXT NOT NULL, timestamp INTEGER NOT NULL)");
            }
            return null;
        });
    }

    public void close() {
        // The field still points at the closed connection afterwards, so any later call fails and
        // is logged.
        call("切断", null, c -> { c.close(); return null; });
    }

    public void saveAccount(BankAccount a) {
        // No column names are given, so the values must follow the table's column order: uuid,
        // name, balance, created_at, updated_at; an existing uuid row is replaced.
        update("口座の保存", "INSERT OR REPLACE INTO accounts VALUES (?, ?, ?, ?, ?)",
                a.getPlayerUuid().toString(), a.getPlayerName(), a.getBalance(), a.getCreatedAt(), a.getUpdatedAt());
    }

    /** Replaces the player's one loan row, so a repaid loan's row makes room for the next. */
    public void saveLoan(BankLoan l) {
        // Status is stored by enum name and read back with valueOf, so the stored text must stay a
        // Status name.
        update("ローンの保存", "INSERT OR REPLACE INTO loans VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                l.getPlayerUuid().toString(), l.getPrincipal(), l.getRemaining(), l.getInterestRate(),
                l.getTakenAt(), l.getDueAt(), l.getLateDays(), l.getStatus().name());
    }

    public void addTransaction(UUID uuid, BankTransaction.Type type, double amount, double balanceAfter, String note) {
        // The note column is NOT NULL, hence the empty string for null; the time is taken here at
        // write time, not passed in.
        update("取引の記録", "INSERT INTO transactions (uuid, type, amount, balance_after, note, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                uuid.toString(), type.name(), amount, balanceAfter, note == null ? "" : note, System.currentTimeMillis());
    }

    public List<BankAccount> getAllAccounts() {
        // No ORDER BY, so the rows come in whatever order SQLite returns.
        return list("口座の読み込み", BankDatabase::account, "SELECT * FROM accounts");
    }

    public List<BankAccount> getTopAccounts(int n) {
        // n is bound into LIMIT; accounts with equal balances come in an order SQLite chooses.
        return list("ランキングの読み込み", BankDatabase::account, "SELECT * FROM accounts ORDER BY balance DESC LIMIT ?", n);
    }

    /** The loans still owed: ACTIVE, or OVERDUE after a forced collection that fell short. */
    public List<BankLoan> getAllActiveLoans() {
        // A status text that is not a Status name makes valueOf throw, which call catches, so the
        // whole list comes back empty rather than missing one row.
        return list("ローンの読み込み", rs -> new BankLoan(UUID.fromString(rs.getString("uuid")),
                        rs.getDouble("principal"), rs.getDouble("remaining"), rs.getDouble("interest_rate"),
                        rs.getLong("taken_at"), rs.getLong("due_at"), rs.getInt("late_days"),
                        BankLoan.Status.valueOf(rs.getString("status"))),
                "SELECT * FROM loans WHERE status IN (?, ?)", BankLoan.Status.ACTIVE.name(), BankLoan.Status.OVERDUE.name());
    }

    /** Newest first. */
    public List<BankTransaction> getTransactions(UUID uuid, int limit) {
        // An unknown type name empties the whole result in the same way; limit is bound into
        // LIMIT.
        return list("取引履歴の読み込み", rs -> new BankTransaction(BankTransaction.Type.valueOf(rs.getString("type")),
                        rs.getDouble("amount"), rs.getDouble("balance_after"), rs.getString("note"), rs.getLong("timestamp")),
                "SELECT * FROM transactions WHERE uuid = ? ORDER BY id DESC LIMIT ?", uuid.toString(), limit);
    }

    /**
     * Shared by getAllAccounts and getTopAccounts; columns are read by name, so the table's column
     * order does not matter here.
     */
    private static BankAccount account(ResultSet rs) throws SQLException {
        return new BankAccount(UUID.fromString(rs.getString("uuid")), rs.getString("name"),
                rs.getDouble("balance"), rs.getLong("created_at"), rs.getLong("updated_at"));
    }

    /**
     * what labels the warning; nothing is returned, so a failed write shows only in the log.
     */
    private void update(String what, String sql, Object... params) {
        call(what, null, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) { ps.executeUpdate(); }
            return null;
        });
    }

    /**
     * On failure the caller gets an immutable empty list, and rows read before the failure are
     * lost; on success the list is a mutable ArrayList.
     */
    private <T> List<T> list(String what, Row<T> row, String sql, Object... params) {
        return call(what, List.of(), c -> {
            List<T> out = new ArrayList<>();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(row.read(rs));
            }
            return out;
        });
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameters are numbered from 1; each boxed String, Double, Long or Integer is bound
        // by setObject.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /**
     * The lock is held for the whole query, including the reading of every row, and because
     * RuntimeException is caught too no caller ever sees an exception; updates pass null as their
     * fallback.
     */
    private synchronized <T> T call(String what, T fallback, Query<T> query) {
        try {
            return query.run(conn);
        } catch (SQLException | RuntimeException e) {
            plugin.getLogger().warning("[DB] " + what + "に失敗しました: " + e.getMessage());
            return fallback;
        }
    }
}
