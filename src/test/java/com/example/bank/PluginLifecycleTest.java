package com.example.bank;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PluginLifecycleTest extends BankTestBase {

    @Test
    void startRegistersCommandListenerPlaceholdersAndForms() throws Exception {
        start();
        assertHas(run(), "口座: 0件 / ローン: 0件", "Floodgate 検出", "PlaceholderAPI 拡張を登録しました", "BankPlugin が有効化されました");
        assertHas(run("join alice", "alice /bank"), "alice [画面] 🏦 銀行");
        assertHas(run("join bob bedrock", "bob /bank"), "bob [フォーム] 🏦 銀行");
    }

    @Test
    void withoutVaultTheCommandIsOffAndTheOthersAreNotNeeded() throws Exception {
        startWithout(Set.of("Vault"));
        assertHas(run(), "Vault が見つかりません。プラグインを無効化します。", "データ保存完了");
        assertHas(run("join alice", "alice /bank"), "plugin is disabled");

        startWithout(Set.of("floodgate", "PlaceholderAPI"));
        String out = run("join bob bedrock", "bob /bank");
        assertLacks(out, "PlaceholderAPI 拡張");
        assertHas(out, "bob [画面] 🏦 銀行");
    }

    @Test
    void restartBringsBackBalancesLoansAndHistory() throws Exception {
        start();
        run("join alice", "eco alice 5000", "alice /bank deposit 1200", "alice /bank loan 3000");
        // Saved by onDisable alone: the stop comes before any tick runs the async save.
        bank().depositBank(uuid("alice"), 300, "");
        server.stop();
        assertEquals(List.of("alice|1500.0"), rows("SELECT name, balance FROM accounts"));
        assertEquals(List.of("3000.0|3000.0|ACTIVE"), rows("SELECT principal, remaining, status FROM loans"));

        start();
        assertHas(run(), "口座: 1件 / ローン: 1件");
        String out = run("join alice", "alice /bank balance", "alice /bank history");
        assertHas(out, "預金残高: 1500.00円", "ローン残債: 3000.00円", "0: 借入 +3000.00円", "1: 預金 +1200.00円");
    }

    @Test
    void aDatabaseThatCannotOpenIsLoggedAndTheBankStillAnswers() throws Exception {
        Files.createDirectories(dir.resolve("plugins/BankPlugin/bank.db"));
        start();
        assertHas(run(), "[DB] 初期化に失敗しました", "口座: 0件");
        assertHas(run("join alice", "alice /bank history"), "取引履歴がありません");
    }
}
