package com.melmeza.relayterm.ui.screens

// --- 데이터 모델 정의 ---

/**
 * 한 줄의 세션 기록 항목을 나타냅니다.
 */
data class HistoryItem(
    val id: String,       // 고유 ID
    val icon: String,     // 표시할 아이콘
    val title: String,    // 메인 타이틀
    val subtitle: String, // 서브 타이틀
    val agentType: String,// 에이전트 유형
    val isOnline: Boolean = false // 온라인/세션 활성 여부
)
