/*
 * Starts the plug-in on a fresh server in a temporary folder for each test, with config.yml lines
 * replaced as asked, and captures all printed output. Tests call start, then run console lines,
 * then check the returned text or read the database file; the server is stopped after each test.
 */
package com.example.bank;

import com.example.bank.economy.BankManager;
import com.example.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the plug-in on the stand-in server as README's start does, and drives it with console lines. */
abstract class BankTestBase {

    /**
     * JUnit gives each test a new empty folder, so no database or config carries over between
     * tests.
     */
    @TempDir Path dir;
    StandInServer server;
    /**
     * Collects everything the server prints; run empties it after each read.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Each setting, such as "loan.repayment-days: 0", replaces that line of the jar's config.yml. */
    void start(String... settings) throws Exception { startWithout(Set.of(), settings); }

    void startWithout(Set<String> without, String... settings) throws Exception {
        Path config = dir.resolve("plugins/BankPlugin/config.yml");
        // With no settings, no config.yml is written beforehand.
        if (settings.length > 0) {
            // The built config in target/classes is used, so the project must have been built
            // first.
            String text = Files.readString(Path.of("target/classes/config.yml"));
            for (String s : settings) {
                String[] kv = s.split(": ", 2);
                String[] key = kv[0].split("\\.");
                // For "loan.repayment-days: 0" this finds "\nloan:", then lazily the first "\n
                // repayment-days: " after it, and replaces the rest of that line with 0; only
                // two-level keys with a two-space indent are matched, and a key that is not found
                // leaves the text unchanged.
                text = text.replaceFirst("(?s)(\n" + key[0] + ":.*?\n  " + key[1] + ": )[^\n]*", "$1" + kv[1]);
            }
            Files.createDirectories(config.getParent());
            Files.writeString(config, text);
        }
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8), without);
        server.start(Path.of("target/classes"));
    }

    /** Runs console lines and returns what the server printed since the last call. */
    String run(String... lines) {
        for (String line : lines) server.execute(line);
        String text = output.toString(StandardCharsets.UTF_8);
        // Resetting here makes each run return only the new output.
        output.reset();
        return text;
    }

    static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), "missing \"" + part + "\" in:\n" + text);
    }

    static void assertLacks(String text, String part) {
        assertFalse(text.contains(part), "unexpected \"" + part + "\" in:\n" + text);
    }

    BankManager bank()        { return BankPlugin.getInstance().getBankManager(); }
    /**
     * Looks the name up as an offline player, so it also works for names that never joined.
     */
    UUID uuid(String name)    { return Bukkit.getOfflinePlayer(name).getUniqueId(); }

    /** Each row of a query on the plug-in's database file, its columns joined by "|"; none for an update. */
    List<String> rows(String sql) throws Exception {
        // A separate connection to the same file, opened and closed on each call.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/BankPlugin/bank.db"));
             Statement st = c.createStatement()) {
            List<String> out = new ArrayList<>();
            // execute returns false for an update, which then yields no rows.
            ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
            while (rs != null && rs.next()) {
                StringJoiner row = new StringJoiner("|");
                // Columns are numbered from 1; a REAL comes back as text such as "1000.0".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                out.add(row.toString());
            }
            return out;
        }
    }

    @AfterEach
    void stopServer() {
        // server stays null if start failed before creating it.
        if (server != null) server.stop();
    }
}
