/*
 * Serializable holder for one amount option, with a fee, PIN, id, content text and related fields
 * read and written through getters and setters. isAct is set only by its own setter.
 */
package com.talrivel.call.ui.prepaid;

import java.io.Serializable;

public final class AmountItem implements Serializable {

  /**
   * Fixed at 1, so serialized forms stay readable after changes that keep the fields compatible.
   */
  private static final long serialVersionUID = 1L;

  private String fee;
  private String amountPin;
  private int amountId;
  private String amountCon;
  private int amountSigle;
  private String content;
  private String isAct;
  
  public void setIsAct(String isAct){
	  this.isAct =  isAct;
  }
  
  public String getIsAct(){
	  return isAct;
  }

  public AmountItem() {
  }

  /**
   * The arguments come in the order fee, amountId, amountPin, so the id comes before the PIN,
   * unlike the field order. isAct is left null.
   */
  public AmountItem(String fee, int amountId, String amountPin,
      String amountCon, int amountSigle, String content) {
    this.fee = fee;
    this.amountPin = amountPin;
    this.amountId = amountId;
    this.amountCon = amountCon;
    this.amountSigle = amountSigle;
    this.content = content;
  }

  public String getFee() {
    return fee;
  }

  public void setFee(String fee) {
    this.fee = fee;
  }

  public String getAmountPin() {
    return amountPin;
  }

  public void setAmountPin(String amountPin) {
    this.amountPin = amountPin;
  }

  public int getAmountId() {
    return amountId;
  }

  public void setAmountId(int amountId) {
    this.amountId = amountId;
  }

  public String getAmountCon() {
    return amountCon;
  }

  public void setAmountCon(String amountCon) {
    this.amountCon = amountCon;
  }

  public int getAmountSigle() {
    return amountSigle;
  }

  public void setAmountSigle(int amountSigle) {
    this.amountSigle = amountSigle;
  }

  /**
   * Null content is returned as "", so callers can use the text without a null check.
   */
  public String getContent() {
    return content == null ? "" : content;
  }

  public void setContent(String content) {
    this.content = content;
  }
}
