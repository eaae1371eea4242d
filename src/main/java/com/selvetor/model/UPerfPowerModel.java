/*
 * Holds one power model: int fields default to zero, Double fields to null.
 */
package com.selvetor.model;

public class UPerfPowerModel {
    public int nr;
    public int efficiency;
    public Double plainFreq;
    public Double typicalFreq;
    public Double freeFreq;
    public Double sweetFreq;
    public Double typicalPower;
}
