/*
 * Drives the chest screens through clicks on slot numbers and amounts typed in chat, checking
 * where each tile leads and what it changes. The transfer flow goes from a player list to an
 * amount screen to a confirm screen, and the chosen account is kept by UUID rather than by name.
 */
package com.example.bank;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BankScreenTest extends BankTestBase {

    @Test
    void everyTileRoutesAndNoItemLeaves() throws Exception {
        start();
        run("join alice", "join bob", "eco alice 3000", "bob /bank", "alice /bank");
        // Slot 19 opens the deposit screen and slot 12 deposits 1000; with 2000 cash left, the
        // 5000 tile is marked short.
        assertHas(run("alice click 19", "alice click 12"), "alice [画面] 預金金額を選択", "1000.00円を預金しました。", "13: 5000円 | 所持金不足");
        // Slot 27 goes back, 20 opens the withdraw screen and 22 takes out the 1000.
        assertHas(run("alice click 27", "alice click 20", "alice click 22"), "alice [画面] 🏦 銀行", "alice [画面] 引き出し金額を選択",
                "1000.00円を引き出しました。預金残高: 0.00円");
        assertHas(run("alice click 27", "alice click 24", "alice click 10"), "alice [画面] ローン申請", "1000.00円を借り入れました。");
        assertHas(run("alice click 24", "alice click 22"), "alice [画面] ローン返済", "ローンを返済しました。");
        assertHas(run("alice click 28", "alice click 45", "alice click 31", "alice click 49"),
                "alice [画面] 取引履歴 1/1", "alice [画面] 預金ランキング TOP10");
        run("alice /bank deposit 500", "alice click 27");
        // Slot 22 lists the targets, 0 picks bob, 10 picks 100 and 11 confirms.
        String out = run("alice click 22", "alice click 0", "alice click 10", "alice click 11");
        assertHas(out, "alice [画面] 送金先を選択 1/1", "0: bob | オンライン", "alice [画面] 送金額を選択: bob",
                "alice [画面] 送金確認", "13: 送金内容 | 送金先: bob | 送金額: 100.00円", "bob に 100.00円を送金しました。");
        out = run("alice click 7", "alice click 60 shift", "alice /bank balance");
        // 500 deposited minus the 100 sent leaves 400.
        assertHas(out, "預金残高: 400.00円");
        // No printed line may contain " took ", so none of these clicks moved an item.
        assertLacks(out, " took ");
    }

    @Test
    void theConfirmedTransferReachesTheChosenAccountAfterANameChange() throws Exception {
        start();
        run("join alice", "join carol", "eco alice 500", "carol /bank", "alice /bank deposit 500");
        // The name is changed in the file while the server is down, so the restarted plug-in reads
        // the new name.
        server.stop();
        // carol's account keeps the name she had when she opened it.
        rows("UPDATE accounts SET name = 'caroline' WHERE name = 'carol'");
        start();
        String out = run("join alice", "alice /bank", "alice click 22", "alice click 0", "alice click 10", "alice click 11");
        assertHas(out, "送金額を選択: caroline", "caroline に 100.00円を送金しました。");
        // The money reaches the same UUID despite the new name.
        assertEquals(100.0, bank().getBalance(uuid("carol")));
    }

    @Test
    void historyAndPlayerListPageThrough() throws Exception {
        start();
        run("join alice", "alice /bank");
        // Fifty deposits of 0 to 49; with 45 entries per page, page 1 shows 49 down to 5 and page
        // 2 shows 4 down to 0.
        for (int i = 0; i < 50; i++) bank().depositBank(uuid("alice"), i, "n" + i);
        // The player list holds 36 per page, so p00 to p35 fill page 1 and p36 to p39 fill page 2.
        for (int i = 0; i < 40; i++) run(String.format("join p%02d", i), String.format("p%02d /bank", i));
        String out = run("alice /bank history");
        assertHas(out, "取引履歴 1/2", "0: 預金 +49.00円", "44: 預金 +5.00円", "51: 次ページ ▶");
        assertLacks(out, "47: ◀");
        out = run("alice click 51");
        assertHas(out, "取引履歴 2/2", "0: 預金 +4.00円", "4: 預金 +0.00円", "47: ◀ 前ページ");
        assertLacks(out, "51: 次ページ");
        // Slot 51 on the last page has no button; 47 then returns to page 1.
        assertHas(run("alice click 51", "alice click 47"), "取引履歴 1/2");

        assertHas(run("alice /bank", "alice click 22"), "送金先を選択 1/2", "35: p35");
        assertHas(run("alice click 51"), "送金先を選択 2/2", "3: p39");
        assertHas(run("alice click 0"), "送金額を選択: p36");
        // Going back from the amount screen returns to the page it came from.
        assertHas(run("alice click 45"), "送金先を選択 2/2");
    }

    @Test
    void amountsTypedInChat() throws Exception {
        start();
        run("join alice", "join bob", "eco alice 5000", "bob /bank", "alice /bank");
        // Slot 26 asks for the amount in chat, and that chat line is never shown as a message.
        String out = run("alice click 19", "alice click 26", "alice chat 250");
        assertHas(out, "預金する金額をチャットに入力", "250.00円を預金しました。");
        assertLacks(out, "<alice> 250");
        assertHas(run("alice click 27", "alice click 20", "alice click 26", "alice chat 50"), "50.00円を引き出しました。");
        assertHas(run("alice click 27", "alice click 24", "alice click 13", "alice chat 1000"), "1000.00円を借り入れました。");
        assertHas(run("alice click 24", "alice click 26", "alice chat 400"), "ローンを返済しました。");
        assertHas(run("alice /bank balance"), "ローン残債: 600.00円");
        assertHas(run("alice click 22", "alice click 0", "alice click 26", "alice chat 150"), "送金額をチャットに入力", "送金額: 150.00円");

        out = run("alice /bank deposit", "alice click 26", "alice chat abc", "alice chat 70");
        assertHas(out, "数値を入力してください。", "70.00円を預金しました。");
        assertLacks(out, "<alice> abc");
        assertLacks(out, "<alice> 70");
        // cancel ends the waiting, so the later 300 is sent as ordinary chat.
        out = run("alice /bank deposit", "alice click 26", "alice chat cancel", "alice chat 300");
        assertHas(out, "入力をキャンセルしました。", "<alice> 300");
        assertLacks(out, "300.00円を預金");
    }
}
