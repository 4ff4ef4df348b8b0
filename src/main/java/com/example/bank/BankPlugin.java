/*
 * Starts the plugin and requires a Vault economy provider before anything else is built. It then
 * creates the database, bank manager and Java chest GUI, plus a Bedrock form UI when Floodgate is
 * installed. It wires the /bank command, the event listener and, if present, the PlaceholderAPI
 * expansion. Other classes reach these shared services through the accessors or the static
 * instance. On shutdown, it cancels scheduled tasks, writes every in-memory account and loan back
 * to the database, and closes it.
 */
package com.example.bank;

import com.example.bank.command.BankCommand;
import com.example.bank.data.BankDatabase;
import com.example.bank.economy.BankManager;
import com.example.bank.gui.BankGUI;
import com.example.bank.gui.BedrockBankForm;
import com.example.bank.listener.BankListener;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Banking 統合版 — メインクラス
 *
 * 対応機能:
 *   ① 預金 / 引出 / 残高確認
 *   ② 利子
 *   ③ プレイヤー間送金
 *   ④ ローン管理
 *   ⑤ 取引履歴
 */
public class BankPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable, so it is null before the plugin is enabled.
     */
    private static BankPlugin instance;

    private Economy     vaultEconomy;
    private BankDatabase database;
    private BankManager  bankManager;
    private BankGUI      bankGUI;
    private BedrockBankForm bedrockForm;
    private boolean      floodgateAvailable = false;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        // When this check fails, no database or manager is created, so onDisable finds them null
        // and skips saving.
        if (!setupVault()) {
            getLogger().severe("Vault が見つかりません。プラグインを無効化します。");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        database    = new BankDatabase(this);
        database.initialize();

        bankManager = new BankManager(this);
        bankGUI     = new BankGUI(this);

        // Without Floodgate, bedrockForm stays null and floodgateAvailable stays false, so
        // isBedrock returns false and openBank never touches the null form.
        if (Bukkit.getPluginManager().getPlugin("floodgate") != null) {
            floodgateAvailable = true;
            bedrockForm = new BedrockBankForm(this);
            getLogger().info("[Bank] Floodgate 検出 → 統合版は Forms UI を使用");
        }

        // getCommand returns null when "bank" is not declared in plugin.yml; registration is then
        // skipped silently.
        var bankCmd = getCommand("bank");
        if (bankCmd != null) {
            var bc = new BankCommand(this);
            bankCmd.setExecutor(bc);
            bankCmd.setTabCompleter(bc);
        }

        Bukkit.getPluginManager().registerEvents(new BankListener(this), this);

        // PlaceholderAPI 拡張登録
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new BankPlaceholders(this).register();
            getLogger().info("[PAPI] PlaceholderAPI 拡張を登録しました。");
        }

        getLogger().info("§a§lBankPlugin §r§aが有効化されました！");
        getLogger().info("§7預金・利子・ローン・送金・取引履歴 対応");
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled before the final save, so none of them run against the database
        // after close().
        getServer().getScheduler().cancelTasks(this);
        // bankManager is null when Vault setup failed and onEnable returned early.
        if (bankManager != null) {
            bankManager.getAllAccounts().forEach(acc -> {
                // Each save has its own try/catch, so one failing account or loan does not stop
                // the rest from being written.
                try { database.saveAccount(acc); } catch (Exception ignored) {}
            });
            bankManager.getAllLoans().forEach(loan -> {
                try { database.saveLoan(loan); } catch (Exception ignored) {}
            });
        }
        if (database != null) database.close();
        getLogger().info("BankPlugin: データ保存完了。");
    }

    /**
     * Returns true only when Vault is installed, an Economy service is registered, and its
     * provider is non-null.
     */
    private boolean setupVault() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return false;
        var rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) return false;
        vaultEconomy = rsp.getProvider();
        return vaultEconomy != null;
    }

    public String prefix() {
        // Config colour codes use '&' and are converted to '§'; the default prefix applies when
        // the key is absent.
        return getConfig().getString("messages.prefix", "&8[&b銀行&8] ").replace("&", "§");
    }
    public String currency() {
        return getConfig().getString("messages.currency-symbol", "円");
    }
    public String msg(String key) {
        // A missing key produces a visible red marker, e.g. an absent messages.foo becomes
        // "[missing: foo]" after the prefix. The replace runs over the whole string, so any '&' in
        // the text also becomes '§'.
        String raw = getConfig().getString("messages." + key, "§c[missing: " + key + "]");
        return (prefix() + raw).replace("&", "§");
    }

    public boolean isBedrock(Player player) {
        if (!floodgateAvailable) return false;
        // Any exception from the Floodgate API is treated as a Java player.
        try { return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId()); }
        catch (Exception e) { return false; }
    }

    public void openBank(Player player) {
        if (isBedrock(player)) bedrockForm.sendMain(player);
        else                   bankGUI.openMain(player);
    }

    // ── Accessors ─────────────────────────────────────────
    public static BankPlugin getInstance()  { return instance; }
    public Economy     getVaultEconomy()    { return vaultEconomy; }
    public BankDatabase getDatabase()       { return database; }
    public BankManager  getBankManager()    { return bankManager; }
    public BankGUI      getBankGUI()        { return bankGUI; }
    public BedrockBankForm getBedrockForm() { return bedrockForm; }
}
