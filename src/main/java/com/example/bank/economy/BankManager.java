/*
 * Keeps each player's bank account and at most one open loan in in-memory maps filled from the
 * database at construction, and moves money between those balances and the player's Vault wallet.
 * Public operations change the cached objects and Vault on the calling thread and return a Result
 * or a boolean. Database saves and transaction records are then handed to asynchronous scheduler
 * tasks. Two repeating timers add deposit interest and daily loan interest with late penalties and
 * forced collection, and each starts only when its feature is enabled. Rates, limits and intervals
 * are read from the plugin config once, in the constructor.
 */
package com.example.bank.economy;

import com.example.bank.BankPlugin;
import com.example.bank.data.BankDatabase;
import com.example.bank.model.BankAccount;
import com.example.bank.model.BankLoan;
import com.example.bank.model.BankTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * 銀行システムのコアロジック。
 * 口座管理・入出金・ローン管理・利子計算を担当する。
 */
public class BankManager {

    private final BankPlugin              plugin;
    private final BankDatabase            db;
    private final Logger                  log;
    private final Economy                 eco;

    /**
     * Outcome of the player-facing operations; the UUID-based integration methods further down
     * return plain booleans instead.
     */
    public enum Result {
        SUCCESS,
        INSUFFICIENT_FUNDS,     // 所持金不足
        INSUFFICIENT_DEPOSIT,   // 口座残高不足
        NO_ACCOUNT,             // 口座なし
        LOAN_EXISTS,            // ローン既存
        LOAN_NOT_FOUND,         // ローン未存在
        LOAN_OVERDUE,           // 延滞
        EXCEEDS_LIMIT,          // 上限超過
        ERROR
    }

    // ─── メモリキャッシュ ───────────────────────────────────────
    private final Map<UUID, BankAccount> accountCache = new ConcurrentHashMap<>();
    /**
     * At most one loan per player UUID. A key present here makes takeLoan return LOAN_EXISTS.
     * Entries leave only when a loan is repaid or fully force-collected, so a partly collected
     * OVERDUE loan stays and keeps blocking new loans.
     */
    private final Map<UUID, BankLoan>    loanCache    = new ConcurrentHashMap<>();

    // ─── 設定値 ─────────────────────────────────────────────────
    private final boolean interestEnabled;
    /**
     * The config gives a percentage and it is stored as a fraction, so the default 0.5 becomes
     * 0.005 per cycle.
     */
    private final double  interestRate;
    /**
     * Any interest.type other than "compound" selects the simple-interest branch in applyInterest.
     */
    private final boolean compound;
    private final double  minBalance;
    /**
     * Zero means no cap on the interest one account can earn per cycle.
     */
    private final double  maxInterest;
    private final int     interestHours;

    private final boolean loanEnabled;
    private final double  maxLoanAmount;
    /**
     * Unlike the other rates, this is not divided by 100; it is passed as is to each new BankLoan.
     */
    private final double  loanInterestRate;
    private final int     repaymentDays;
    /**
     * A fraction of the remaining debt added for each overdue day; the default 0.5 becomes 0.005.
     */
    private final double  latePenaltyRate;
    /**
     * A loan is force-collected on the first overdue run where its late-day count exceeds this.
     */
    private final int     maxLateDays;
    /**
     * Zero disables the check. Otherwise the bank balance must be at least this multiple of the
     * loan amount.
     */
    private final double  depositRatioRequired;

    private final boolean transferEnabled;
    /**
     * Stored as a fraction of the transfer amount, so fee-percent 2 gives 0.02.
     */
    private final double  transferFeePercent;
    /**
     * Zero means transfers have no upper limit.
     */
    private final double  maxTransferAmount;

    /**
     * Used only to print the loan due date in the transaction note.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * All settings are assigned before loadCache and the timers start, so the first timer run
     * already sees filled caches and final settings.
     */
    public BankManager(BankPlugin plugin) {
        this.plugin = plugin;
        this.db     = plugin.getDatabase();
        this.log    = plugin.getLogger();
        this.eco    = plugin.getVaultEconomy();

        FileConfiguration cfg = plugin.getConfig();
        // 利子設定
        this.interestEnabled = cfg.getBoolean("interest.enabled", true);
        this.interestRate    = cfg.getDouble("interest.rate", 0.5) / 100.0;
        this.compound        = cfg.getString("interest.type", "compound").equals("compound");
        this.minBalance      = cfg.getDouble("interest.min-balance", 100);
        this.maxInterest     = cfg.getDouble("interest.max-interest-per-cycle", 0);
        this.interestHours   = cfg.getInt("interest.interval-hours", 24);
        // ローン設定
        this.loanEnabled          = cfg.getBoolean("loan.enabled", true);
        this.maxLoanAmount        = cfg.getDouble("loan.max-amount", 100000);
        this.loanInterestRate     = cfg.getDouble("loan.interest-rate", 1.0);
        this.repaymentDays        = cfg.getInt("loan.repayment-days", 30);
        this.latePenaltyRate      = cfg.getDouble("loan.late-penalty-rate", 0.5) / 100.0;
        this.maxLateDays          = cfg.getInt("loan.max-late-days", 7);
        this.depositRatioRequired = cfg.getDouble("loan.deposit-ratio-required", 0.0);
        // 送金設定
        this.transferEnabled    = cfg.getBoolean("transfer.enabled", true);
        this.transferFeePercent = cfg.getDouble("transfer.fee-percent", 0.0) / 100.0;
        this.maxTransferAmount  = cfg.getDouble("transfer.max-amount", 0);

        // キャッシュ読み込み
        loadCache();

        // タスク開始
        if (interestEnabled) startInterestTask();
        if (loanEnabled)     startLoanTask();
    }

    // ─── 初期化 ──────────────────────────────────────────────

    private void loadCache() {
        // If two records share a UUID, the later one replaces the earlier in the map.
        db.getAllAccounts().forEach(a -> accountCache.put(a.getPlayerUuid(), a));
        db.getAllActiveLoans().forEach(l -> loanCache.put(l.getPlayerUuid(), l));
        log.info("[BankManager] 口座: " + accountCache.size() + "件 / ローン: " + loanCache.size() + "件");
    }

    // ─── 口座操作 ─────────────────────────────────────────────

    /** 口座を取得（なければ作成）。非同期保存になり即返却。 */
    public BankAccount getOrCreateAccount(Player player) {
        // computeIfAbsent creates the account and schedules its save only once per UUID. Later
        // calls return the cached object with the name it was created with.
        return accountCache.computeIfAbsent(player.getUniqueId(), k -> {
            long now = System.currentTimeMillis();
            BankAccount acc = new BankAccount(player.getUniqueId(), player.getName(), 0, now, now);
            // 非同期で即時DB保存
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> db.saveAccount(acc));
            return acc;
        });
    }

    public Optional<BankAccount> getAccount(UUID uuid) {
        return Optional.ofNullable(accountCache.get(uuid));
    }

    public double getBalance(UUID uuid) {
        // A player without an account gets 0. The temporary object is never put into the cache.
        return accountCache.getOrDefault(uuid, new BankAccount(uuid,"",0,0,0)).getBalance();
    }

    /** 入金: Vault所持金 → 銀行口座受入（即時反映） */
    public Result deposit(Player player, double amount) {
        if (amount <= 0) return Result.ERROR;
        // The wallet check runs before getOrCreateAccount, so a failed deposit creates no account.
        if (!eco.has(player, amount)) return Result.INSUFFICIENT_FUNDS;

        BankAccount acc = getOrCreateAccount(player);
        // Vaultから即時引き落とし（所持金は即時消える）
        eco.withdrawPlayer(player, amount);
        // 銀行残高に即時反映
        acc.deposit(amount);
        // DB保存はバックグラウンド
        saveAccountAsync(acc);
        addTransactionAsync(player.getUniqueId(), BankTransaction.Type.DEPOSIT, amount, acc.getBalance(), "");
        return Result.SUCCESS;
    }

    /**
     * 出金: 銀行口座 → Vault所持金（即時反映）
     * 銀行残高・Vaultを同期的に更新し、
     * DB保存・取引記録のみバックグラウンドへ。
     */
    public Result withdraw(Player player, double amount) {
        // Written as !(amount > 0) so that NaN is rejected along with zero and negative amounts.
        if (!(amount > 0)) return Result.ERROR;
        BankAccount acc = accountCache.get(player.getUniqueId());
        // A player with no cached account gets INSUFFICIENT_DEPOSIT rather than NO_ACCOUNT.
        if (acc == null || acc.getBalance() < amount) return Result.INSUFFICIENT_DEPOSIT;

        // 1. 銀行残高を即時引き落とし
        acc.withdraw(amount);
        // 2. Vaultへの送金を即時実行
        eco.depositPlayer(player, amount);
        // 3. DBへの保存のみバックグラウンド
        saveAccountAsync(acc);
        addTransactionAsync(player.getUniqueId(), BankTransaction.Type.WITHDRAW, amount, acc.getBalance(), "");
        return Result.SUCCESS;
    }

    /** 口座送金 */
    public Result transfer(Player sender, OfflinePlayer receiver, double amount) {
        if (!transferEnabled) return Result.ERROR;
        if (!(amount > 0))    return Result.ERROR;
        // Checks run in this order: feature switch, amount, cap, sender funds, receiver account.
        // The first failure is returned before any balance changes.
        if (maxTransferAmount > 0 && amount > maxTransferAmount) return Result.EXCEEDS_LIMIT;

        BankAccount senderAcc = accountCache.get(sender.getUniqueId());
        if (senderAcc == null || senderAcc.getBalance() < amount) return Result.INSUFFICIENT_DEPOSIT;

        BankAccount receiverAcc = accountCache.get(receiver.getUniqueId());
        if (receiverAcc == null) return Result.NO_ACCOUNT;

        // Example: fee-percent 2 and amount 1000 give a fee of 20 and a net amount of 980.
        double fee       = amount * transferFeePercent;
        double netAmt    = amount - fee;

        // The sender pays the full amount and the receiver gets only the net, so the fee is
        // credited to no account.
        senderAcc.withdraw(amount);
        receiverAcc.deposit(netAmt);

        saveAccountAsync(senderAcc);
        saveAccountAsync(receiverAcc);

        addTransactionAsync(sender.getUniqueId(), BankTransaction.Type.TRANSFER_OUT, amount, senderAcc.getBalance(),
                "→ " + receiverAcc.getPlayerName());
        addTransactionAsync(receiver.getUniqueId(), BankTransaction.Type.TRANSFER_IN, netAmt, receiverAcc.getBalance(),
                "← " + senderAcc.getPlayerName());

        // 受取人にメッセージ
        Player onlineReceiver = Bukkit.getPlayer(receiver.getUniqueId());
        // Offline receivers get no message, but their balance has already been credited.
        if (onlineReceiver != null) {
            onlineReceiver.sendMessage(plugin.msg("transfer-received")
                    .replace("{player}", sender.getName())
                    .replace("{amount}", String.format("%.2f", netAmt)));
        }
        return Result.SUCCESS;
    }

    // ─── ローン操作 ───────────────────────────────────────────

    /** ローン借入（即時反映） */
    public Result takeLoan(Player player, double amount) {
        if (!loanEnabled)                   return Result.ERROR;
        // NaN, zero, negative amounts and amounts over maxLoanAmount all return EXCEEDS_LIMIT.
        if (!(amount > 0) || amount > maxLoanAmount) return Result.EXCEEDS_LIMIT;
        if (loanCache.containsKey(player.getUniqueId())) return Result.LOAN_EXISTS;

        // 預金比率チェック
        if (depositRatioRequired > 0) {
            double dep = getBalance(player.getUniqueId());
            // Example: with a ratio of 0.5, a loan of 1000 needs a bank balance of at least 500.
            if (dep < amount * depositRatioRequired) return Result.INSUFFICIENT_DEPOSIT;
        }

        long now    = System.currentTimeMillis();
        // The day length is a long, so 30 days gives 2,592,000,000 ms without int overflow.
        long dueAt  = now + repaymentDays * 86_400_000L;
        BankLoan loan = new BankLoan(player.getUniqueId(), amount, amount, loanInterestRate, now, dueAt, 0, BankLoan.Status.ACTIVE);

        // The loan is cached before the Vault payout, so any later call for this player sees
        // LOAN_EXISTS at once.
        loanCache.put(player.getUniqueId(), loan);
        // Vaultへの入金を即時実行
        eco.depositPlayer(player, amount);
        // The balance recorded is the bank balance, not the Vault wallet that received the loan.
        addTransactionAsync(player.getUniqueId(), BankTransaction.Type.LOAN_IN, amount, getBalance(player.getUniqueId()),
                "借入 返済期限:" + DATE_FMT.format(new Date(dueAt)));
        // DB保存のみバックグラウンド
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> db.saveLoan(loan));
        return Result.SUCCESS;
    }

    /** ローン返済 */
    public Result repayLoan(Player player, double amount) {
        if (!(amount > 0)) return Result.ERROR;
        BankLoan loan = loanCache.get(player.getUniqueId());
        if (loan == null) return Result.LOAN_NOT_FOUND;

        // Repayment is capped at the debt. Example: remaining 500 and amount 800 take only 500
        // from the wallet.
        double repay = Math.min(amount, loan.getRemaining());
        // The wallet is checked against the capped amount, so overpaying does not require extra
        // funds.
        if (!eco.has(player, repay)) return Result.INSUFFICIENT_FUNDS;

        eco.withdrawPlayer(player, repay);
        loan.setRemaining(loan.getRemaining() - repay);

        addTransactionAsync(player.getUniqueId(), BankTransaction.Type.LOAN_OUT, repay,
                getBalance(player.getUniqueId()), "返済 残債:" + String.format("%.2f", loan.getRemaining()) + plugin.currency());

        // A remainder of 0.01 or less counts as settled, which absorbs floating-point leftovers.
        if (loan.getRemaining() <= 0.01) {
            loan.setStatus(BankLoan.Status.REPAID);
            loanCache.remove(player.getUniqueId());
        }
        // The loan is saved even after removal from the cache, so its REPAID status reaches the
        // database.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> db.saveLoan(loan));
        return Result.SUCCESS;
    }

    public Optional<BankLoan> getLoan(UUID uuid) {
        return Optional.ofNullable(loanCache.get(uuid));
    }

    // ─── 利子付与 ─────────────────────────────────────────────

    private void startInterestTask() {
        // This assumes 20 ticks per second. The default 24 hours gives 24 × 3600 × 20 = 1,728,000
        // ticks, and the first run waits one full interval.
        long ticks = interestHours * 3600L * 20L;
        new BukkitRunnable() {
            @Override
            public void run() { applyInterest(); }
        }.runTaskTimer(plugin, ticks, ticks);
    }

    private void applyInterest() {
        // runTaskTimer runs this on the main thread, iterating the live account cache.
        for (BankAccount acc : accountCache.values()) {
            if (acc.getBalance() < minBalance) continue;
            // Compound example: a balance of 10,000 at 0.005 earns 50. The simple branch reads
            // every stored transaction of the account from the database each cycle.
            double interest = compound
                    ? acc.getBalance() * interestRate
                    // Simple interest earns on the balance less the interest already paid into it.
                    : (acc.getBalance() - db.getTransactions(acc.getPlayerUuid(), Integer.MAX_VALUE).stream()
                            .filter(t -> t.getType() == BankTransaction.Type.INTEREST).mapToDouble(BankTransaction::getAmount).sum()) * interestRate;
            // The cap is applied first, then results under 0.01 are skipped, so a tiny cap can
            // suppress interest entirely.
            if (maxInterest > 0) interest = Math.min(interest, maxInterest);
            if (interest < 0.01) continue;

            acc.deposit(interest);
            saveAccountAsync(acc);
            addTransactionAsync(acc.getPlayerUuid(), BankTransaction.Type.INTEREST, interest, acc.getBalance(), "利子付与");

            // オンライン時にメッセージ
            Player online = Bukkit.getPlayer(acc.getPlayerUuid());
            if (online != null) {
                double fi = interest; double fb = acc.getBalance();
                // fi and fb are copied into effectively final locals for the lambda; the message
                // is sent on a later main-thread tick.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                    online.sendMessage(plugin.msg("interest-received")
                            .replace("{amount}", String.format("%.2f", fi))
                            .replace("{balance}", String.format("%.2f", fb)))
                );
            }
        }
        // The count is every cached account, including those skipped for low balance or tiny
        // interest.
        log.info("[Interest] 利子付与完了: " + accountCache.size() + "口座");
    }

    // ─── ローン利子計算 ────────────────────────────────────────

    private void startLoanTask() {
        // 1日ごとに計算 (20tick * 3600 * 24 = 1728000)
        new BukkitRunnable() {
            @Override
            public void run() { processLoanInterest(); }
        }.runTaskTimer(plugin, 72000L, 1728000L);
    }

    private void processLoanInterest() {
        // The loop runs over a snapshot copy, so forceCollect removing entries from loanCache does
        // not affect it.
        for (BankLoan loan : new ArrayList<>(loanCache.values())) {
            // OVERDUE loans left behind by forceCollect are skipped here, so their debt stops
            // growing.
            if (loan.getStatus() != BankLoan.Status.ACTIVE) continue;

            double dailyInt = loan.dailyInterest();

            // 延滞チェック
            if (loan.isOverdue()) {
                // Example: remaining 1000 at a penalty rate of 0.005 adds 5 on top of the daily
                // interest.
                dailyInt += loan.getRemaining() * latePenaltyRate;
                loan.setLateDays(loan.getLateDays() + 1);

                Player online = Bukkit.getPlayer(loan.getPlayerUuid());
                if (online != null) {
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        online.sendMessage(plugin.msg("loan-overdue")));
                }

                // 最大延滞日数を超えたら強制徴収
                if (loan.getLateDays() > maxLateDays) {
                    // With the default of 7, this happens on the eighth overdue run. That day's
                    // interest and penalty are never added.
                    forceCollect(loan);
                    continue;
                }
            }

            // Interest accrues onto the remaining debt, so later days compute interest on a larger
            // balance.
            loan.setRemaining(loan.getRemaining() + dailyInt);
            addTransactionAsync(loan.getPlayerUuid(), BankTransaction.Type.LOAN_INTEREST, dailyInt,
                    getBalance(loan.getPlayerUuid()), "ローン利子 残債:" + String.format("%.2f", loan.getRemaining()) + plugin.currency());
            // The timer runs on the main thread, as repayments do, and the loan is saved directly.
            db.saveLoan(loan); // 同期で直接
        }
    }

    /** 強制徴収 */
    private void forceCollect(BankLoan loan) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(loan.getPlayerUuid());
        double remaining = loan.getRemaining();
        double vaultBalance = eco.getBalance(op);
        // Only what the wallet holds is taken. Example: a debt of 1000 and a wallet of 300 collect
        // 300 and leave 700.
        double collected = Math.min(remaining, vaultBalance);

        // The withdrawal is skipped when there is nothing to take.
        if (collected > 0) eco.withdrawPlayer(op, collected);
        loan.setRemaining(remaining - collected);
        // A leftover debt keeps the loan cached as OVERDUE, where processLoanInterest ignores it
        // from then on.
        if (loan.getRemaining() <= 0.01) {
            loan.setStatus(BankLoan.Status.FORCED_COLLECTED);
            loanCache.remove(loan.getPlayerUuid());
        } else {
            loan.setStatus(BankLoan.Status.OVERDUE);
        }
        db.saveLoan(loan);
        log.warning("[Loan] 強制徴収: " + op.getName() + " " + String.format("%.2f", collected) + plugin.currency());

        Player online = Bukkit.getPlayer(loan.getPlayerUuid());
        if (online != null) {
            // This message hard-codes "G" as the currency instead of plugin.currency().
            plugin.getServer().getScheduler().runTask(plugin, () ->
                online.sendMessage(plugin.prefix() + "§c§lローン延滞により §e"
                        + String.format("%.2f", collected) + "G §c§lが強制徴収されました。"));
        }
    }

    // ─── ユーティリティ ───────────────────────────────────────

    private void saveAccountAsync(BankAccount acc) {
        // The cached object is already changed when this is queued; the database catches up later
        // on a worker thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> db.saveAccount(acc));
    }

    private void addTransactionAsync(UUID uuid, BankTransaction.Type type,
                                      double amount, double balanceAfter, String note) {
        // balanceAfter is captured by value now, so the record shows the balance at the time of
        // the operation.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> db.addTransaction(uuid, type, amount, balanceAfter, note));
    }

    // ─── ゲッター ───────────────────────────────────────────

    public String prefix()            { return plugin.prefix(); }
    public boolean isLoanEnabled()    { return loanEnabled; }
    public boolean isTransferEnabled(){ return transferEnabled; }
    public double getMaxLoanAmount()  { return maxLoanAmount; }
    /** 口座キャッシュを全取得 */
    public Collection<BankAccount> getAllAccounts() {
        // Returns the live values view of the cache, not a copy.
        return accountCache.values();
    }

    /** ローンキャッシュを全取得 */
    public Collection<BankLoan> getAllLoans() {
        return loanCache.values();
    }

    /** 残高TOP N */
    public List<BankAccount> getTopAccounts(int n) {
        // Reads the database rather than the cache, so it reflects only balances whose
        // asynchronous saves have finished.
        return db.getTopAccounts(n);
    }
    public double getLoanInterestRate() { return loanInterestRate; }
    public int    getRepaymentDays()   { return repaymentDays; }

    // ─── 分割払い統合API（MarketPlugin連携用） ──────────────────

    /**
     * 口座への直接入金（エラートレランス版）。
     * 成功=true / 失敗=false を返す。
     * deposit() はMinecraftプレイヤーをVault経由で扱うが、
     * depositBank() はUUIDのみで直接銀行残高を操作する（Vault不要）。
     */
    public boolean depositBank(UUID uuid, double amount, String note) {
        try {
            BankAccount acc = accountCache.get(uuid);
            // Never creates an account; an unknown UUID returns false with no change.
            if (acc == null) return false;
            acc.deposit(amount);
            saveAccountAsync(acc);
            addTransactionAsync(uuid, BankTransaction.Type.DEPOSIT, amount, acc.getBalance(), note);
            return true;
        } catch (Exception e) {
            log.warning("[BankManager] depositBank エラー: " + e.getMessage());
            return false;
        }
    }

    /**
     * 口座からの直接出金（エラートレランス版）。
     * 残高不足の場合は false を返す（部分支払いしない）。
     */
    public boolean withdrawBank(UUID uuid, double amount, String note) {
        try {
            BankAccount acc = accountCache.get(uuid);
            // All or nothing: a short balance returns false and takes nothing.
            if (acc == null || acc.getBalance() < amount) return false;
            acc.withdraw(amount);
            saveAccountAsync(acc);
            addTransactionAsync(uuid, BankTransaction.Type.WITHDRAW, amount, acc.getBalance(), note);
            return true;
        } catch (Exception e) {
            log.warning("[BankManager] withdrawBank エラー: " + e.getMessage());
            return false;
        }
    }

    /**
     * 指定UUIDのローン残高を返す。
     * @return ローン残高。有効なローンがない場合は 0.0
     */
    public double getLoanRemaining(UUID uuid) {
        BankLoan loan = loanCache.get(uuid);
        // OVERDUE loans still in the cache also report 0.0 here.
        return (loan != null && loan.getStatus() == BankLoan.Status.ACTIVE)
                ? loan.getRemaining() : 0.0;
    }

    /**
     * サイレントローン借入（UUID指定・分割払い用）。
     * Vault入金で即時反映。既存ローンがある場合は false。
     */
    public boolean takeLoanSilent(UUID uuid, double amount) {
        // Unlike takeLoan, this skips the deposit-ratio check. The money goes to the UUID's wallet
        // through OfflinePlayer, so the player need not be online.
        if (!loanEnabled) return false;
        if (loanCache.containsKey(uuid)) return false;
        if (amount > maxLoanAmount) return false;
        long now   = System.currentTimeMillis();
        long dueAt = now + repaymentDays * 86_400_000L;
        BankLoan loan = new BankLoan(uuid, amount, amount,
                loanInterestRate, now, dueAt, 0, BankLoan.Status.ACTIVE);
        loanCache.put(uuid, loan);
        eco.depositPlayer(Bukkit.getOfflinePlayer(uuid), amount);
        addTransactionAsync(uuid, BankTransaction.Type.LOAN_IN, amount,
                getBalance(uuid), "MarketPlugin 分割払い統合");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> db.saveLoan(loan));
        return true;
    }

    /**
     * サイレントローン返済（UUID指定・分割払い用）。
     * Vault残高チェックあり。不足時は false を返す（部分徴収禁止）。
     */
    public boolean repayLoanSilent(UUID uuid, double amount) {
        if (!(amount > 0)) return false;
        BankLoan loan = loanCache.get(uuid);
        if (loan == null) return false;
        double repay = Math.min(amount, loan.getRemaining());
        // Returns false with no change if the wallet cannot cover the capped repayment.
        if (!eco.has(Bukkit.getOfflinePlayer(uuid), repay)) return false;
        eco.withdrawPlayer(Bukkit.getOfflinePlayer(uuid), repay);
        loan.setRemaining(loan.getRemaining() - repay);
        // Uses the same 0.01 settlement threshold as repayLoan.
        if (loan.getRemaining() <= 0.01) {
            loan.setStatus(BankLoan.Status.REPAID);
            loanCache.remove(uuid);
        }
        addTransactionAsync(uuid, BankTransaction.Type.LOAN_OUT, repay,
                getBalance(uuid), "MarketPlugin 分割払い統合 返済");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> db.saveLoan(loan));
        return true;
    }
}
