/*
 * Holds an account's monthly and transaction credit costs and a large flag. Each setter returns
 * this so calls chain, e.g. new GWAccountCosts().setLarge(true).setMonthlyCreditCost(2.5). Values
 * are stored as given, with no range check.
 */
package com.esri.gw.data;

import java.io.Serializable;

public class GWAccountCosts implements Serializable {
  private static final long serialVersionUID = 1L;
  private boolean large;
  private double monthlyCreditCost;
  private double transactionCreditCost;

  public double getMonthlyCreditCost() {
    return monthlyCreditCost;
  }

  public double getTransactionCreditCost() {
    return transactionCreditCost;
  }

  public GWAccountCosts setLarge(boolean large) {
    this.large = large;
    return this;
  }

  public GWAccountCosts setMonthlyCreditCost(double monthlyCreditCost) {
    this.monthlyCreditCost = monthlyCreditCost;
    return this;
  }

  public GWAccountCosts setTransactionCreditCost(double transactionCreditCost) {
    this.transactionCreditCost = transactionCreditCost;
    return this;
  }
}
