/*
 * Holds one player's account: a fixed UUID, name and creation time, plus a balance and a
 * last-change time that deposit and withdraw move together.
 */
package com.example.bank.model;

import java.util.UUID;

/**
 * One player's bank account. The balance is changed in memory by BankManager and saved by
 * BankDatabase.
 */
public class BankAccount {

    private final UUID   playerUuid;
    private final String playerName;
    /**
     * Changed only through deposit and withdraw, so each change also refreshes updatedAt.
     */
    private double       balance;
    private final long   createdAt;
    private long         updatedAt;

    public BankAccount(UUID playerUuid, String playerName, double balance, long createdAt, long updatedAt) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.balance    = balance;
        this.createdAt  = createdAt;
        this.updatedAt  = updatedAt;
    }

    /**
     * Neither method checks the amount's sign or the funds, so callers must check before calling;
     * each stamps updatedAt with the current epoch milliseconds.
     */
    public void deposit(double amount)  { balance += amount; updatedAt = System.currentTimeMillis(); }
    public void withdraw(double amount) { balance -= amount; updatedAt = System.currentTimeMillis(); }

    public UUID   getPlayerUuid() { return playerUuid; }
    public String getPlayerName() { return playerName; }
    public double getBalance()    { return balance; }
    public long   getCreatedAt()  { return createdAt; }
    public long   getUpdatedAt()  { return updatedAt; }
}
