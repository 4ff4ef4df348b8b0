/*
 * Builds and drives the chest-inventory screens of a bank: the main screen, deposit, withdraw, a
 * three-step transfer, loan request, repayment, history and ranking. Each screen is created
 * through make, which attaches a BankHolder carrying the Screen and an optional data object, and
 * handleClick routes clicks by reading that holder back from the clicked inventory. Per-player
 * state sits in UUID-keyed maps: the page of the paged screens, the chosen transfer target and
 * amount, and the chat-input mode set when a player picks the anvil "enter amount" tile. The do*
 * methods call BankManager and turn its Result into chat messages; doDeposit, doWithdraw, doLoan
 * and doRepay also reopen a screen two ticks after success.
 */
package com.example.bank.gui;

import com.example.bank.BankPlugin;
import com.example.bank.economy.BankManager;
import com.example.bank.model.BankAccount;
import com.example.bank.model.BankLoan;
import com.example.bank.model.BankTransaction;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A single instance holds the state of every player. Entries in inputMode and inputBuffer are
 * removed only by clearInput, and the transfer entries only by the confirm and cancel paths.
 * currentPage entries are overwritten but never removed here.
 */
public class BankGUI {

    // ============================
    // 画面種別
    // ============================
    public enum Screen {
        /**
         * Each constant is stored in the BankHolder of the screen it names. The switch in
         * handleClick uses it to pick that screen's click handler.
         */
        MAIN, DEPOSIT_SELECT, WITHDRAW_SELECT,
        TRANSFER_PLAYER, TRANSFER_AMOUNT, TRANSFER_CONFIRM,
        LOAN_MENU, LOAN_CONFIRM, REPAY_SELECT,
        HISTORY, RANKING
    }

    // ============================
    // InventoryHolder（画面識別用）
    // ============================
    public static class BankHolder implements InventoryHolder {
        /**
         * Final, so a holder names one screen for the whole life of its inventory. Moving to
         * another screen always builds a new holder and inventory.
         */
        public final Screen screen;
        /**
         * Only the transfer amount and transfer confirm screens pass a value here, and it is the
         * target BankAccount. getTargetAccount reads it back when a click arrives.
         */
        public final Object data; // 汎用データ（BankAccountなど）
        /**
         * Set after construction because Bukkit.createInventory needs the holder before the
         * inventory exists. make links the two right after creating the inventory.
         */
        private Inventory inv;

        public BankHolder(Screen s) { this.screen = s; this.data = null; }
        public BankHolder(Screen s, Object d) { this.screen = s; this.data = d; }

        /**
         * Returns null if setInventory was never called. Inventories built through make always
         * have it set.
         */
        @Override public Inventory getInventory() { return inv; }
        public void setInventory(Inventory i) { this.inv = i; }
    }

    // ============================
    // 入力待ち管理
    // ============================
    public enum InputMode { NONE, DEPOSIT, WITHDRAW, TRANSFER_AMOUNT_CHAT, LOAN, REPAY }
    /**
     * Records which chat-input flow a player has entered after clicking an anvil tile. A missing
     * entry reads as NONE through getInputMode.
     */
    private final Map<UUID, InputMode> inputMode    = new HashMap<>();
    /**
     * Holds text per player through setInputBuffer. getInputBuffer returns an empty string when
     * nothing is stored.
     */
    private final Map<UUID, String>    inputBuffer  = new HashMap<>();
    /**
     * One entry per player is shared by the history and transfer-player screens. Opening either
     * screen overwrites the page the other one recorded.
     */
    private final Map<UUID, Integer>   currentPage  = new HashMap<>();
    /**
     * Written whenever the amount or confirm screen opens and when chat entry of an amount starts.
     * It is removed on confirm or cancel, but clearInput does not remove it.
     */
    private final Map<UUID, UUID>      transferTarget = new HashMap<>(); // 選択した送金先UUID
    /**
     * Written only by openTransferConfirm. handleTransferConfirmClick reads it and treats a
     * missing entry as 0.
     */
    private final Map<UUID, Double>    transferAmount = new HashMap<>(); // 選択した送金額

    /**
     * Players with no recorded mode get NONE, so callers never see null.
     */
    public InputMode getInputMode(UUID uuid) {
        return inputMode.getOrDefault(uuid, InputMode.NONE);
    }
    public String getInputBuffer(UUID uuid) {
        return inputBuffer.getOrDefault(uuid, "");
    }
    public UUID getTransferTarget(UUID uuid) { return transferTarget.get(uuid); }
    /**
     * Ends a chat-input flow by clearing both its mode and its buffer. The pending transfer target
     * and amount are kept.
     */
    public void clearInput(UUID uuid) {
        inputMode.remove(uuid);
        inputBuffer.remove(uuid);
    }
    public void setInputMode(UUID uuid, InputMode mode) { inputMode.put(uuid, mode); }
    public void setInputBuffer(UUID uuid, String val)   { inputBuffer.put(uuid, val); }

    private final BankPlugin plugin;
    /**
     * Gives month/day hour:minute with no year, in the JVM default time zone. The same static
     * instance is used by every screen and message in this class.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("MM/dd HH:mm");

    public BankGUI(BankPlugin plugin) { this.plugin = plugin; }

    // ============================
    // ユーティリティ
    // ============================
    private Component c(String s) {
        // Turns legacy §-code strings into Adventure Components. Every title, display name and
        // lore line in this class passes through it.
        return LegacyComponentSerializer.legacySection().deserialize(s);
    }

    // 共通：Holder付きインベントリ生成
    private Inventory make(Screen screen, int size, String title) {
        return make(screen, size, title, null);
    }
    /**
     * The holder must exist before Bukkit.createInventory, and setInventory then closes the loop
     * so that getInventory returns this inventory. Bukkit chest inventories take sizes that are
     * multiples of 9; this class uses 36 and 54.
     */
    private Inventory make(Screen screen, int size, String title, Object data) {
        BankHolder holder = new BankHolder(screen, data);
        Inventory inv = Bukkit.createInventory(holder, size, c(title));
        holder.setInventory(inv);
        return inv;
    }

    /**
     * Slots outside the inventory are ignored without error, and an item with no meta is not
     * placed at all. A null lore leaves no lore, while an empty string inside the list shows as a
     * blank line.
     */
    private void set(Inventory inv, int slot, Material mat, String name, List<String> lore) {
        if (slot < 0 || slot >= inv.getSize()) return;
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        meta.displayName(c(name));
        // Each lore string is converted separately, so colour codes do not carry over from one
        // line to the next.
        if (lore != null) meta.lore(lore.stream().map(this::c).toList());
        item.setItemMeta(meta);
        inv.setItem(slot, item);
    }

    /**
     * Fills only the slots still empty. For that reason each builder calls it after all of its set
     * calls, and the buttons are never covered.
     */
    private void fillGlass(Inventory inv) {
        ItemStack pane = new ItemStack(Material.CYAN_STAINED_GLASS_PANE);
        ItemMeta m = pane.getItemMeta();
        if (m != null) { m.displayName(Component.empty()); pane.setItemMeta(m); }
        for (int i = 0; i < inv.getSize(); i++)
            if (inv.getItem(i) == null) inv.setItem(i, pane);
    }

    // 次ページ矢印が置かれているか（最終ページでは置かれない）
    private boolean hasNextPage(Inventory inv, int slot) {
        // The navigation row holds panes except where the builders placed arrows, and the
        // next-page arrow is placed only when more entries remain. Finding an ARROW in the slot
        // therefore means a next page exists.
        ItemStack item = inv.getItem(slot);
        return item != null && item.getType() == Material.ARROW;
    }

    // ============================
    // メイン画面（54スロット）
    // ============================
    public void openMain(Player player) {
        // The account is created if missing, so the balance read below always has an account
        // behind it.
        BankAccount acc = plugin.getBankManager().getOrCreateAccount(player);
        Optional<BankLoan> loan = plugin.getBankManager().getLoan(player.getUniqueId());
        // A 54-slot screen. The buttons sit in rows one, three and four, and fillGlass pads every
        // other slot.
        Inventory inv = make(Screen.MAIN, 54, "§b§l🏦 銀行");

        double bal   = acc.getBalance();
        // bal is the bank deposit and vault is the Vault economy wallet. The %,.0f format rounds
        // to whole units with grouping, so 12345.6 becomes 12,346.
        double vault = plugin.getVaultEconomy().getBalance(player);

        // 所持金（スロット1）
        set(inv, 1, Material.GOLD_INGOT, "§e§l所持金",
                List.of("§f§l" + String.format("%,.0f", vault) + plugin.currency(),
                        "", "§8現金として持っているお金"));
        // 預金残高（スロット3）
        set(inv, 3, Material.BLUE_CONCRETE, "§b§l預金残高",
                List.of("§f§l" + String.format("%,.0f", bal) + plugin.currency(),
                        "", "§8銀行に預けているお金",
                        "§7利率: §a" + String.format("%.1f", plugin.getConfig().getDouble("interest.rate")) + "% §8/ " + plugin.getConfig().getInt("interest.interval-hours") + "時間"));

        // ローン（スロット5）
        if (loan.isPresent()) {
            // The net-worth lore row under slot 7 uses the same loan: wallet 5000 plus deposit
            // 3000 minus remaining 2000 shows 6000. Without a loan that row is an empty string.
            BankLoan l = loan.get();
            // Read once and used for the material, the title and the lore, so all three agree.
            boolean overdue = l.isOverdue();
            set(inv, 5,
                    overdue ? Material.RED_CONCRETE : Material.ORANGE_CONCRETE,
                    overdue ? "§4§l⚠ ローン延滞中！" : "§c§lローン残債",
                    List.of("§f§l" + String.format("%,.0f", l.getRemaining()) + plugin.currency(),
                            "§7返済期限: §e" + SDF.format(new Date(l.getDueAt())),
                            "",
                            overdue ? "§c早急に返済してください！" : "§7期限内です",
                            "", "§e▶ クリックで返済画面へ"));
        } else {
            set(inv, 5, Material.LIME_CONCRETE, "§a§lローンなし",
                    List.of("§7現在ローンはありません",
                            "§7最大借入: §e" + String.format("%,.0f", plugin.getBankManager().getMaxLoanAmount()) + plugin.currency(),
                            "§7日利: §c" + plugin.getBankManager().getLoanInterestRate() + "%"));
        }

        // 合計資産（スロット7）
        set(inv, 7, Material.NETHER_STAR, "§6§l合計資産",
                List.of("§f§l" + String.format("%,.0f", vault + bal) + plugin.currency(),
                        "§8所持金 + 預金残高",
                        loan.isPresent() ? "§7純資産: §a" + String.format("%,.0f", vault + bal - loan.get().getRemaining()) + plugin.currency() : ""));

        // 預金（スロット19）
        set(inv, 19, Material.LIME_CONCRETE, "§a§l▼ 預金する",
                List.of("§7所持金 → 銀行口座",
                        "§f所持金: §e" + String.format("%,.0f", vault) + plugin.currency(),
                        "", "§aクリックして金額を選択"));
        // 引き出し（スロット20）
        set(inv, 20, Material.RED_CONCRETE, "§c§l▲ 引き出す",
                List.of("§7銀行口座 → 所持金",
                        "§f預金残高: §b" + String.format("%,.0f", bal) + plugin.currency(),
                        "", "§aクリックして金額を選択"));

        // 送金（スロット22）
        set(inv, 22, Material.PURPLE_CONCRETE, "§d§l→ 送金する",
                List.of("§7他プレイヤーの口座へ振り込む",
                        plugin.getBankManager().isTransferEnabled() ?
                                "§aクリックして開く" : "§c現在無効"));
        // ローン（スロット24）
        if (plugin.getBankManager().isLoanEnabled()) {
            // Slot 24 is filled only when loans are enabled; otherwise fillGlass puts a pane
            // there. With a loan it shows repayment details, without one it shows the loan offer.
            if (loan.isPresent()) {
                BankLoan l = loan.get();
                set(inv, 24,
                        l.isOverdue() ? Material.RED_CONCRETE : Material.ORANGE_CONCRETE,
                        l.isOverdue() ? "§4§l⚠ ローン返済（延滞）" : "§e§l💳 ローン返済",
                        List.of("§f残債: §c" + String.format("%,.0f", l.getRemaining()) + plugin.currency(),
                                "§7期限: §e" + SDF.format(new Date(l.getDueAt())),
                                l.isOverdue() ? "§4延滞！早急に返済を" : "§7期限内",
                                "", "§aクリックして返済"));
            } else {
                set(inv, 24, Material.YELLOW_CONCRETE, "§e§l💰 ローンを借りる",
                        List.of("§7最大: §e" + String.format("%,.0f", plugin.getBankManager().getMaxLoanAmount()) + plugin.currency(),
                                "§7日利: §c" + plugin.getBankManager().getLoanInterestRate() + "%",
                                "§7返済期限: §e" + plugin.getBankManager().getRepaymentDays() + "日以内",
                                "", "§aクリックして申請"));
            }
        }

        // 取引履歴（スロット28）
        set(inv, 28, Material.KNOWLEDGE_BOOK, "§6§l取引履歴",
                List.of("§7入出金の記録を確認", "", "§aクリックして開く"));

        // ランキング（スロット31）
        set(inv, 31, Material.BEACON, "§b§l預金ランキング",
                List.of("§7預金残高トップ10", "", "§aクリックして見る"));

        // 利子情報（スロット34）
        set(inv, 34, Material.CLOCK, "§7利子情報",
                List.of("§7利率: §a+" + String.format("%.1f", plugin.getConfig().getDouble("interest.rate")) + "%",
                        "§7付与間隔: §e" + plugin.getConfig().getInt("interest.interval-hours") + "時間ごと",
                        "§7計算方式: §b" + plugin.getConfig().getString("interest.type", "compound"),
                        "§7最低預金額: §e" + String.format("%,.0f", plugin.getConfig().getDouble("interest.min-balance")) + plugin.currency()));

        // Runs after every set call so that only the leftover slots get glass.
        fillGlass(inv);
        player.openInventory(inv);
    }

    // ============================
    // 預金選択画面
    // ============================
    public void openDepositSelect(Player player) {
        // The wallet is read once, so the red and green tiles show the balance at the moment the
        // screen opened.
        double vault = plugin.getVaultEconomy().getBalance(player);
        Inventory inv = make(Screen.DEPOSIT_SELECT, 36, "§a§l預金金額を選択");
        // These arrays must stay index-aligned with the copies in handleDepositClick, which maps a
        // clicked slot back to its amount.
        double[] amounts = {100, 500, 1000, 5000, 10000, 50000, 100000};
        int[]    slots   = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < amounts.length; i++) {
            // Affects only the tile's look and text. handleDepositClick calls doDeposit even for a
            // red tile and leaves the funds check to BankManager.
            boolean canAfford = vault >= amounts[i];
            set(inv, slots[i],
                    canAfford ? Material.LIME_DYE : Material.RED_DYE,
                    (canAfford ? "§a" : "§c") + String.format("%.0f", amounts[i]) + plugin.currency(),
                    List.of(canAfford ? "§aクリックで預金" : "§c所持金不足"));
        }
        set(inv, 22, Material.GOLD_INGOT, "§6§l全額預金",
                List.of("§7所持金全額: §e" + String.format("%.2f", vault) + plugin.currency(), "", "§aクリックで預金"));
        set(inv, 26, Material.ANVIL, "§f金額を入力",
                List.of("§7チャットに金額を入力", "", "§aクリック"));
        set(inv, 27, Material.BARRIER, "§c§l← 戻る", List.of());
        // Pads the unused slots after all tiles are placed.
        fillGlass(inv);
        player.openInventory(inv);
    }

    // ============================
    // 引き出し選択画面
    // ============================
    public void openWithdrawSelect(Player player) {
        // The bank balance drives the red and green state here, where the deposit screen used the
        // wallet.
        double bal = plugin.getBankManager().getBalance(player.getUniqueId());
        Inventory inv = make(Screen.WITHDRAW_SELECT, 36, "§c§l引き出し金額を選択");
        double[] amounts = {100, 500, 1000, 5000, 10000, 50000, 100000};
        int[]    slots   = {10, 11, 12, 13, 14, 15, 16};
        // Must match the arrays in handleWithdrawClick slot for slot.
        for (int i = 0; i < amounts.length; i++) {
            // Only the appearance depends on this; the click handler withdraws whatever amount the
            // tile stands for.
            boolean canAfford = bal >= amounts[i];
            set(inv, slots[i],
                    canAfford ? Material.LIME_DYE : Material.RED_DYE,
                    (canAfford ? "§a" : "§c") + String.format("%.0f", amounts[i]) + plugin.currency(),
                    List.of(canAfford ? "§aクリックで引き出し" : "§c残高不足"));
        }
        set(inv, 22, Material.ENDER_CHEST, "§c§l全額引き出し",
                List.of("§7預金全額: §b" + String.format("%.2f", bal) + plugin.currency(), "", "§aクリックで引き出し"));
        set(inv, 26, Material.ANVIL, "§f金額を入力",
                List.of("§7チャットに金額を入力", "", "§aクリック"));
        set(inv, 27, Material.BARRIER, "§c§l← 戻る", List.of("§7メインへ"));
        fillGlass(inv);
        player.openInventory(inv);
    }

    // ============================
    // ローン申請画面
    // ============================
    public void openLoanMenu(Player player) {
        // A player who already has a loan never sees this menu and is sent to the repayment screen
        // instead.
        Optional<BankLoan> loan = plugin.getBankManager().getLoan(player.getUniqueId());
        if (loan.isPresent()) { openRepaySelect(player); return; }

        Inventory inv = make(Screen.LOAN_MENU, 36, "§e§lローン申請");
        double max = plugin.getBankManager().getMaxLoanAmount();
        // The labels are written separately from the amounts, so the two arrays must be changed
        // together.
        double[] amounts = {1000, 5000, 10000, 30000, 50000, 100000};
        String[] labels  = {"1,000G", "5,000G", "10,000G", "30,000G", "50,000G", "100,000G"};
        // Slot 13 is skipped because it holds the anvil tile for typing an amount.
        int[]    slots   = {10, 11, 12, 14, 15, 16};
        for (int i = 0; i < amounts.length; i++) {
            boolean ok = amounts[i] <= max;
            int repayDays = plugin.getBankManager().getRepaymentDays();
            // Gives a simple-interest estimate: amount × (1 + daily rate/100 × days). For 10000 at
            // 1% over 7 days that is 10000 × 1.07 = 10700.
            double total = amounts[i] * (1 + plugin.getBankManager().getLoanInterestRate() / 100.0 * repayDays);
            set(inv, slots[i],
                    ok ? Material.LIME_CONCRETE : Material.GRAY_CONCRETE,
                    (ok ? "§e" : "§7") + labels[i],
                    ok ? List.of("§7日利: §c" + plugin.getBankManager().getLoanInterestRate() + "%",
                            "§7" + repayDays + "日後の返済目安: §c" + String.format("%.0f", total) + plugin.currency(),
                            "", "§aクリックで申請確認")
                            : List.of("§c上限超過"));
        }
        set(inv, 13, Material.ANVIL, "§f金額を直接入力",
                List.of("§7最大: §e" + String.format("%.0f", max) + plugin.currency(), "", "§aクリック"));
        set(inv, 27, Material.BARRIER, "§c§l← 戻る", List.of());
        // Adds glass after the tiles and the back button.
        fillGlass(inv);
        player.openInventory(inv);
    }

    // ============================
    // ローン返済選択画面
    // ============================
    public void openRepaySelect(Player player) {
        // Without a loan this screen has nothing to show, so the player goes back to the main
        // screen.
        Optional<BankLoan> loanOpt = plugin.getBankManager().getLoan(player.getUniqueId());
        if (loanOpt.isEmpty()) { openMain(player); return; }
        BankLoan loan = loanOpt.get();
        // The wallet is used because repayment here is measured against cash on hand.
        double vault = plugin.getVaultEconomy().getBalance(player);

        Inventory inv = make(Screen.REPAY_SELECT, 36, "§6§lローン返済");

        set(inv, 4, Material.RED_CONCRETE, "§c§l現在のローン",
                List.of("§7借入額: §e" + String.format("%.2f", loan.getPrincipal()) + plugin.currency(),
                        "§7残債: §c" + String.format("%.2f", loan.getRemaining()) + plugin.currency(),
                        "§7日利: §c" + loan.getInterestRate() + "%",
                        "§7返済期限: §e" + SDF.format(new Date(loan.getDueAt())),
                        loan.isOverdue() ? "§4§l【延滞中 " + loan.getLateDays() + "日】" : "§a期限内"));

        double[] amounts = {1000, 5000, 10000, 50000};
        int[]    slots   = {10, 11, 12, 13};
        for (int i = 0; i < amounts.length; i++) {
            // A tile is green only if the wallet covers it and it does not exceed the remaining
            // debt. With a wallet of 3000 and debt of 8000, the 5000 tile reads as short of cash;
            // with a wallet of 60000 and debt of 8000, the 10000 tile reads as over the debt.
            boolean ok = vault >= amounts[i] && amounts[i] <= loan.getRemaining();
            set(inv, slots[i],
                    ok ? Material.LIME_DYE : Material.RED_DYE,
                    (ok ? "§a" : "§c") + String.format("%.0f", amounts[i]) + plugin.currency(),
                    List.of(ok ? "§aクリックで返済" : (vault < amounts[i] ? "§c所持金不足" : "§c返済額超過")));
        }

        // The full-repay amount is capped by both wallet and debt. A wallet of 3000 against debt
        // of 8000 shows 3000 repaid and 5000 left.
        double fullRepay = Math.min(vault, loan.getRemaining());
        set(inv, 22, Material.GOLD_INGOT, "§6§l全額返済",
                List.of("§7返済額: §c" + String.format("%.2f", fullRepay) + plugin.currency(),
                        "§7残債: §c" + String.format("%.2f", loan.getRemaining() - fullRepay) + plugin.currency(),
                        "", "§aクリックで返済"));
        set(inv, 26, Material.ANVIL, "§f金額を入力",
                List.of("§aクリック"));
        set(inv, 27, Material.BARRIER, "§c§l← 戻る", List.of());
        // Fills the empty slots after all tiles are placed.
        fillGlass(inv);
        player.openInventory(inv);
    }

    // ============================
    // 取引履歴画面
    // ============================
    public void openHistory(Player player, int page) {
        // The page is stored before the screen is built, so a click on this screen reads back the
        // page it shows.
        currentPage.put(player.getUniqueId(), page);
        // At most 100 transactions are fetched, which gives at most three pages of 45, 45 and 10.
        // They appear in the order the database returns them.
        List<BankTransaction> history = plugin.getDatabase().getTransactions(player.getUniqueId(), 100);
        int perPage  = 45;
        int total    = history.size();
        int from     = page * perPage;
        int to       = Math.min(from + perPage, total);
        // At least one page is reported, so an empty history is titled 1/1.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / perPage));

        Inventory inv = make(Screen.HISTORY, 54, "§6§l取引履歴 " + (page+1) + "/" + totalPages);

        if (total == 0) {
            set(inv, 22, Material.BARRIER, "§7取引履歴がありません", List.of());
        } else {
            // Entries fill slots 0–44 in order, and the bottom row is kept for navigation.
            List<BankTransaction> cur = history.subList(from, to);
            for (int i = 0; i < cur.size(); i++) {
                BankTransaction tx = cur.get(i);
                // These four types count as money coming in and are shown green with a plus sign.
                // Every other type is shown red with a minus, and the amount is printed as stored.
                boolean positive = (tx.getType() == BankTransaction.Type.DEPOSIT
                        || tx.getType() == BankTransaction.Type.INTEREST
                        || tx.getType() == BankTransaction.Type.LOAN_IN
                        || tx.getType() == BankTransaction.Type.TRANSFER_IN);
                Material mat = positive ? Material.LIME_DYE : Material.RED_DYE;
                set(inv, i, mat, tx.getTypeDisplay() + " §f" + (positive ? "+" : "-") + String.format("%.2f", tx.getAmount()) + plugin.currency(),
                        List.of("§7残高: §e" + String.format("%.2f", tx.getBalanceAfter()) + plugin.currency(),
                                tx.getNote().isEmpty() ? "" : "§7" + tx.getNote(),
                                "§8" + SDF.format(new Date(tx.getTimestamp()))));
            }
        }

        // ナビゲーション（スロット45〜53）
        int base = 45;
        // The gray panes cover all of slots 45–53 before the buttons go on. fillGlass is not
        // called, so unused entry slots stay empty.
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta pm = pane.getItemMeta();
        if (pm != null) { pm.displayName(Component.empty()); pane.setItemMeta(pm); }
        for (int i = base; i < 54; i++) inv.setItem(i, pane);

        set(inv, base, Material.BARRIER, "§c§l← 戻る", List.of());
        set(inv, base + 4, Material.CLOCK, "§a更新", List.of());
        // The arrows appear only when a page exists on that side. With 100 entries on page 1, from
        // is 45 and to is 90, which is below 100, so a next arrow is placed.
        if (page > 0)  set(inv, base + 2, Material.ARROW, "§b◀ 前ページ", List.of());
        if (to < total) set(inv, base + 6, Material.ARROW, "§b次ページ ▶", List.of());

        // Unlike the other builders, this one opens the inventory without calling fillGlass first.
        player.openInventory(inv);
    }

    // ============================
    // ランキング画面
    // ============================
    public void openRanking(Player player) {
        Inventory inv = make(Screen.RANKING, 54, "§b§l預金ランキング TOP10");
        // Up to ten accounts go into slots 10–19; the last two run past the end of the second row.
        List<BankAccount> top = plugin.getBankManager().getTopAccounts(10);
        for (int i = 0; i < top.size(); i++) {
            BankAccount acc = top.get(i);
            // The top three get medal icons and the rest a plain rank such as "4.".
            String medal = (i == 0) ? "§6🥇" : (i == 1) ? "§7🥈" : (i == 2) ? "§c🥉" : "§f" + (i+1) + ".";
            set(inv, 10 + i, Material.PLAYER_HEAD,
                    medal + " §f" + acc.getPlayerName(),
                    List.of("§7預金残高: §b" + String.format("%.2f", acc.getBalance()) + plugin.currency(),
                            acc.getPlayerUuid().equals(player.getUniqueId()) ? "§a← あなた" : ""));
        }
        set(inv, 49, Material.BARRIER, "§c§l← 戻る", List.of());
        // Glass goes around the heads and the back button at slot 49.
        fillGlass(inv);
        player.openInventory(inv);
    }

    // ============================
    // クリック処理
    // ============================
    public void handleClick(Player player, Inventory inv, int slot, boolean shift) {
        // Inventories without a BankHolder are ignored, so only screens built by make react here.
        if (!(inv.getHolder() instanceof BankHolder holder)) return;
        // base is the first slot of the bottom row, 45 for a 54-slot screen. Only the HISTORY
        // branch uses it.
        int base = inv.getSize() - 9;

        switch (holder.screen) {
            case MAIN -> handleMainClick(player, slot);
            case DEPOSIT_SELECT -> handleDepositClick(player, slot, shift);
            case WITHDRAW_SELECT -> handleWithdrawClick(player, slot, shift);
            case TRANSFER_PLAYER -> handleTransferPlayerClick(player, inv, slot);
            case TRANSFER_AMOUNT -> handleTransferAmountClick(player, inv, slot, shift);
            case TRANSFER_CONFIRM -> handleTransferConfirmClick(player, inv, slot);
            case LOAN_MENU -> handleLoanClick(player, slot);
            case REPAY_SELECT -> handleRepayClick(player, slot, shift);
            case HISTORY -> {
                // The page recorded by openHistory. If the player opened the transfer list more
                // recently, the shared entry holds that screen's page instead.
                int page = currentPage.getOrDefault(player.getUniqueId(), 0);
                if (slot == base) { openMain(player); }
                else if (slot == base + 4) { openHistory(player, page); }
                else if (slot == base + 2 && page > 0) { openHistory(player, page - 1); }
                // No earlier branch matches slot base+6, so this check works as one more
                // alternative. hasNextPage stops clicks on the plain pane of a last page.
                if (slot == base + 6 && hasNextPage(inv, slot)) { openHistory(player, page + 1); }
            }
            // 49 is the back button of the ranking screen.
            case RANKING -> { if (slot == 49) openMain(player); }
        }
    }

    /**
     * Clicks on slots with no mapping do nothing.
     */
    private void handleMainClick(Player player, int slot) {
        switch (slot) {
            case 19 -> openDepositSelect(player);
            case 20 -> openWithdrawSelect(player);
            case 22 -> {
                // Checked again here because the button is still drawn when transfers are off.
                if (plugin.getBankManager().isTransferEnabled())
                    openTransferPlayer(player, 0);
            }
            // Both the loan status tile and the loan button lead here. openLoanMenu itself
            // forwards players with a loan to repayment.
            case 24, 5 -> openLoanMenu(player);
            case 28 -> openHistory(player, 0);
            case 31 -> openRanking(player);
        }
    }

    // ---- 送金：プレイヤー選択画面（54スロット・ページ対応）----
    public void openTransferPlayer(Player sender, int page) {
        // Rebuilt from the database on every open. The sender is removed and the rest sorted by
        // name, which is the same rule handleTransferPlayerClick uses to turn a slot into an
        // account.
        List<BankAccount> accounts = plugin.getDatabase().getAllAccounts().stream()
                .filter(a -> !a.getPlayerUuid().equals(sender.getUniqueId()))
                .sorted(Comparator.comparing(BankAccount::getPlayerName))
                .toList();

        // Heads fill slots 0–35, so slots 36–44 stay empty because this screen never calls
        // fillGlass.
        int perPage = 36;
        int total   = accounts.size();
        // For example, page 1 covers accounts 36–71. The page is recorded under the sender in
        // currentPage before the inventory opens.
        int from    = page * perPage;
        int to      = Math.min(from + perPage, total);
        // Never below 1, so an empty list is titled 1/1.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / perPage));
        Inventory inv = make(Screen.TRANSFER_PLAYER, 54, "§d§l送金先を選択 " + (page+1) + "/" + totalPages);

        if (total == 0) {
            set(inv, 22, Material.BARRIER, "§7口座を持つプレイヤーがいません",
                    List.of("§7他のプレイヤーが口座を作ると表示されます"));
        } else {
            // The page slice maps position i to slot i, and the click handler reverses that
            // mapping with page × 36 + slot.
            List<BankAccount> cur = accounts.subList(from, to);
            for (int i = 0; i < cur.size(); i++) {
                BankAccount acc = cur.get(i);
                // Bukkit.getPlayer returns null for players not online, and that null decides the
                // status line.
                boolean online = Bukkit.getPlayer(acc.getPlayerUuid()) != null;
                String status = online ? "§aオンライン" : "§7オフライン";
                set(inv, i, Material.PLAYER_HEAD,
                        "§f" + acc.getPlayerName(),
                        List.of(status,
                                "§7預金残高: §b" + String.format("%.2f", acc.getBalance()) + plugin.currency(),
                                "",
                                "§aクリックして送金"));
            }
        }

        // ナビゲーション（スロット45〜53）
        int base = 45;
        // Cyan panes cover the whole bottom row before the navigation buttons are placed over
        // them.
        ItemStack pane = new ItemStack(Material.CYAN_STAINED_GLASS_PANE);
        ItemMeta pm = pane.getItemMeta();
        if (pm != null) { pm.displayName(Component.empty()); pane.setItemMeta(pm); }
        for (int i = base; i < 54; i++) inv.setItem(i, pane);

        set(inv, base, Material.BARRIER, "§c§l← 戻る", List.of("§7メインメニューへ"));
        set(inv, base + 4, Material.CLOCK, "§a更新", List.of());
        if (page > 0)   set(inv, base + 2, Material.ARROW, "§b◀ 前ページ", List.of());
        if (to < total) set(inv, base + 6, Material.ARROW, "§b次ページ ▶", List.of());

        // 現在ページを記録
        currentPage.put(sender.getUniqueId(), page);
        // The page entry is written just above, before this call, so it is in place when the first
        // click arrives.
        openInventory(sender, inv);
    }

    // openInventory ショートカット
    private void openInventory(Player player, Inventory inv) {
        player.openInventory(inv);
    }

    // ---- 送金：金額選択画面（送金先を渡して開く）----
    public void openTransferAmount(Player sender, BankAccount target) {
        // Recorded before the screen is built. The same target also rides in the holder data, and
        // the click handlers read it from there.
        transferTarget.put(sender.getUniqueId(), target.getPlayerUuid());
        double senderBal = plugin.getBankManager().getBalance(sender.getUniqueId());
        double vaultBal  = plugin.getVaultEconomy().getBalance(sender);
        // The tiles are lit against the combined bank and wallet total. How a transfer splits
        // between the two is up to BankManager.transfer.
        double totalBal  = senderBal + vaultBal;

        // The target account becomes the holder data, so later clicks can recover it from the
        // inventory alone.
        Inventory inv = make(Screen.TRANSFER_AMOUNT, 54, "§d§l送金額を選択: " + target.getPlayerName(), target);

        // 送金先情報
        boolean online = Bukkit.getPlayer(target.getPlayerUuid()) != null;
        set(inv, 4, Material.PLAYER_HEAD,
                "§f§l送金先: " + target.getPlayerName(),
                List.of(online ? "§aオンライン" : "§7オフライン",
                        "§7相手の預金: §b" + String.format("%.2f", target.getBalance()) + plugin.currency(),
                        "",
                        "§7自分の預金: §b" + String.format("%.2f", senderBal) + plugin.currency(),
                        "§7自分の所持金: §e" + String.format("%.2f", vaultBal) + plugin.currency()));

        // Must stay aligned with the arrays in handleTransferAmountClick.
        double[] amounts = {100, 500, 1000, 5000, 10000, 50000, 100000};
        int[]    slots   = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < amounts.length; i++) {
            // Turns a tile red when the combined total is below its amount. The click handler
            // repeats this check, so a red tile does nothing.
            boolean ok = totalBal >= amounts[i];
            set(inv, slots[i],
                    ok ? Material.LIME_DYE : Material.RED_DYE,
                    (ok ? "§a" : "§c") + String.format("%.0f", amounts[i]) + plugin.currency(),
                    List.of(ok ? "§aクリックで確認へ" : "§c残高不足"));
        }

        set(inv, 22, Material.GOLD_INGOT, "§6§l全額送金",
                List.of("§7預金+所持金合計: §e" + String.format("%.2f", totalBal) + plugin.currency(),
                        "", "§aクリックで確認へ"));
        set(inv, 26, Material.ANVIL, "§f金額を直接入力",
                List.of("§7チャットに金額を入力", "", "§aクリック"));
        set(inv, 45, Material.BARRIER, "§c§l← 戻る",
                List.of("§7プレイヤー選択へ"));

        // Pads the empty slots after the tiles and the back button at 45.
        fillGlass(inv);
        sender.openInventory(inv);
    }

    // ---- 送金：確認画面 ----
    public void openTransferConfirm(Player sender, BankAccount target, double amount) {
        // Stores both the target and the amount, because the confirm click takes the amount from
        // this map rather than from the screen.
        transferTarget.put(sender.getUniqueId(), target.getPlayerUuid());
        transferAmount.put(sender.getUniqueId(), amount);

        // The fee percent defaults to 0 when the key is missing. Sending 10000 at 2% gives a fee
        // of 200, and the recipient is shown 9800.
        double fee  = amount * plugin.getConfig().getDouble("transfer.fee-percent", 0.0) / 100.0;
        double netAmt = amount - fee;
        // Bank balance plus wallet, matching the total used on the amount screen. The
        // after-transfer line can go negative when the amount exceeds this total.
        double senderBal = plugin.getBankManager().getBalance(sender.getUniqueId())
                + plugin.getVaultEconomy().getBalance(sender);

        // Holder data is the target again, so the change-amount and confirm buttons can find it.
        Inventory inv = make(Screen.TRANSFER_CONFIRM, 36, "§d§l送金確認", target);

        set(inv, 13, Material.PAPER, "§f§l送金内容",
                List.of("§7送金先: §f" + target.getPlayerName(),
                        "§7送金額: §e" + String.format("%.2f", amount) + plugin.currency(),
                        fee > 0 ? "§7手数料: §c" + String.format("%.2f", fee) + plugin.currency() : "",
                        "§7相手の受取額: §a" + String.format("%.2f", netAmt) + plugin.currency(),
                        "",
                        "§7自分の残高(送金後): §b" + String.format("%.2f", senderBal - amount) + plugin.currency(),
                        senderBal < amount ? "§c§l残高不足！" : "§a送金可能"));

        // Only the button's look changes here. handleTransferConfirmClick still calls doTransfer
        // on slot 11 and leaves the final check to BankManager.
        if (senderBal >= amount) {
            set(inv, 11, Material.LIME_CONCRETE, "§a§l送金する",
                    List.of("§7クリックで確定"));
        } else {
            set(inv, 11, Material.RED_CONCRETE, "§c§l残高不足",
                    List.of("§c送金できません"));
        }
        set(inv, 15, Material.ORANGE_CONCRETE, "§6§l金額を変更",
                List.of("§7金額選択に戻る"));
        set(inv, 27, Material.BARRIER, "§c§l中止",
                List.of("§7メインメニューへ"));
        // Fills the empty slots around the three buttons.
        fillGlass(inv);
        sender.openInventory(inv);
    }

    // ============================
    // 各画面のクリック処理
    // ============================

    private void handleTransferPlayerClick(Player sender, Inventory inv, int slot) {
        // Fixed at 45 because this screen is always 54 slots.
        int base = 45;
        // Defaults to page 0 when no page was recorded.
        int page = currentPage.getOrDefault(sender.getUniqueId(), 0);
        if (slot == base)       { openMain(sender); return; }
        if (slot == base + 4)   { openTransferPlayer(sender, page); return; }
        if (slot == base + 2 && page > 0) { openTransferPlayer(sender, page - 1); return; }
        // Without an arrow this is the plain pane of a last page, and the click is swallowed.
        if (slot == base + 6)   {
            if (hasNextPage(inv, slot)) openTransferPlayer(sender, page + 1);
            return;
        }
        // Slots 36 and above, apart from the navigation buttons, hold no heads and are ignored.
        if (slot < 36) {
            // The list is rebuilt with the same filter and sort as the screen. A slot reaches the
            // account it showed only if the set of accounts has not changed since the screen
            // opened.
            List<BankAccount> accounts = plugin.getDatabase().getAllAccounts().stream()
                    .filter(a -> !a.getPlayerUuid().equals(sender.getUniqueId()))
                    .sorted(Comparator.comparing(BankAccount::getPlayerName))
                    .toList();
            // Page 1, slot 3 gives index 39.
            int index = page * 36 + slot;
            // Clicks on empty slots of a short last page point past the list and are ignored.
            if (index < accounts.size()) {
                openTransferAmount(sender, accounts.get(index));
            }
        }
    }

    private void handleTransferAmountClick(Player sender, Inventory inv, int slot, boolean shift) {
        // Goes back to the player list at the page stored in currentPage.
        if (slot == 45) { openTransferPlayer(sender, currentPage.getOrDefault(sender.getUniqueId(), 0)); return; }

        // BankAccount をインベントリから取得
        BankAccount target = getTargetAccount(inv);
        // Without an account in the holder the transfer cannot go on, so the player goes back to
        // the main screen.
        if (target == null) { openMain(sender); return; }

        // Recomputed at click time, so a change since the screen opened is taken into account.
        double total = plugin.getBankManager().getBalance(sender.getUniqueId())
                + plugin.getVaultEconomy().getBalance(sender);
        double[] amounts = {100, 500, 1000, 5000, 10000, 50000, 100000};
        int[]    slots   = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < slots.length; i++) {
            // A tile the player cannot afford at click time does nothing.
            if (slot == slots[i] && total >= amounts[i]) {
                openTransferConfirm(sender, target, amounts[i]); return;
            }
        }
        // Full transfer means the whole combined bank and wallet total, read at click time.
        if (slot == 22) { openTransferConfirm(sender, target, total); return; }
        if (slot == 26) {
            // チャット入力
            sender.closeInventory();
            // The chat flow is handled outside this class. It needs the target stored on the next
            // line and the mode set after it.
            sender.sendMessage(plugin.prefix() + "§e送金額をチャットに入力 §7(cancelでキャンセル)");
            // Written again even though opening this screen already stored it, so the chat flow
            // has a target.
            transferTarget.put(sender.getUniqueId(), target.getPlayerUuid());
            // From here the player's chat replies are read as a transfer amount.
            setInputMode(sender.getUniqueId(), InputMode.TRANSFER_AMOUNT_CHAT);
            return;
        }
    }

    private void handleTransferConfirmClick(Player sender, Inventory inv, int slot) {
        // Resolved before the slot test; the cancel button at 27 works even when the holder has no
        // account.
        BankAccount target = getTargetAccount(inv);
        if (slot == 11 && target != null) {
            // 送金確定
            double amount = transferAmount.getOrDefault(sender.getUniqueId(), 0.0);
            // Guards against a missing amount entry, which reads as 0. Nothing is sent and the
            // player goes back to the main screen.
            if (amount <= 0) { openMain(sender); return; }
            // The recipient is the account's player by UUID; its stored name is only shown.
            doTransfer(sender, Bukkit.getOfflinePlayer(target.getPlayerUuid()), target.getPlayerName(), amount);
            // Both entries are cleared whatever the transfer result was, so a repeat needs a fresh
            // pass through the amount screen.
            transferTarget.remove(sender.getUniqueId());
            transferAmount.remove(sender.getUniqueId());
            // The main screen reopens two server ticks later instead of at once.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> openMain(sender), 2L);
        } else if (slot == 15 && target != null) {
            // Change amount goes back to the amount screen for the same target.
            openTransferAmount(sender, target);
        } else if (slot == 27) {
            // Cancel drops the pending transfer before returning to the main screen.
            transferTarget.remove(sender.getUniqueId());
            transferAmount.remove(sender.getUniqueId());
            openMain(sender);
        }
    }

    /** インベントリのholderからBankAccountを取得 */
    private BankAccount getTargetAccount(Inventory inv) {
        // Gives null when the inventory is not a bank screen or its data is not a BankAccount.
        // Callers treat null as no target.
        if (inv.getHolder() instanceof BankHolder holder) {
            if (holder.data instanceof BankAccount acc) return acc;
        }
        return null;
    }

    private void handleDepositClick(Player player, int slot, boolean shift) {
        // Slot 27 is the back button on the deposit screen.
        if (slot == 27) { openMain(player); return; }
        // The wallet is read at click time for the full-deposit tile.
        double vault = plugin.getVaultEconomy().getBalance(player);
        double[] amounts = {100, 500, 1000, 5000, 10000, 50000, 100000};
        int[]    slots   = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < slots.length; i++) {
            // The fixed tiles deposit their amount whether or not they were shown as affordable.
            // BankManager.deposit decides, and doDeposit reports the outcome.
            if (slot == slots[i]) { doDeposit(player, amounts[i]); return; }
        }
        // Deposits everything in the wallet at the moment of the click.
        if (slot == 22) { doDeposit(player, vault); return; }
        if (slot == 26) {
            player.closeInventory();
            player.sendMessage(plugin.prefix() + "§e預金する金額をチャットに入力 §7(cancelでキャンセル)");
            // From here the player's chat replies are read as a deposit amount.
            setInputMode(player.getUniqueId(), InputMode.DEPOSIT);
        }
    }

    private void handleWithdrawClick(Player player, int slot, boolean shift) {
        // Slot 27 is the back button on the withdraw screen.
        if (slot == 27) { openMain(player); return; }
        double bal = plugin.getBankManager().getBalance(player.getUniqueId());
        double[] amounts = {100, 500, 1000, 5000, 10000, 50000, 100000};
        int[]    slots   = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < slots.length; i++) {
            // As with deposits, the tile's colour is not checked here, and BankManager.withdraw
            // decides.
            if (slot == slots[i]) { doWithdraw(player, amounts[i]); return; }
        }
        // Withdraws the whole bank balance read at click time.
        if (slot == 22) { doWithdraw(player, bal); return; }
        if (slot == 26) {
            player.closeInventory();
            player.sendMessage(plugin.prefix() + "§e引き出す金額をチャットに入力 §7(cancelでキャンセル)");
            // Puts the player into WITHDRAW chat mode.
            setInputMode(player.getUniqueId(), InputMode.WITHDRAW);
        }
    }

    private void handleLoanClick(Player player, int slot) {
        // Slot 27 is the back button on the loan menu.
        if (slot == 27) { openMain(player); return; }
        double max = plugin.getBankManager().getMaxLoanAmount();
        double[] amounts = {1000, 5000, 10000, 30000, 50000, 100000};
        int[]    slots   = {10, 11, 12, 14, 15, 16};
        for (int i = 0; i < slots.length; i++) {
            // Tiles above the maximum are ignored here, which mirrors their gray look on the
            // screen.
            if (slot == slots[i] && amounts[i] <= max) { doLoan(player, amounts[i]); return; }
        }
        // Slot 13 is the anvil for typing a loan amount.
        if (slot == 13) {
            player.closeInventory();
            player.sendMessage(plugin.prefix() + "§e借入金額をチャットに入力 §7(最大: " + String.format("%.0f", max) + "G / cancelでキャンセル)");
            // Puts the player into LOAN chat mode.
            setInputMode(player.getUniqueId(), InputMode.LOAN);
        }
    }

    private void handleRepayClick(Player player, int slot, boolean shift) {
        // Slot 27 is the back button on the repayment screen.
        if (slot == 27) { openMain(player); return; }
        Optional<BankLoan> loan = plugin.getBankManager().getLoan(player.getUniqueId());
        // The loan may have been repaid elsewhere since the screen opened; in that case the player
        // is sent to the main screen.
        if (loan.isEmpty()) { openMain(player); return; }
        double[] amounts = {1000, 5000, 10000, 50000};
        int[]    slots   = {10, 11, 12, 13};
        for (int i = 0; i < slots.length; i++) {
            // The fixed tiles repay their face value without the wallet or debt checks that
            // coloured them. BankManager.repayLoan and doRepay handle any shortfall.
            if (slot == slots[i]) { doRepay(player, amounts[i]); return; }
        }
        double vault = plugin.getVaultEconomy().getBalance(player);
        if (slot == 22) {
            // Capped the same way as on the screen: wallet 3000 against debt 8000 repays 3000.
            double maxRepay = Math.min(vault, loan.get().getRemaining());
            doRepay(player, maxRepay);
            return;
        }
        if (slot == 26) {
            player.closeInventory();
            player.sendMessage(plugin.prefix() + "§e返済する金額をチャットに入力 §7(cancelでキャンセル)");
            // Puts the player into REPAY chat mode.
            setInputMode(player.getUniqueId(), InputMode.REPAY);
        }
    }

    // ============================
    // 処理
    // ============================

    public void doDeposit(Player player, double amount) {
        // Results other than SUCCESS and INSUFFICIENT_FUNDS all fall to the generic error message.
        BankManager.Result r = plugin.getBankManager().deposit(player, amount);
        switch (r) {
            case SUCCESS -> {
                player.sendMessage(plugin.msg("deposit-success")
                        .replace("{amount}", String.format("%.2f", amount))
                        .replace("{balance}", String.format("%.2f", plugin.getBankManager().getBalance(player.getUniqueId()))));
                // Only a successful deposit reopens the deposit screen, so the tiles show the new
                // balances.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> openDepositSelect(player), 2L);
            }
            // Shows the amount asked for against the wallet as it stands after the failed call.
            case INSUFFICIENT_FUNDS -> player.sendMessage(plugin.msg("insufficient-funds")
                    .replace("{need}", String.format("%.0f", amount) + plugin.currency())
                    .replace("{have}", String.format("%.0f", plugin.getVaultEconomy().getBalance(player)) + plugin.currency()));
            default -> player.sendMessage(plugin.prefix() + "§cエラーが発生しました。");
        }
    }

    public void doWithdraw(Player player, double amount) {
        // The withdrawal outcome comes entirely from BankManager; this method only reports it.
        BankManager.Result r = plugin.getBankManager().withdraw(player, amount);
        switch (r) {
            case SUCCESS -> {
                player.sendMessage(plugin.msg("withdraw-success")
                        .replace("{amount}", String.format("%.2f", amount))
                        .replace("{balance}", String.format("%.2f", plugin.getBankManager().getBalance(player.getUniqueId()))));
                // Reopens the withdraw screen after success so the balances are current.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> openWithdrawSelect(player), 2L);
            }
            // Uses the bank balance, not the wallet, as the amount the player has.
            case INSUFFICIENT_DEPOSIT -> player.sendMessage(plugin.msg("insufficient-deposit")
                    .replace("{need}", String.format("%.0f", amount) + plugin.currency())
                    .replace("{have}", String.format("%.0f", plugin.getBankManager().getBalance(player.getUniqueId())) + plugin.currency()));
            default -> player.sendMessage(plugin.prefix() + "§cエラーが発生しました。");
        }
    }

    public void doTransfer(Player sender, String targetName, double amount) {
        // Resolves the target by name through Bukkit.getOfflinePlayer(String), unlike the chest
        // screens, which resolve by UUID.
        doTransfer(sender, Bukkit.getOfflinePlayer(targetName), targetName, amount);
    }

    /** The chest screens pass the chosen account's player by UUID, so a changed name still reaches it. */
    public void doTransfer(Player sender, OfflinePlayer target, String targetName, double amount) {
        // targetName is used only in the messages. The money moves according to the OfflinePlayer
        // passed in.
        BankManager.Result r = plugin.getBankManager().transfer(sender, target, amount);
        switch (r) {
            case SUCCESS -> sender.sendMessage(plugin.msg("transfer-success")
                    .replace("{player}", targetName)
                    .replace("{amount}", String.format("%.2f", amount)));
            case INSUFFICIENT_DEPOSIT -> sender.sendMessage(plugin.msg("insufficient-deposit")
                    .replace("{need}", String.format("%.0f", amount) + plugin.currency())
                    .replace("{have}", String.format("%.0f", plugin.getBankManager().getBalance(sender.getUniqueId())) + plugin.currency()));
            // Reached when BankManager finds no account for the target.
            case NO_ACCOUNT -> sender.sendMessage(plugin.prefix() + "§c" + targetName + " は口座を持っていません。");
            case EXCEEDS_LIMIT -> sender.sendMessage(plugin.prefix() + "§c送金上限を超えています。");
            default -> sender.sendMessage(plugin.prefix() + "§c送金に失敗しました。");
        }
    }

    public void doLoan(Player player, double amount) {
        BankManager.Result r = plugin.getBankManager().takeLoan(player, amount);
        switch (r) {
            case SUCCESS -> {
                // The due date shown is worked out here from the current time, not read from the
                // stored loan. With 7 repayment days that is now plus 7 × 86,400,000 = 604,800,000
                // ms.
                long due = System.currentTimeMillis() + plugin.getBankManager().getRepaymentDays() * 86_400_000L;
                player.sendMessage(plugin.msg("loan-taken")
                        .replace("{amount}", String.format("%.2f", amount))
                        .replace("{date}", SDF.format(new Date(due))));
                // Returns to the main screen after success, where the new loan tile appears.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> openMain(player), 2L);
            }
            // A failed loan check is reported as the deposit being too low.
            case INSUFFICIENT_DEPOSIT -> player.sendMessage(plugin.prefix() + "§c審査に通りませんでした（預金不足）。");
            case EXCEEDS_LIMIT        -> player.sendMessage(plugin.prefix() + "§c借入上限を超えています。");
            case LOAN_EXISTS          -> player.sendMessage(plugin.msg("loan-already"));
            default -> player.sendMessage(plugin.prefix() + "§cローン申請に失敗しました。");
        }
    }

    public void doRepay(Player player, double amount) {
        // The repayment outcome comes from BankManager; this method only reports it.
        BankManager.Result r = plugin.getBankManager().repayLoan(player, amount);
        switch (r) {
            case SUCCESS -> {
                player.sendMessage(plugin.msg("loan-repaid"));
                // The main screen reopens after success so the loan tiles reflect the new debt.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> openMain(player), 2L);
            }
            case INSUFFICIENT_FUNDS -> {
                // Reads 0 when the loan no longer exists. The message asks for the smaller of the
                // amount and the debt: asking to repay 10000 on a 4000 debt shows 4000 as needed.
                double loanRem = plugin.getBankManager().getLoan(player.getUniqueId()).map(l -> l.getRemaining()).orElse(0.0);
                player.sendMessage(plugin.msg("insufficient-funds")
                        .replace("{need}", String.format("%.0f", Math.min(amount, loanRem)) + plugin.currency())
                        .replace("{have}", String.format("%.0f", plugin.getVaultEconomy().getBalance(player)) + plugin.currency()));
            }
            case LOAN_NOT_FOUND -> player.sendMessage(plugin.prefix() + "§cローンが見つかりません。");
            default -> player.sendMessage(plugin.prefix() + "§c返済に失敗しました。");
        }
    }

    /**
     * Passes through the plugin's message prefix for callers that hold only this object.
     */
    public String prefix() { return plugin.prefix(); }
}
