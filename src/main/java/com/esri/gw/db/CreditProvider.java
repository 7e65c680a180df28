package com.esri.gw.db;

/**
 * Gives the available credits of an account when they are kept outside the database.
 */
public interface CreditProvider
{
	double getAccountCredits(String accountId);
}
