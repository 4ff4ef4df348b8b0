/*
 * Runs each /bank subcommand from chat commands: its aliases, its refusals and the messages and
 * screens it opens. Amounts follow from eco setting a player's cash and from each step in turn, so
 * each check depends on the lines run before it.
 */
package com.example.bank;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BankCommandTest extends BankTestBase {

    @Test
    void openTheBank() throws Exception {
        start();
        // The number before each colon is the screen slot that holds the tile.
        assertHas(run("join alice", "eco alice 2500", "alice /bank"),
                "alice [画面] 🏦 銀行", "1: 所持金 | 2,500円", "3: 預金残高 | 0円", "5: ローンなし", "7: 合計資産 | 2,500円",
                "19: ▼ 預金する", "20: ▲ 引き出す", "22: → 送金する", "24: 💰 ローンを借りる", "28: 取引履歴", "31: 預金ランキング");
    }

    @Test
    void deposit() throws Exception {
        start();
        run("join alice", "eco alice 5000");
        // A deposit made by command prints its result and then opens the deposit screen.
        assertHas(run("alice /bank 預金 1000"), "1000.00円を預金しました。預金残高: 1000.00円", "alice [画面] 預金金額を選択");
        // Exactly one transaction row exists, showing the amount and the balance after it.
        assertEquals(List.of("DEPOSIT|1000.0|1000.0"), rows("SELECT type, amount, balance_after FROM transactions"));
        assertHas(run("alice /bank dep"), "alice [画面] 預金金額を選択");
        assertHas(run("alice /bank deposit 12x"), "数値を入力してください。");
        // After depositing 1000 of 5000, the cash left is 4000.
        assertHas(run("alice /bank deposit 9000"), "所持金が足りません。必要: 9000円 所持: 4000円");
        // A negative amount gets only the general error message.
        assertHas(run("alice /bank deposit -5"), "エラーが発生しました。");
    }

    @Test
    void withdraw() throws Exception {
        start();
        run("join alice", "eco alice 1000", "alice /bank deposit 800");
        // 800 deposited minus 300 leaves 500.
        assertHas(run("alice /bank wd 300"), "300.00円を引き出しました。預金残高: 500.00円", "alice [画面] 引き出し金額を選択");
        assertHas(run("alice /bank withdraw"), "alice [画面] 引き出し金額を選択");
        assertHas(run("alice /bank 引出 501"), "預金残高が足りません。");
        // NaN parses as a double, so it reaches the bank and is refused with the general error.
        assertHas(run("alice /bank withdraw NaN"), "エラーが発生しました。");
        // Cash is 1000 - 800 + 300 = 500.
        assertHas(run("alice /bank balance"), "所持金: 500.00円", "預金残高: 500.00円");
    }

    @Test
    void transfer() throws Exception {
        start();
        run("join alice", "join bob", "eco alice 1000", "alice /bank deposit 1000", "bob /bank");
        String out = run("alice /bank transfer bob 300");
        assertHas(out, "alice << [銀行] bob に 300.00円を送金しました。", "bob << [銀行] alice から 300.00円が振り込まれました。");
        assertHas(run("bob /bank bal"), "預金残高: 300.00円");
        assertHas(run("alice /bank send bob"), "使い方: /bank transfer <プレイヤー名> <金額>");
        assertHas(run("alice /bank 送金 carol 100"), "carol は口座を持っていません。");
        // alice has 700 left after sending 300, so 701 is too much.
        assertHas(run("alice /bank transfer bob 701"), "預金残高が足りません。");
        // NaN gets past parsing and fails as a transfer.
        assertHas(run("alice /bank transfer bob NaN"), "送金に失敗しました。");
        assertHas(run("perm alice bank.transfer false", "alice /bank transfer bob 1"), "権限がありません。");
        assertHas(run("alice /bank bal"), "預金残高: 700.00円");
    }

    @Test
    void transferTakesTheFeeFromTheSentAmountAndKeepsTheLimit() throws Exception {
        start("transfer.fee-percent: 10", "transfer.max-amount: 500");
        run("join alice", "join bob", "eco alice 1000", "alice /bank deposit 1000", "bob /bank");
        assertHas(run("alice /bank transfer bob 501"), "送金上限を超えています。");
        // The 10 percent fee comes out of the 500 sent, so bob gets 450 and alice pays the full
        // 500.
        assertHas(run("alice /bank transfer bob 500"), "alice から 450.00円が振り込まれました。");
        assertHas(run("alice /bank bal", "bob /bank bal"), "alice << [銀行] 預金残高: 500.00円", "bob << [銀行] 預金残高: 450.00円");
    }

    @Test
    void takeALoan() throws Exception {
        start();
        run("join alice");
        // The 30-day estimate is 10000 + 10000 × 1% × 30 = 13000.
        assertHas(run("alice /bank loan"), "alice [画面] ローン申請", "12: 10,000G | 日利: 1.0% | 30日後の返済目安: 13000円");
        assertHas(run("alice /bank ローン 3000"), "3000.00円を借り入れました。返済期限: ", "alice [画面] 🏦 銀行");
        assertHas(run("alice /bank balance"), "所持金: 3000.00円", "ローン残債: 3000.00円");
        assertHas(run("alice /bank loan 100"), "すでにローンがあります。");
        assertHas(run("perm alice bank.loan false", "alice /bank loan 100"), "権限がありません。");
    }

    @Test
    void loanRefusalsForLimitAndDepositRatio() throws Exception {
        // With 4000 deposited and a ratio of 0.5, 8000 passes and 8001 fails.
        start("loan.deposit-ratio-required: 0.5");
        run("join alice", "eco alice 5000", "alice /bank deposit 4000");
        assertHas(run("alice /bank loan 100001"), "借入上限を超えています。");
        // NaN and zero are both refused with the limit message.
        assertHas(run("alice /bank loan NaN"), "借入上限を超えています。");
        assertHas(run("alice /bank loan 0"), "借入上限を超えています。");
        assertHas(run("alice /bank loan 8001"), "審査に通りませんでした（預金不足）。");
        assertHas(run("alice /bank loan 8000"), "8000.00円を借り入れました。");
    }

    @Test
    void repayCapsAtTheDebtAndEndsThePaidLoan() throws Exception {
        start();
        run("join alice", "alice /bank loan 3000");
        // repay without an amount opens the repayment screen.
        assertHas(run("alice /bank repay"), "alice [画面] ローン返済", "4: 現在のローン | 借入額: 3000.00円 | 残債: 3000.00円");
        assertHas(run("alice /bank 返済 1000"), "ローンを返済しました。");
        assertHas(run("alice /bank balance"), "所持金: 2000.00円", "ローン残債: 2000.00円");
        // eco sets the cash to 1500, short of the 2000 asked.
        assertHas(run("eco alice 1500", "alice /bank repay 2000"), "所持金が足りません。必要: 2000円 所持: 1500円");
        // 99999 is capped at the 2000 owed, leaving 5000 - 2000 = 3000 cash.
        run("eco alice 5000", "alice /bank repay 99999");
        String out = run("alice /bank balance");
        assertHas(out, "所持金: 3000.00円");
        assertLacks(out, "ローン残債");
        // The paid loan's row stays, with status REPAID and nothing remaining.
        assertEquals(List.of("REPAID|0.0"), rows("SELECT status, remaining FROM loans"));
        // Without any loan, an amount is refused, while a bare repay opens the main screen.
        assertHas(run("alice /bank repay 10"), "ローンが見つかりません。");
        assertHas(run("alice /bank repay"), "alice [画面] 🏦 銀行");
    }

    @Test
    void historyNewestFirst() throws Exception {
        start();
        run("join alice", "eco alice 1000", "alice /bank deposit 100", "alice /bank withdraw 40");
        // The newest entry takes slot 0.
        assertHas(run("alice /bank 履歴"), "alice [画面] 取引履歴 1/1", "0: 引出 -40.00円 | 残高: 60.00円", "1: 預金 +100.00円 | 残高: 100.00円",
                "45: ← 戻る", "49: 更新");
    }

    @Test
    void balance() throws Exception {
        start();
        String out = run("join alice", "eco alice 700", "alice /bank 残高");
        assertHas(out, "所持金: 700.00円", "預金残高: 0.00円");
        assertLacks(out, "ローン残債");
        assertHas(run("alice /bank loan 500", "alice /bank bal"), "ローン残債: 500.00円");
    }

    @Test
    void rankingMarksThePlayersOwnLine() throws Exception {
        start();
        run("join alice", "join bob", "eco alice 100", "eco bob 900", "alice /bank deposit 100", "bob /bank deposit 900");
        // The newline after bob's line proves that only alice's own line carries the marker.
        assertHas(run("alice /bank ランキング"), "alice [画面] 預金ランキング TOP10",
                "10: 🥇 bob | 預金残高: 900.00円\n", "11: 🥈 alice | 預金残高: 100.00円 | ← あなた", "49: ← 戻る");
    }

    @Test
    void refusalsAndFallbacks() throws Exception {
        start();
        assertHas(run("console /bank"), "console << プレイヤーのみ使用可能です。");
        assertHas(run("join alice", "perm alice bank.use false", "alice /bank deposit 10"), "alice << [銀行] 権限がありません。");
        // An unknown subcommand opens the main screen.
        assertHas(run("join bob bedrock", "bob /bank what"), "bob [画面] 🏦 銀行");
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        run("join alice");
        assertHas(run("alice tab /bank "), "alice tab: deposit, withdraw, transfer, loan, repay, history, balance, ranking");
        // Matching ignores case, and the newline shows that repay is the only match.
        assertHas(run("alice tab /bank RE"), "alice tab: repay\n");
        // Nothing is offered after a subcommand.
        assertHas(run("alice tab /bank deposit "), "alice tab: \n");
    }
}
