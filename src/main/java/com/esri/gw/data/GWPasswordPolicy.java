/*
 * Describes an account's password rules as optional minimum counts plus expirationInDays and
 * historySize, and conforms checks a candidate password against the minimums. Each Integer rule is
 * null when unset, and atLeast treats null as no requirement. The copy constructor copies every
 * field, and setters return this for chaining.
 */
package com.esri.gw.data;

import java.io.Serializable;
import java.util.Date;

public class GWPasswordPolicy implements Serializable {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private Date created;
  /**
   * expirationInDays and historySize are only stored; conforms does not look at them.
   */
  private Integer expirationInDays;
  private Integer historySize;
  private Integer minDigit;
  private Integer minLength;
  private Integer minLetter;
  private Integer minLower;
  private Integer minOther;
  private Integer minUpper;
  private Date modified;
  private GWPasswordPolicyType type;

  public String getAccountId() {
    return accountId;
  }

  public Date getCreated() {
    return created;
  }

  public Integer getExpirationInDays() {
    return expirationInDays;
  }

  public Integer getHistorySize() {
    return historySize;
  }

  public Integer getMinDigit() {
    return minDigit;
  }

  public Integer getMinLength() {
    return minLength;
  }

  public Integer getMinLetter() {
    return minLetter;
  }

  public Integer getMinLower() {
    return minLower;
  }

  public Integer getMinOther() {
    return minOther;
  }

  public Integer getMinUpper() {
    return minUpper;
  }

  public GWPasswordPolicyType getType() {
    return type;
  }

  public GWPasswordPolicy setAccountId(String accountId) {
    this.accountId = accountId;
    return this;
  }

  public GWPasswordPolicy setCreated(Date created) {
    this.created = created;
    return this;
  }

  public GWPasswordPolicy setExpirationInDays(Integer expirationInDays) {
    this.expirationInDays = expirationInDays;
    return this;
  }

  public GWPasswordPolicy setHistorySize(Integer historySize) {
    this.historySize = historySize;
    return this;
  }

  public GWPasswordPolicy setMinDigit(Integer minDigit) {
    this.minDigit = minDigit;
    return this;
  }

  public GWPasswordPolicy setMinLength(Integer minLength) {
    this.minLength = minLength;
    return this;
  }

  public GWPasswordPolicy setMinLetter(Integer minLetter) {
    this.minLetter = minLetter;
    return this;
  }

  public GWPasswordPolicy setMinLower(Integer minLower) {
    this.minLower = minLower;
    return this;
  }

  public GWPasswordPolicy setMinOther(Integer minOther) {
    this.minOther = minOther;
    return this;
  }

  public GWPasswordPolicy setMinUpper(Integer minUpper) {
    this.minUpper = minUpper;
    return this;
  }

  public GWPasswordPolicy setModified(Date modified) {
    this.modified = modified;
    return this;
  }

  public GWPasswordPolicy setType(GWPasswordPolicyType type) {
    this.type = type;
    return this;
  }

  public GWPasswordPolicy() {
  }

  /**
   * Copies field by field; the Date fields are assigned by reference, so the copy shares the same
   * Date objects with other.
   */
  public GWPasswordPolicy(GWPasswordPolicy other) {
    this.accountId = other.accountId;
    this.type = other.type;
    this.minLength = other.minLength;
    this.minUpper = other.minUpper;
    this.minLower = other.minLower;
    this.minLetter = other.minLetter;
    this.minDigit = other.minDigit;
    this.minOther = other.minOther;
    this.expirationInDays = other.expirationInDays;
    this.historySize = other.historySize;
    this.created = other.created;
    this.modified = other.modified;
  }

  /** Whether the password has at least each minimum count of characters that the policy sets. */
  public boolean conforms(String password) {
    // A null password never conforms, even when every minimum is null.
    if (password == null) {
      return false;
    }
    int upper = 0;
    int lower = 0;
    int letter = 0;
    int digit = 0;
    int other = 0;
    // Counts one UTF-16 char at a time. Every letter adds to letter and also to upper or lower
    // when it has that case, so a letter with neither case counts only as a letter. Digits are
    // tested with Character.isDigit, and anything else, including spaces, counts as other.
    for (int i = 0; i < password.length(); i++) {
      char c = password.charAt(i);
      if (Character.isLetter(c)) {
        letter++;
        if (Character.isUpperCase(c)) {
          upper++;
        } else if (Character.isLowerCase(c)) {
          lower++;
        }
      } else if (Character.isDigit(c)) {
        digit++;
      } else {
        other++;
      }
    }
    // Example: "Ab1!" gives length 4, letter 2, upper 1, lower 1, digit 1 and other 1; with
    // minLength 8 it fails on length, and with only minDigit 1 set it passes.
    return atLeast(password.length(), minLength) && atLeast(upper, minUpper) && atLeast(lower, minLower)
        && atLeast(letter, minLetter) && atLeast(digit, minDigit) && atLeast(other, minOther);
  }

  private static boolean atLeast(int count, Integer min) {
    // A null min means no rule and passes; otherwise min is unboxed and compared, so count 1
    // against min 2 fails.
    return min == null || count >= min;
  }
}
