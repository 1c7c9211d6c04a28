/*
 * Plain holder of seven public int status values, each zero until assigned.
 */
package com.branoro.vitalsign.data;

/**
 * 波型區域狀態
 */
public class RegionStatus{

	public int		wave;
	public int 		waveFore;
	public int 		paramHR;
	public int 		paramTP;
	public int 		paramRR;
	public int 		paramEX;
	public int 		info;
}
