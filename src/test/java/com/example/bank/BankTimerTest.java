/*
 * Advances server time with wait lines to fire deposit interest, daily loan interest, overdue
 * penalties and forced collection, then checks the messages and table rows. Settings shorten the
 * intervals and due dates so that each event falls inside a short wait.
 */
package com.example.bank;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BankTimerTest extends BankTestBase {

    @Test
    void depositInterestKeepsTheMinimumBalanceAndTheCap() throws Exception {
        // One-hour cycles and a cap of 30 per cycle.
        start("interest.interval-hours: 1", "interest.max-interest-per-cycle: 30");
        run("join alice", "join bob", "join carol", "eco alice 10000", "eco bob 99", "eco carol 1000",
                "alice /bank deposit 10000", "bob /bank deposit 99", "carol /bank deposit 1000");
        // 72000 server ticks is one hour at 20 ticks a second, one interest cycle here.
        String out = run("wait 72000");
        // alice's interest is capped at 30, carol gets 5 on her 1000, and bob's 99 earns nothing,
        // although three accounts are counted.
        assertHas(out, "alice << [銀行] 利子 30.00円が付与されました。預金残高: 10030.00円",
                "carol << [銀行] 利子 5.00円が付与されました。預金残高: 1005.00円", "[Interest] 利子付与完了: 3口座");
        assertLacks(out, "bob << ");
        assertEquals(List.of("30.0|10030.0|利子付与", "5.0|1005.0|利子付与"),
                rows("SELECT amount, balance_after, note FROM transactions WHERE type = 'INTEREST' ORDER BY id"));
    }

    @Test
    void simpleInterestIsPaidOnTheBalanceLessEarlierInterest() throws Exception {
        start("interest.interval-hours: 1", "interest.type: simple");
        run("join alice", "eco alice 10000", "alice /bank deposit 10000", "wait 72000");
        // The first cycle pays 50 on 10000; the second also pays 50, on 10050 less the earlier 50,
        // giving 10100.
        assertHas(run("wait 72000"), "alice << [銀行] 利子 50.00円が付与されました。預金残高: 10100.00円");
    }

    @Test
    void loanInterestIsAddedDailyOnThePrincipal() throws Exception {
        start();
        run("join alice", "alice /bank loan 10000", "alice /bank repay 5000", "wait 72000");
        // The interest is 1% of the 10000 principal, not of the 5000 left, so 5000 + 100 = 5100.
        assertHas(run("alice /bank balance"), "ローン残債: 5100.00円");
        assertEquals(List.of("100.0"), rows("SELECT amount FROM transactions WHERE type = 'LOAN_INTEREST'"));
    }

    @Test
    void overdueLoansArePenalisedThenCollectedFromCash() throws Exception {
        start("loan.repayment-days: 0", "loan.max-late-days: 1");
        // alice keeps only 2000 cash after depositing 8000; bob holds 20000 cash.
        run("join alice", "join bob", "alice /bank loan 10000", "bob /bank loan 10000", "alice /bank deposit 8000", "eco bob 20000");
        assertHas(run("wait 72000"), "alice << [銀行] ローンの返済期限を過ぎています！", "bob << [銀行] ローンの返済期限を過ぎています！");
        // After the first wait the debt has grown from 10000 to 10150.
        assertHas(run("alice /bank balance"), "ローン残債: 10150.00円");

        String out = run("wait 1728000");
        // alice's 2000 cash is all taken, while bob pays the full 10150.
        assertHas(out, "ローン延滞により 2000.00G が強制徴収されました。", "ローン延滞により 10150.00G が強制徴収されました。",
                "WARNING: [Loan] 強制徴収: alice 2000.00円");
        // Both principals are equal, so status DESC puts alice's OVERDUE row first; her 10150 -
        // 2000 leaves 8150.
        assertEquals(List.of("8150.0|OVERDUE|2", "0.0|FORCED_COLLECTED|2"), rows("SELECT remaining, status, late_days FROM loans ORDER BY principal, status DESC"));
        out = run("wait 1728000", "alice /bank balance", "alice /bank loan 100", "bob /bank balance");
        // alice's debt stays at 8150 and still blocks a new loan; bob's cash is 20000 - 10150 =
        // 9850.
        assertHas(out, "所持金: 0.00円", "ローン残債: 8150.00円", "すでにローンがあります。", "所持金: 9850.00円");
        // Only alice's balance shows a debt line, so bob's collected loan no longer counts.
        assertEquals(1, out.split("ローン残債").length - 1);
    }
}
