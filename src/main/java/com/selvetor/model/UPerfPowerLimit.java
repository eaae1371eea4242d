/*
 * Holds power-limit values as boxed Doubles, so an unset field is null.
 */
package com.selvetor.model;

public class UPerfPowerLimit {
    public Double slowLimitPower;
    public Double fastLimitPower;
    public Double fastLimitCapacity;
    public Double latencyTime;
    public Double margin;
}
