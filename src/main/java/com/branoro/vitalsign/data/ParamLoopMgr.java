/*
 * Keeps a cursor over a DisplayLoop's item list, which a display rotates through one item at a
 * time. addItem replaces the item with the same type or appends a new one, then points the cursor
 * at it. timeElapsed counts down each item's timeRemain and removes expired items whose keep flag
 * is 0. getCurDisp and moveNext repair an out-of-range cursor to 0 and wrap at the end. The
 * DisplayLoop's lists are changed directly, so anyone else holding that loop sees every change.
 */
package com.branoro.vitalsign.data;

import java.util.Iterator;

public class ParamLoopMgr {
    private static final String TAG = "ParamLoopMgr";

    private int m_nPanelId;
    private DisplayLoop m_pEXLoop;
    /**
     * Index into m_pEXLoop.items. A value of -1 means no current item; getCurDisp and moveNext
     * turn it into 0.
     */
    private int m_itrCur = -1;
    private DisplayLoopItem m_itemTP;

    public ParamLoopMgr(int panelId, DisplayLoop exLoop) {
        m_nPanelId = panelId; // Param panel id
        m_pEXLoop = exLoop; // Disp loop p.
        // A non-empty loop starts with the cursor at size, which is out of range. The first
        // getCurDisp or moveNext therefore lands on index 0.
        m_itrCur = !m_pEXLoop.items.isEmpty() ? m_pEXLoop.items.size() : -1;
    }

    public void cleanup() {
    }

    /**
     * Empties the shared loop's items, values and types, and resets nextType, in addition to
     * resetting this cursor.
     */
    public void clear() {
        m_pEXLoop.items.clear();
        m_pEXLoop.nextType = -1;
        m_pEXLoop.values.clear();
        m_pEXLoop.types.clear();
        m_itrCur = -1; // 重置 iterator
    }

    public void addItem(DisplayLoopItem newItem) {
        // At most one item per type stays in the list, because a matching item is overwritten in
        // place instead of added a second time.
        int findPos = findItemByType(newItem.type);
        if (findPos == -1) {
            m_pEXLoop.items.add(newItem);
            m_itrCur = m_pEXLoop.items.size() - 1;
        } else {
            m_pEXLoop.items.set(findPos, newItem);
            m_itrCur = findPos;
        }
    }

    private int findItemByType(int type) {
        for (int pos = 0; pos < m_pEXLoop.items.size(); pos++) {
            if (m_pEXLoop.items.get(pos).type == type) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Call once per tick. It returns this so the call can be chained, for example
     * timeElapsed().getCurDisp().
     */
    public ParamLoopMgr timeElapsed() {
        for (DisplayLoopItem item : m_pEXLoop.items) {
            if (item.timeRemain > 0) {
                item.timeRemain--;
            }
        }
        refreshLoop();
        return this;
    }

    public DisplayLoopItem getCurDisp() {
        if (m_pEXLoop.items.isEmpty()) {
            m_itrCur = -1;
            return null; // Return null if items is empty
        }
        // Covers both -1 and stale indices. With 3 items and the cursor at 3, it becomes 0.
        if (m_itrCur == -1 || m_itrCur >= m_pEXLoop.items.size()) {
            m_itrCur = 0;
        }
        return m_pEXLoop.items.get(m_itrCur);
    }

    public void moveNext() {
        if (m_pEXLoop.items.isEmpty()) {
            m_itrCur = -1;
            return;
        }
        if (m_itrCur == -1 || m_itrCur >= m_pEXLoop.items.size()) {
            m_itrCur = 0; // Reset to the beginning if invalid
        } else {
            // With 3 items the cursor moves 0 → 1 → 2 → 0, so the loop never reaches -1 through
            // moveNext.
            m_itrCur++; // Move to the next item
            if (m_itrCur >= m_pEXLoop.items.size()) {
                m_itrCur = 0; // Reset to the beginning if at the end
            }
        }

        if (m_itrCur >= m_pEXLoop.items.size()) {
            m_itrCur = 0; // Reset to 0 if at the end
        }
    }

    public boolean isAtEnd() {
        // Because moveNext wraps instead of ending, this is true only for an empty loop or after
        // reset or clear.
        return m_pEXLoop.items.isEmpty() || (m_itrCur == -1);
    }

    public void reset() {
        m_itrCur = -1; // move to begin
    }

    private void refreshLoop() {
        boolean isLoopUpdate = false;
        Iterator<DisplayLoopItem> itr = m_pEXLoop.items.iterator();

        // drop expired items that are not marked to keep
        while (itr.hasNext()) {
            DisplayLoopItem el = itr.next();
            // Items with a nonzero keep flag stay even at timeRemain 0. timeElapsed stops
            // decrementing at 0, so they remain at 0.
            if (el.keep == 0 && el.timeRemain <= 0) {
                itr.remove();
                isLoopUpdate = true;
            }
        }

        if (isLoopUpdate) {
            // Removing items shifts indices, so the cursor restarts at the first remaining item
            // instead of pointing at a different one.
            m_itrCur = m_pEXLoop.items.isEmpty() ? -1 : 0; // 重置 iterator
        }
    }

    public int getPanelId() {
        return m_nPanelId;
    }

    public DisplayLoop getEXLoop() {
        return m_pEXLoop;
    }

    /**
     * Holds whatever item the caller last set. No other method in this class reads or changes it.
     */
    public DisplayLoopItem getItemTP() {
        return m_itemTP;
    }

    public void setItemTP(DisplayLoopItem itemTP) {
        this.m_itemTP = itemTP;
    }
}
