package com.example.bank;

import org.junit.jupiter.api.Test;

class BedrockFormTest extends BankTestBase {

    @Test
    void depositAndWithdrawThroughForms() throws Exception {
        start();
        run("join bob bedrock", "eco bob 5000");
        assertHas(run("bob /bank"), "bob [フォーム] 🏦 銀行", "💴 所持金     5,000円", "[0] 💰 預金する / 所持金 5,000円 → 銀行へ", "[6] ❌ 閉じる");
        assertHas(run("bob form 0", "bob form 2"), "bob [フォーム] 💰 預金する", "1000.00円を預金しました。");
        assertHas(run("bob /bank", "bob form 0", "bob form 5"), "⚠ 残高不足（必要: 50,000円）");
        String out = run("bob form 8", "bob input abc", "bob input 9,000", "bob input 2,000");
        assertHas(out, "[入力] 金額を入力してください (例: 3000)", "⚠ 正しい数値を入力してください", "⚠ 所持金不足（所持: 4,000円）",
                "2000.00円を預金しました。");
        assertHas(run("bob /bank", "bob form 1", "bob form 7"), "3000.00円を引き出しました。");
        assertHas(run("bob /bank", "bob form 1", "bob form 8"), "💸 引き出し - 金額入力");
        assertHas(run("bob close", "bob close"), "引き出す金額を選択してください", "bob [フォーム] 🏦 銀行");
        assertHas(run("bob form 1", "bob form 9"), "bob [フォーム] 🏦 銀行");
    }

    @Test
    void transferThroughForms() throws Exception {
        start();
        run("join bob bedrock", "eco bob 1000", "bob /bank deposit 1000");
        assertHas(run("bob /bank", "bob form 2"), "現在オンラインのプレイヤーがいません。", "[0] ✏ 名前を手入力");
        assertHas(run("bob form 0", "bob input  ", "bob input carol", "bob form 0", "bob form 0"),
                "⚠ プレイヤー名を入力してください", "bob [フォーム] 📤 → carol", "📤 送金確認", "carol は口座を持っていません。");
        run("join alice", "alice /bank");
        assertHas(run("bob /bank", "bob form 2"), "[0] alice / 預金: 0円", "[1] ✏ 名前を手入力");
        String out = run("bob form 0", "bob form 6", "bob input 0", "bob input 250", "bob form 1", "bob form 6", "bob input 250", "bob form 0");
        assertHas(out, "📤 送金 - 金額入力", "⚠ 正しい数値を入力してください", "送金額: 250円", "bob [フォーム] 📤 → alice",
                "alice << [銀行] bob から 250.00円が振り込まれました。");
    }

    @Test
    void loanAndRepayThroughForms() throws Exception {
        start("loan.max-amount: 20000");
        run("join bob bedrock");
        assertHas(run("bob /bank", "bob form 3"), "🟡 ローンを組む", "[2] 10,000円 / 返済目安: 13,000円", "[3] 30,000円 / 上限超過");
        assertHas(run("bob form 3"), "⚠ 上限超過（最大: 20,000円）");
        assertHas(run("bob form 6", "bob input 20001", "bob input 5000"), "⚠ 上限超過（最大: 20,000円）", "5000.00円を借り入れました。");
        assertHas(run("bob /bank", "bob form 3"), "[3] 🔴 ローン返済 / 残債 5,000円", "🔴 ローン返済", "[0] 1,000円 / タップで返済", "[1] 5,000円 / タップで返済");
        assertHas(run("bob form 0"), "ローンを返済しました。");
        String out = run("bob /bank", "bob form 3", "bob form 5", "bob input 4001", "bob input 1500");
        assertHas(out,
                "⚠ 所持金不足（所持: 4,000円）", "ローンを返済しました。");
        out = run("bob /bank", "bob form 3", "bob form 4", "bob /bank bal");
        assertHas(out, "所持金: 0.00円");
        assertLacks(out, "<< [銀行] ローン残債");
        assertHas(run("bob /bank", "bob form 4"), "bob [画面] 取引履歴 1/1");
        assertHas(run("bob /bank", "bob form 5"), "bob [画面] 預金ランキング TOP10");
    }
}
