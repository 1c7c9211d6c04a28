/*
 * Keeps one DisplayLoopItem and counts its timeRemain down; setItem stores the caller's object
 * itself, and getItem returns that same object.
 */
package com.branoro.vitalsign.data;

public class TPDispMgr {
	private	DisplayLoopItem	m_itemTP;
	private int	m_nPanelId;

	public TPDispMgr(int nId) {
		m_itemTP = new DisplayLoopItem();
		m_itemTP.type = -1;
		m_itemTP.timeRemain = 0;
		m_nPanelId = 0;
	}

	public void setItem(DisplayLoopItem item) {
		m_itemTP = item;
	}

	/**
	 * Types under 21, including -1 after reset, never count; zero stays zero.
	 */
	public void timeElapsed() {
		// only item types from 21 upward count down
		if (m_itemTP.type < 21) {
			return;
		}

		if (m_itemTP.timeRemain > 0) {
			m_itemTP.timeRemain--;
		}
	}

	public void reset() {
		m_itemTP.type = -1;
		m_itemTP.timeRemain = 0;
	}

	public DisplayLoopItem getItem() {
		return m_itemTP;
	}
}
