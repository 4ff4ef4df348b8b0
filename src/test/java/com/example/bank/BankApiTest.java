/*
 * Checks the plug-in's outward interfaces: placeholder expansion and the BankManager methods that
 * other code calls. Each test starts the server through BankTestBase, drives it with console
 * lines, then checks the printed text or the values returned by direct calls.
 */
package com.example.bank;

import com.example.bank.economy.BankManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BankApiTest extends BankTestBase {

    @Test
    void placeholders() throws Exception {
        // With zero repayment days the loan is due at once, so its status placeholder shows the
        // overdue text.
        start("loan.repayment-days: 0");
        run("join alice", "join bob", "eco alice 5000", "alice /bank deposit 1200", "alice /bank loan 300");
        // alice has 5000 cash, deposits 1200 leaving 3800, and borrows 300 for 4100 cash; the
        // total is 1200 + 4100 = 5300, and an unknown placeholder stays as typed.
        assertHas(run("papi alice %bank_balance%/%bank_loan%/%bank_loan_status%/%bank_vault%/%bank_total%/%bank_nope%"),
                "papi: 1200.00/300.00/延滞中/4100.00/5300.00/%bank_nope%");
        // The console is not a player, so both placeholders give 0.
        assertHas(run("papi console %bank_balance% %bank_loan_status%"), "papi: 0 0");
        assertHas(run("papi bob %bank_loan%/%bank_loan_status%"), "papi: 0.00/なし");
    }

    @Test
    void apiWorksOnTheLiveAccountsAndLoans() throws Exception {
        start();
        // bob opens the bank so that he has an account of his own.
        run("join alice", "join bob", "eco alice 100", "alice /bank deposit 100", "bob /bank");
        BankManager bank = BankPlugin.getInstance().getBankManager();
        UUID alice = uuid("alice");
        UUID bob = uuid("bob");
        assertTrue(bank.depositBank(alice, 400, "外部入金"));
        // carol never joined, so she has no account and the deposit is refused.
        assertFalse(bank.depositBank(uuid("carol"), 1, ""));
        // The bank balance is 100 + 400 = 500, so 501 is one too many.
        assertFalse(bank.withdrawBank(alice, 501, ""));
        assertTrue(bank.withdrawBank(alice, 200, "外部出金"));
        assertEquals(300, bank.getAccount(alice).orElseThrow().getBalance());

        // A player may hold only one loan, and 100001 is over the limit.
        assertTrue(bank.takeLoanSilent(bob, 2000));
        assertFalse(bank.takeLoanSilent(bob, 1));
        assertFalse(bank.takeLoanSilent(alice, 100001));
        // eco sets bob's cash to 500, which is less than the 1000 he then tries to repay.
        run("eco bob 500");
        assertFalse(bank.repayLoanSilent(bob, 1000));
        assertTrue(bank.repayLoanSilent(bob, 400));
        // 2000 borrowed minus 400 repaid.
        assertEquals(1600, bank.getLoanRemaining(bob));
        run("eco bob 5000");
        // The overpayment is capped at the 1600 still owed, so bob's cash is 5000 - 1600 = 3400.
        assertTrue(bank.repayLoanSilent(bob, 9999));
        assertEquals(0, bank.getLoanRemaining(bob));

        assertEquals("alice", bank.getTopAccounts(1).get(0).getPlayerName());
        assertHas(run("alice /bank history", "bob /bank balance"), "0: 引出 -200.00円 | 残高: 300.00円 | 外部出金", "所持金: 3400.00円");
    }
}
