/*
 * Holds one immutable line of history: its type, the amount, the balance after it, a note and a
 * time. Each Type carries a label starting with a § colour code, and getTypeDisplay returns that
 * label.
 */
package com.example.bank.model;

/**
 * One line of a player's transaction history, as read back from the database.
 */
public class BankTransaction {

    /**
     * Stored by name in the transactions table and restored with valueOf, so the constant names
     * must stay stable.
     */
    public enum Type {
        DEPOSIT("§a預金"), WITHDRAW("§c引出"),
        TRANSFER_IN("§a送金受取"), TRANSFER_OUT("§c送金"),
        LOAN_IN("§e借入"), LOAN_OUT("§6返済"), LOAN_INTEREST("§cローン利子"),
        INTEREST("§b利子");

        /**
         * Read directly by getTypeDisplay; the enum has no getter of its own.
         */
        private final String display;
        Type(String display) { this.display = display; }
    }

    private final Type   type;
    private final double amount;
    private final double balanceAfter;
    private final String note;
    private final long   timestamp;

    public BankTransaction(Type type, double amount, double balanceAfter, String note, long timestamp) {
        this.type         = type;
        this.amount       = amount;
        this.balanceAfter = balanceAfter;
        // A null note becomes empty, as addTransaction also does when writing.
        this.note         = note == null ? "" : note;
        this.timestamp    = timestamp;
    }

    public Type   getType()         { return type; }
    public String getTypeDisplay()  { return type.display; }
    public double getAmount()       { return amount; }
    public double getBalanceAfter() { return balanceAfter; }
    public String getNote()         { return note; }
    public long   getTimestamp()    { return timestamp; }
}
