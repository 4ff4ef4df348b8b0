/*
 * Drives a Bedrock bank menu through Floodgate forms: a main menu that leads to deposit, withdraw,
 * transfer, loan and repay flows. Each form reads balances when it is built, and those snapshots
 * are what its handlers check against. Bad input re-sends the same form with a warning line.
 * Closing a sub-form usually returns to its parent or to the main menu. Any action that moves
 * money or opens an inventory screen is handed to the plugin's bank GUI through runSync, so the
 * actual work runs as a scheduled server task rather than inside the form callback.
 */
package com.example.bank.gui;

import com.example.bank.BankPlugin;
import com.example.bank.model.BankAccount;
import com.example.bank.model.BankLoan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Holds only the plugin reference; every form and its handlers are built fresh per call, so
 * per-player state lives only in the lambdas' captured locals and in the plugin's managers.
 */
public class BedrockBankForm {

    private final BankPlugin plugin;

    public BedrockBankForm(BankPlugin plugin) { this.plugin = plugin; }

    /**
     * Currency suffix appended after every displayed amount.
     */
    private String cur()    { return plugin.currency(); }
    /**
     * Formats with locale grouping and no decimals, rounding half-up, so 1234.56 becomes "1,235"
     * in a comma-grouping locale; shown values can differ slightly from the exact doubles used in
     * checks.
     */
    private String fi(double v) { return String.format("%,.0f", v); }

    /**
     * Sends the form over the Floodgate connection found by the player's UUID.
     */
    private void send(Player p, Form f) {
        FloodgateApi.getInstance().getPlayer(p.getUniqueId()).sendForm(f);
    }

    /**
     * Schedules r as a Bukkit task on the main server thread for a later tick instead of running
     * it inside the form response callback.
     */
    private void runSync(Player p, Runnable r) {
        plugin.getServer().getScheduler().runTask(plugin, r);
    }

    // ── メインメニュー ────────────────────────────────────────────
    public void sendMain(Player player) {
        // getOrCreateAccount guarantees an account exists before its balance is shown, so a first
        // visit still gets a zero balance rather than a missing account.
        BankAccount     acc  = plugin.getBankManager().getOrCreateAccount(player);
        // This Optional is captured once and decides three things: the content's debt line, the
        // fourth button's label, and where that button leads.
        Optional<BankLoan> loan = plugin.getBankManager().getLoan(player.getUniqueId());
        double vault = plugin.getVaultEconomy().getBalance(player);
        double bal   = acc.getBalance();

        String content =
                "━━━━━━━━━━━━━━━\n" +
                "💴 所持金     " + fi(vault) + cur() + "\n" +
                "🏦 預金残高   " + fi(bal)   + cur() + "\n" +
                (loan.isPresent() ? "⚠ ローン残債 " + fi(loan.get().getRemaining()) + cur() + "\n" : "") +
                "━━━━━━━━━━━━━━━";

        // Button order fixes the ids used by the switch below: 0 deposit, 1 withdraw, 2 transfer,
        // 3 loan or repay, 4 history, 5 ranking, 6 close.
        SimpleForm form = SimpleForm.builder()
                .title("🏦 銀行")
                .content(content)
                .button("💰 預金する\n所持金 " + fi(vault) + cur() + " → 銀行へ")
                .button("💸 引き出す\n預金 " + fi(bal) + cur() + " → 所持金へ")
                .button("📤 送金する\nオンラインプレイヤーから選択")
                .button(loan.isPresent()
                        ? "🔴 ローン返済\n残債 " + fi(loan.get().getRemaining()) + cur()
                        : "🟡 ローンを組む\n最大 " + fi(plugin.getBankManager().getMaxLoanAmount()) + cur())
                .button("📋 取引履歴\n入出金の記録を確認")
                .button("🏆 預金ランキング\nサーバーの順位を確認")
                .button("❌ 閉じる")
                .validResultHandler((f, r) -> {
                    // Id 6 (close) and any unexpected id match no case, so nothing happens, the
                    // same as closing the form.
                    switch (r.clickedButtonId()) {
                        case 0 -> sendDepositPreset(player, null);
                        case 1 -> sendWithdrawPreset(player, null);
                        case 2 -> sendTransferPlayerList(player);
                        // Uses the loan state seen when the menu was built; sendRepayPreset
                        // fetches the loan again and falls back to this menu if it is gone.
                        case 3 -> {
                            if (loan.isPresent()) sendRepayPreset(player, null);
                            else                  sendLoanPreset(player, null);
                        }
                        // History starts at page 0; both views are opened through the bank GUI on
                        // the main thread.
                        case 4 -> runSync(player, () -> plugin.getBankGUI().openHistory(player, 0));
                        case 5 -> runSync(player, () -> plugin.getBankGUI().openRanking(player));
                    }
                })
                .closedOrInvalidResultHandler(() -> {})
                .build();
        send(player, form);
    }

    // ── 預金 ─────────────────────────────────────────────────────
    private void sendDepositPreset(Player player, String err) {
        double vault = plugin.getVaultEconomy().getBalance(player);
        // Preset buttons take ids 0 to 6 in this order, then id 7 is "all", id 8 is manual input
        // and id 9 is back; the handler relies on this layout via ps.length.
        long[] ps = {100, 500, 1000, 5000, 10000, 50000, 100000};

        SimpleForm.Builder b = SimpleForm.builder()
                .title("💰 預金する")
                .content((err != null ? "⚠ " + err + "\n\n" : "") + "所持金: " + fi(vault) + cur() + "\n預金する金額を選択してください");
        for (long p : ps) {
            // Unaffordable presets are only greyed with the §7 colour code and stay clickable,
            // which is why the handler checks the balance again.
            b.button(vault >= p ? fi(p) + cur() + "\nタップで預金" : "§7" + fi(p) + cur() + "\n§7残高不足");
        }
        b.button("💯 全額  " + fi(vault) + cur() + "\n所持金をすべて預ける");
        b.button("✏ 金額を手入力\n任意の金額を入力");
        b.button("← 戻る");
        // Branches on the button index: a preset below ps.length, then the "all" button, then
        // manual input; anything past those returns to the main menu.
        b.validResultHandler((f, r) -> {
            int id = r.clickedButtonId();
            if (id < ps.length) {
                // Re-sends this form with the required amount in the warning instead of attempting
                // the deposit.
                if (vault < ps[id]) { sendDepositPreset(player, "残高不足（必要: " + fi(ps[id]) + cur() + "）"); return; }
                runSync(player, () -> plugin.getBankGUI().doDeposit(player, ps[id]));
            } else if (id == ps.length) {
                // Deposits the wallet amount captured when the form was built, not a fresh balance
                // read.
                runSync(player, () -> plugin.getBankGUI().doDeposit(player, vault));
            } else if (id == ps.length + 1) {
                sendDepositCustom(player, null);
            } else {
                sendMain(player);
            }
        }).closedOrInvalidResultHandler(() -> sendMain(player));
        send(player, b.build());
    }

    /**
     * Free-amount deposit form; err, when non-null, is shown above the wallet balance.
     */
    private void sendDepositCustom(Player player, String err) {
        double vault = plugin.getVaultEconomy().getBalance(player);
        send(player, CustomForm.builder()
                .title("💰 預金 - 金額入力")
                .label((err != null ? "⚠ " + err + "\n\n" : "") + "所持金: " + fi(vault) + cur())
                .input("金額を入力してください", "例: 3000")
                .validResultHandler((f, r) -> {
                    try {
                        // Index 1 is the input because the label is component 0; commas are
                        // stripped so "3,000" parses as 3000.
                        double amt = Double.parseDouble(r.asInput(1).trim().replace(",", ""));
                        // parseDouble accepts "NaN", "Infinity" and negatives, so these are pushed
                        // into the same invalid-number path as unparsable text; zero is rejected
                        // too.
                        if (amt <= 0 || !Double.isFinite(amt)) throw new NumberFormatException();
                        // Compared against the wallet snapshot from build time; e.g. wallet 2,000
                        // and input 2,500 re-sends this form with the shortage message.
                        if (amt > vault) { sendDepositCustom(player, "所持金不足（所持: " + fi(vault) + cur() + "）"); return; }
                        runSync(player, () -> plugin.getBankGUI().doDeposit(player, amt));
                    } catch (NumberFormatException e) { sendDepositCustom(player, "正しい数値を入力してください"); }
                })
                .closedOrInvalidResultHandler(() -> sendDepositPreset(player, null))
                .build());
    }

    // ── 引き出し ─────────────────────────────────────────────────
    private void sendWithdrawPreset(Player player, String err) {
        // The withdraw flow reads the bank balance by UUID, where the deposit flow reads the Vault
        // wallet.
        double bal = plugin.getBankManager().getBalance(player.getUniqueId());
        long[] ps = {100, 500, 1000, 5000, 10000, 50000, 100000};

        SimpleForm.Builder b = SimpleForm.builder()
                .title("💸 引き出す")
                .content((err != null ? "⚠ " + err + "\n\n" : "") + "預金残高: " + fi(bal) + cur() + "\n引き出す金額を選択してください");
        for (long p : ps) {
            // Presets above the bank balance are greyed but still clickable, mirroring the deposit
            // form.
            b.button(bal >= p ? fi(p) + cur() + "\nタップで引き出し" : "§7" + fi(p) + cur() + "\n§7残高不足");
        }
        b.button("💯 全額  " + fi(bal) + cur() + "\n預金をすべて引き出す");
        b.button("✏ 金額を手入力");
        b.button("← 戻る");
        b.validResultHandler((f, r) -> {
            int id = r.clickedButtonId();
            if (id < ps.length) {
                // Re-checks the preset against the bank snapshot and re-sends with the needed
                // amount on shortage.
                if (bal < ps[id]) { sendWithdrawPreset(player, "残高不足（必要: " + fi(ps[id]) + cur() + "）"); return; }
                runSync(player, () -> plugin.getBankGUI().doWithdraw(player, ps[id]));
            } else if (id == ps.length) {
                // "All" withdraws the balance captured at build time.
                runSync(player, () -> plugin.getBankGUI().doWithdraw(player, bal));
            } else if (id == ps.length + 1) {
                sendWithdrawCustom(player, null);
            } else {
                sendMain(player);
            }
        }).closedOrInvalidResultHandler(() -> sendMain(player));
        send(player, b.build());
    }

    private void sendWithdrawCustom(Player player, String err) {
        double bal = plugin.getBankManager().getBalance(player.getUniqueId());
        send(player, CustomForm.builder()
                .title("💸 引き出し - 金額入力")
                .label((err != null ? "⚠ " + err + "\n\n" : "") + "預金残高: " + fi(bal) + cur())
                .input("金額を入力してください", "例: 3000")
                .validResultHandler((f, r) -> {
                    try {
                        // Same parsing rules as the deposit input: component 1, commas removed,
                        // trimmed.
                        double amt = Double.parseDouble(r.asInput(1).trim().replace(",", ""));
                        if (amt <= 0 || !Double.isFinite(amt)) throw new NumberFormatException();
                        // Upper bound is the bank snapshot, e.g. balance 800 and input 1000
                        // re-sends this form with the balance shown.
                        if (amt > bal) { sendWithdrawCustom(player, "残高不足（預金: " + fi(bal) + cur() + "）"); return; }
                        runSync(player, () -> plugin.getBankGUI().doWithdraw(player, amt));
                    } catch (NumberFormatException e) { sendWithdrawCustom(player, "正しい数値を入力してください"); }
                })
                .closedOrInvalidResultHandler(() -> sendWithdrawPreset(player, null))
                .build());
    }

    // ── 送金 ─────────────────────────────────────────────────────
    private void sendTransferPlayerList(Player player) {
        // Excludes the sender; the generic map narrows the wildcard collection to List<Player>.
        // The list is fixed at build time, so button indexes keep pointing at the same players
        // even if others join or leave before the reply.
        List<Player> online = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !p.getUniqueId().equals(player.getUniqueId()))
                .<Player>map(p -> p).toList();

        // With no one else online, a two-button modal offers manual name entry (button id 0) or
        // going back.
        if (online.isEmpty()) {
            send(player, ModalForm.builder()
                    .title("📤 送金する")
                    .content("現在オンラインのプレイヤーがいません。\n名前を手入力して送金できます。")
                    .button1("✏ 名前を手入力").button2("← 戻る")
                    .validResultHandler((f, r) -> {
                        if (r.clickedButtonId() == 0) sendTransferNameInput(player, null);
                        else sendMain(player);
                    })
                    .closedOrInvalidResultHandler(() -> sendMain(player))
                    .build());
            return;
        }

        // Combined wallet and bank total is shown here for information only; amount checks happen
        // in the amount form.
        double myTotal = plugin.getVaultEconomy().getBalance(player)
                + plugin.getBankManager().getBalance(player.getUniqueId());

        SimpleForm.Builder b = SimpleForm.builder()
                .title("📤 送金先を選択")
                .content("あなたの合計資金: " + fi(myTotal) + cur() + "\n送金先をタップしてください");
        for (Player p : online) {
            // Each recipient button shows that player's bank balance, read per player while
            // building the list.
            double pBal = plugin.getBankManager().getBalance(p.getUniqueId());
            b.button(p.getName() + "\n預金: " + fi(pBal) + cur());
        }
        b.button("✏ 名前を手入力\nオフラインプレイヤーへ送金");
        b.button("← 戻る");
        b.validResultHandler((f, r) -> {
            int id = r.clickedButtonId();
            // Player buttons come first, e.g. with 3 players ids 0 to 2 pick a player, 3 is manual
            // entry and 4 is back.
            if (id < online.size()) {
                sendTransferAmountPreset(player, online.get(id).getName(), null);
            } else if (id == online.size()) {
                sendTransferNameInput(player, null);
            } else {
                sendMain(player);
            }
        }).closedOrInvalidResultHandler(() -> sendMain(player));
        send(player, b.build());
    }

    private void sendTransferNameInput(Player player, String err) {
        send(player, CustomForm.builder()
                .title("📤 送金 - プレイヤー名入力")
                .label((err != null ? "⚠ " + err + "\n\n" : "") + "送金先のプレイヤー名を入力してください")
                .input("プレイヤー名", "例: Steve")
                .validResultHandler((f, r) -> {
                    // The name is only trimmed and checked for emptiness; whether such a player
                    // exists is left to doTransfer.
                    String name = r.asInput(1).trim();
                    if (name.isEmpty()) { sendTransferNameInput(player, "プレイヤー名を入力してください"); return; }
                    sendTransferAmountPreset(player, name, null);
                })
                .closedOrInvalidResultHandler(() -> sendTransferPlayerList(player))
                .build());
    }

    private void sendTransferAmountPreset(Player player, String targetName, String err) {
        double vault = plugin.getVaultEconomy().getBalance(player);
        double bal   = plugin.getBankManager().getBalance(player.getUniqueId());
        double total = vault + bal;
        // Six transfer presets with no "all" button, so ids 0 to 5 are presets, 6 is manual input
        // and 7 goes back to the player list.
        long[] ps = {100, 500, 1000, 5000, 10000, 50000};

        SimpleForm.Builder b = SimpleForm.builder()
                .title("📤 → " + targetName)
                .content((err != null ? "⚠ " + err + "\n\n" : "") +
                         "送金先: " + targetName +
                         "\nあなたの所持金: " + fi(vault) + cur() +
                         "\nあなたの預金:   " + fi(bal)   + cur() +
                         "\n\n送金金額を選択してください");
        for (long p : ps) {
            // Affordability is judged against wallet plus bank, e.g. wallet 300 and bank 400
            // enable the 100 and 500 presets only.
            b.button(total >= p ? fi(p) + cur() + "\nタップで送金" : "§7" + fi(p) + cur() + "\n§7残高不足");
        }
        b.button("✏ 金額を手入力");
        b.button("← 戻る");
        b.validResultHandler((f, r) -> {
            int id = r.clickedButtonId();
            if (id < ps.length) {
                // A preset goes to the confirmation modal rather than straight to the transfer;
                // shortage re-sends this form with a warning.
                if (total < ps[id]) { sendTransferAmountPreset(player, targetName, "残高不足（必要: " + fi(ps[id]) + cur() + "）"); return; }
                sendTransferConfirm(player, targetName, ps[id]);
            } else if (id == ps.length) {
                sendTransferCustom(player, targetName, null);
            } else {
                sendTransferPlayerList(player);
            }
        }).closedOrInvalidResultHandler(() -> sendTransferPlayerList(player));
        send(player, b.build());
    }

    private void sendTransferCustom(Player player, String targetName, String err) {
        double vault = plugin.getVaultEconomy().getBalance(player);
        double bal   = plugin.getBankManager().getBalance(player.getUniqueId());
        send(player, CustomForm.builder()
                .title("📤 送金 - 金額入力")
                .label((err != null ? "⚠ " + err + "\n\n" : "") +
                       "送金先: " + targetName +
                       "\n所持金: " + fi(vault) + cur() +
                       "\n預金: "   + fi(bal)   + cur())
                .input("金額を入力してください", "例: 3000")
                .validResultHandler((f, r) -> {
                    try {
                        // Same number parsing as the other inputs; the amount is not compared with
                        // any balance here, so only positive finite values are enforced before
                        // confirmation.
                        double amt = Double.parseDouble(r.asInput(1).trim().replace(",", ""));
                        if (amt <= 0 || !Double.isFinite(amt)) throw new NumberFormatException();
                        sendTransferConfirm(player, targetName, amt);
                    } catch (NumberFormatException e) {
                        sendTransferCustom(player, targetName, "正しい数値を入力してください");
                    }
                })
                .closedOrInvalidResultHandler(() -> sendTransferAmountPreset(player, targetName, null))
                .build());
    }

    /**
     * Re-reads both balances so the confirmation shows current values; the amount itself is passed
     * through unchanged.
     */
    private void sendTransferConfirm(Player player, String targetName, double amount) {
        double vault = plugin.getVaultEconomy().getBalance(player);
        double bal   = plugin.getBankManager().getBalance(player.getUniqueId());
        send(player, ModalForm.builder()
                .title("📤 送金確認")
                .content("━━━━━━━━━━━━━━━\n" +
                         "送金先: " + targetName + "\n" +
                         "送金額: " + fi(amount) + cur() + "\n" +
                         "━━━━━━━━━━━━━━━\n" +
                         "あなたの所持金: " + fi(vault) + cur() + "\n" +
                         "あなたの預金:   " + fi(bal)   + cur() + "\n\n" +
                         "この内容で送金しますか？")
                .button1("✅ 送金する").button2("❌ キャンセル")
                .validResultHandler((f, r) -> {
                    // Only the first button performs the transfer; the second returns to amount
                    // selection, while closing the modal goes to the main menu.
                    if (r.clickedButtonId() == 0) {
                        runSync(player, () -> plugin.getBankGUI().doTransfer(player, targetName, amount));
                    } else {
                        sendTransferAmountPreset(player, targetName, null);
                    }
                })
                .closedOrInvalidResultHandler(() -> sendMain(player))
                .build());
    }

    // ── ローン ───────────────────────────────────────────────────
    private void sendLoanPreset(Player player, String err) {
        // Limit, daily rate (percent) and term come from the bank manager each time the form is
        // built.
        double max  = plugin.getBankManager().getMaxLoanAmount();
        double rate = plugin.getBankManager().getLoanInterestRate();
        int days = plugin.getBankManager().getRepaymentDays();
        long[] ps = {1000, 5000, 10000, 30000, 50000, 100000};

        SimpleForm.Builder b = SimpleForm.builder()
                .title("🟡 ローンを組む")
                .content((err != null ? "⚠ " + err + "\n\n" : "") +
                         "最大借入: " + fi(max) + cur() +
                         "  日利: " + rate + "%\n" +
                         "返済期限: " + days + "日以内\n\n借入金額を選択してください");
        for (long p : ps) {
            // Simple-interest estimate for the full term: p × (1 + rate/100 × days); e.g. 10,000
            // at 0.5% for 7 days gives 10,000 × 1.035 = 10,350.
            double repay = p * (1.0 + rate / 100.0 * days);
            // Presets above the loan limit are greyed with an over-limit label but remain
            // clickable.
            b.button(p <= max ? fi(p) + cur() + "\n返済目安: " + fi(repay) + cur()
                              : "§7" + fi(p) + cur() + "\n§7上限超過");
        }
        b.button("✏ 金額を手入力");
        b.button("← 戻る");
        b.validResultHandler((f, r) -> {
            int id = r.clickedButtonId();
            if (id < ps.length) {
                // Re-checks the preset against the limit and re-sends this form with the maximum
                // shown if exceeded.
                if (ps[id] > max) { sendLoanPreset(player, "上限超過（最大: " + fi(max) + cur() + "）"); return; }
                runSync(player, () -> plugin.getBankGUI().doLoan(player, ps[id]));
            } else if (id == ps.length) {
                sendLoanCustom(player, null);
            } else {
                sendMain(player);
            }
        }).closedOrInvalidResultHandler(() -> sendMain(player));
        send(player, b.build());
    }

    private void sendLoanCustom(Player player, String err) {
        double max = plugin.getBankManager().getMaxLoanAmount();
        send(player, CustomForm.builder()
                .title("🟡 ローン - 金額入力")
                .label((err != null ? "⚠ " + err + "\n\n" : "") + "最大借入額: " + fi(max) + cur())
                .input("借入金額を入力してください", "例: 10000")
                .validResultHandler((f, r) -> {
                    try {
                        // Same parsing as the other amount inputs; the result must be positive,
                        // finite and within the limit.
                        double amt = Double.parseDouble(r.asInput(1).trim().replace(",", ""));
                        if (amt <= 0 || !Double.isFinite(amt)) throw new NumberFormatException();
                        // e.g. limit 50,000 and input 60,000 re-sends this form with the maximum
                        // in the warning.
                        if (amt > max) { sendLoanCustom(player, "上限超過（最大: " + fi(max) + cur() + "）"); return; }
                        runSync(player, () -> plugin.getBankGUI().doLoan(player, amt));
                    } catch (NumberFormatException e) { sendLoanCustom(player, "正しい数値を入力してください"); }
                })
                .closedOrInvalidResultHandler(() -> sendLoanPreset(player, null))
                .build());
    }

    // ── ローン返済 ───────────────────────────────────────────────
    private void sendRepayPreset(Player player, String err) {
        // The loan is fetched again here, so if it no longer exists the player is returned to the
        // main menu instead of seeing a repay form.
        Optional<BankLoan> loanOpt = plugin.getBankManager().getLoan(player.getUniqueId());
        if (loanOpt.isEmpty()) { sendMain(player); return; }
        BankLoan loan   = loanOpt.get();
        double vault    = plugin.getVaultEconomy().getBalance(player);
        double remain   = loan.getRemaining();
        // getDueAt is treated as epoch milliseconds and formatted as month/day in the JVM's
        // default time zone.
        String due      = new SimpleDateFormat("MM/dd").format(new Date(loan.getDueAt()));
        long[] ps = {1000, 5000, 10000, 50000};

        SimpleForm.Builder b = SimpleForm.builder()
                .title("🔴 ローン返済")
                .content((err != null ? "⚠ " + err + "\n\n" : "") +
                         "残債: " + fi(remain) + cur() + "  期限: " + due + "\n" +
                         "所持金: " + fi(vault) + cur() + "\n\n返済金額を選択してください");
        for (long p : ps) {
            // A preset is active only when the wallet covers it and it does not exceed the debt;
            // the greyed label names the wallet shortage first when both fail.
            b.button(vault >= p && p <= remain ? fi(p) + cur() + "\nタップで返済"
                     : "§7" + fi(p) + cur() + "\n§7" + (vault < p ? "所持金不足" : "返済額超過"));
        }
        // "All" pays the smaller of wallet and debt, e.g. wallet 3,000 against debt 8,000 pays
        // 3,000, leaving 5,000.
        b.button("💯 全額返済\n" + fi(Math.min(vault, remain)) + cur());
        b.button("✏ 金額を手入力");
        b.button("← 戻る");
        b.validResultHandler((f, r) -> {
            int id = r.clickedButtonId();
            if (id < ps.length) {
                // A preset the wallet snapshot cannot cover re-sends this form with the wallet
                // amount; otherwise the preset is passed to doRepay.
                if (vault < ps[id]) { sendRepayPreset(player, "所持金不足（所持: " + fi(vault) + cur() + "）"); return; }
                runSync(player, () -> plugin.getBankGUI().doRepay(player, ps[id]));
            } else if (id == ps.length) {
                // Uses the same min(vault, remain) value that the "all" button displayed.
                runSync(player, () -> plugin.getBankGUI().doRepay(player, Math.min(vault, remain)));
            } else if (id == ps.length + 1) {
                sendRepayCustom(player, null);
            } else {
                sendMain(player);
            }
        }).closedOrInvalidResultHandler(() -> sendMain(player));
        send(player, b.build());
    }

    private void sendRepayCustom(Player player, String err) {
        Optional<BankLoan> loanOpt = plugin.getBankManager().getLoan(player.getUniqueId());
        // Same loan re-check as the preset form: with no loan, fall back to the main menu.
        if (loanOpt.isEmpty()) { sendMain(player); return; }
        double vault  = plugin.getVaultEconomy().getBalance(player);
        double remain = loanOpt.get().getRemaining();
        send(player, CustomForm.builder()
                .title("🔴 返済 - 金額入力")
                .label((err != null ? "⚠ " + err + "\n\n" : "") + "残債: " + fi(remain) + cur() + "\n所持金: " + fi(vault) + cur())
                .input("返済金額を入力してください", "例: 5000")
                .validResultHandler((f, r) -> {
                    try {
                        double amt = Double.parseDouble(r.asInput(1).trim().replace(",", ""));
                        if (amt <= 0 || !Double.isFinite(amt)) throw new NumberFormatException();
                        // The input is compared with the wallet snapshot, e.g. wallet 4,000 and
                        // input 5,000 re-sends this form with the wallet amount; other inputs go
                        // to doRepay.
                        if (amt > vault) { sendRepayCustom(player, "所持金不足（所持: " + fi(vault) + cur() + "）"); return; }
                        runSync(player, () -> plugin.getBankGUI().doRepay(player, amt));
                    } catch (NumberFormatException e) { sendRepayCustom(player, "正しい数値を入力してください"); }
                })
                .closedOrInvalidResultHandler(() -> sendRepayPreset(player, null))
                .build());
    }
}
