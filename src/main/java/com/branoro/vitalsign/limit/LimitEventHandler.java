package com.branoro.vitalsign.limit;

import com.branoro.vitalsign.data.LimitAdjInfo;

/**
 * LimitEventHandler - 경보/한계값 변경 이벤트 전달 인터페이스
 */
public interface LimitEventHandler {
    void onLimitUpdated(LimitAdjInfo info, float value, int limitAdjType);
    /**
     * Reports a type choice together with a screen id and command code.
     */
    void onLimitTypeSelected(int selectedType, int screenId, int cmdCode);
}
