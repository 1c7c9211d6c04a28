/*
 * Four independent float fields, each 0 until assigned; nothing here derives Index.
 */
package com.branoro.vitalsign.type;

public class BodyMassIndex {
	public float Height;
	public float Weight;
	public float Fat;
	public float Index;
}
