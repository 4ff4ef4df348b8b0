/*
 * Holds one loan: a fixed principal, daily rate, start and due times, plus the remaining debt,
 * late-day count and status that are changed through setters. The constructor takes all eight
 * values as a loans row stores them, so a loan read back keeps its status and late days. For
 * example, a principal of 10000 at rate 1.0 gives dailyInterest 10000 × 1.0 / 100 = 100, whatever
 * is still owed.
 */
package com.example.bank.model;

import java.util.UUID;

/**
 * A player's loan. interestRate is a percentage per day on the principal, as read from
 * loan.interest-rate.
 */
public class BankLoan {

    /**
     * Stored by name in the loans table, so renaming a constant leaves older rows unreadable.
     */
    public enum Status { ACTIVE, REPAID, OVERDUE, FORCED_COLLECTED }

    private final UUID   playerUuid;
    private final double principal;
    private double       remaining;
    private final double interestRate;
    private final long   takenAt;
    /**
     * Compared with System.currentTimeMillis in isOverdue, so it is an epoch time in milliseconds.
     */
    private final long   dueAt;
    /**
     * Kept in the loans row, so the count carries over a restart.
     */
    private int          lateDays;
    private Status       status;

    public BankLoan(UUID playerUuid, double principal, double remaining, double interestRate,
                    long takenAt, long dueAt, int lateDays, Status status) {
        this.playerUuid   = playerUuid;
        this.principal    = principal;
        this.remaining    = remaining;
        this.interestRate = interestRate;
        this.takenAt      = takenAt;
        this.dueAt        = dueAt;
        this.lateDays     = lateDays;
        this.status       = status;
    }

    /** Past the due date, whatever the status. */
    public boolean isOverdue() { return System.currentTimeMillis() > dueAt; }

    /** Simple interest: the principal at interestRate percent, once a day. */
    public double dailyInterest() { return principal * interestRate / 100.0; }

    public UUID   getPlayerUuid()   { return playerUuid; }
    public double getPrincipal()    { return principal; }
    public double getRemaining()    { return remaining; }
    public double getInterestRate() { return interestRate; }
    public long   getTakenAt()      { return takenAt; }
    public long   getDueAt()        { return dueAt; }
    public int    getLateDays()     { return lateDays; }
    public Status getStatus()       { return status; }

    public void setRemaining(double remaining) { this.remaining = remaining; }
    public void setLateDays(int lateDays)      { this.lateDays = lateDays; }
    public void setStatus(Status status)       { this.status = status; }
}
